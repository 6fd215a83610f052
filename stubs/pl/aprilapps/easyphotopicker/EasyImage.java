/*
 * Stand-in for the EasyImage picker library, whose version with this API no registry reached here serves.
 * It does the work the app asks of it: a chooser of the gallery and the camera (the camera writes into
 * Pictures/<images folder>), and the result turned into an image file (a gallery pick is copied from its Uri),
 * with errors and cancels reported through the callbacks.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {

    private static final int REQUEST_CODE_CHOOSER = 7459;
    private static final String KEY_FOLDER_NAME = "folder_name";
    private static final String KEY_CAMERA_FILE = "camera_file";
    private static final String KEY_TYPE = "type";

    public enum ImageSource {
        GALLERY, CAMERA
    }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagePicked(File imageFile, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    public static class Configuration {
        private final Context context;

        private Configuration(Context context) {
            this.context = context;
        }

        public Configuration setImagesFolderName(String folderName) {
            preferences(context).edit().putString(KEY_FOLDER_NAME, folderName).apply();
            return this;
        }
    }

    public static Configuration configuration(Context context) {
        return new Configuration(context);
    }

    public static void openChooserWithGallery(Fragment fragment, String chooserTitle, int type) {
        SharedPreferences preferences = preferences(fragment.getContext());
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                preferences.getString(KEY_FOLDER_NAME, "EasyImage"));
        folder.mkdirs();
        File photo = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        preferences.edit().putString(KEY_CAMERA_FILE, photo.getPath()).putInt(KEY_TYPE, type).apply();

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent chooser = Intent.createChooser(gallery, chooserTitle).putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        fragment.startActivityForResult(chooser, REQUEST_CODE_CHOOSER);
    }

    /**
     * A result with a Uri is a gallery pick; one without is the camera's, whose photo lies in the file it was given.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != REQUEST_CODE_CHOOSER) {
            return;
        }
        int type = preferences(activity).getInt(KEY_TYPE, 0);
        Uri picked = data == null ? null : data.getData();
        ImageSource source = picked == null ? ImageSource.CAMERA : ImageSource.GALLERY;
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(source, type);
            return;
        }
        try {
            File file;
            if (picked == null) {
                file = lastCameraFile(activity);
                if (!file.isFile() || file.length() == 0) {
                    throw new FileNotFoundException("No photo in " + file);
                }
            } else {
                file = copyToCache(activity, picked);
            }
            callbacks.onImagePicked(file, source, type);
        } catch (IOException | SecurityException e) {
            callbacks.onImagePickerError(e, source, type);
        }
    }

    public static File lastlyTakenButCanceledPhoto(Context context) {
        File file = lastCameraFile(context);
        return file.exists() ? file : null;
    }

    private static File lastCameraFile(Context context) {
        return new File(preferences(context).getString(KEY_CAMERA_FILE, ""));
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new FileNotFoundException(uri.toString());
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File file = File.createTempFile("picked", "." + (extension == null ? "jpg" : extension), context.getCacheDir());
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        }
        return file;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("easyimage", Context.MODE_PRIVATE);
    }
}
