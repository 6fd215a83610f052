/*
 * Plays every part around the page's file input. The test calls the WebView's chrome client as the
 * page would, then acts as the system by starting DexterActivity and answering its permission
 * request. It then feeds the chooser a gallery or camera result and checks what reaches the page's
 * callback. The fields answer and answered record that callback, so a test can tell an answer of
 * null from no answer at all. A granted permission leads to the chooser, while a denial or a
 * dismissed rationale answers null without one. A cancel also deletes the camera's file, and a
 * failed pick is toasted and logged.
 */
package br.com.dalnorix.basewebview.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import br.com.dalnorix.basewebview.R;

import com.karumi.dexter.DexterActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The page's file input, from the chrome client of the screen's WebView through Dexter and the picker back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {

    /**
     * The one permission the screen asks Dexter for before it opens the chooser; granting or
     * denying it steers each test.
     */
    private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * A few arbitrary bytes that the gallery and the camera write; assertUploaded compares the
     * uploaded file with them byte for byte.
     */
    private static final byte[] IMAGE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};

    private ActivityController<WebViewActivity> screen;
    /**
     * What the page's callback got. It stays null both when the callback has not run and when it
     * ran with null, which is why answered exists.
     */
    private Uri[] answer;
    private boolean answered;

    /** The device's media scanner, which the system asks for the camera's file before the chooser starts. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return result;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; no test uses the remaining members,
            // so they give null or zero.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void startScreen() {
        // Registered under the media store's authority before the screen starts, so it is in place
        // before any chooser opens.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        screen = Robolectric.buildActivity(WebViewActivity.class).setup();
    }

    private void pageChoosesFile() {
        WebView webView = screen.get().findViewById(R.id.webview);
        // The lambda records whatever the screen answers; the null third argument leaves out the
        // file chooser parameters.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> {
            answered = true;
            answer = value;
        }, null);
        // Runs everything queued on the main looper, so work the screen or Dexter posted there is
        // done before the test goes on.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the transparent activity that Dexter asked for, as the system would. */
    private DexterActivity dexterStarts() {
        // Dexter asks for its own activity through the application, so the next started intent is
        // that request; setup and idle then let Dexter check or request the permission.
        Intent intent = shadowOf(screen.get().getApplication()).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
        idle();
        return dexter;
    }

    private ShadowActivity.IntentForResult chooserOpens() {
        // With the permission already granted, Dexter grants at once and shows no dialog, so the
        // screen goes straight on to the chooser.
        shadowOf(screen.get().getApplication()).grantPermissions(PERMISSION);
        pageChoosesFile();
        dexterStarts();
        // The chooser is started for result from the screen, so receiveResult with the same intent
        // delivers the pick back to the screen.
        ShadowActivity.IntentForResult chooser = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        return chooser;
    }

    private static File cameraFile(ShadowActivity.IntentForResult chooser) {
        // The camera intent is the first of the chooser's initial intents, where EasyImage puts
        // it, and its EXTRA_OUTPUT is the file Uri the camera must write.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        return new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    private static void cameraWrites(File photo) throws IOException {
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(IMAGE);
        }
    }

    /**
     * The content resolver hands these bytes back when the picked Uri is opened, because the
     * picker copies a gallery pick from its Uri.
     */
    private void galleryReturns(Uri picked) {
        shadowOf(screen.get().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(IMAGE));
    }

    private void assertUploaded(Uri uri) throws IOException {
        assertArrayEquals(IMAGE, Files.readAllBytes(new File(uri.getPath()).toPath()));
        // Besides the bytes arriving unchanged, the screen must show its upload-beginning toast.
        assertEquals(screen.get().getString(R.string.fragment_webview_upload_beginning), ShadowToast.getTextOfLatestToast());
    }

    /** A cancel answers the page with no files, as the WebView asks. */
    private void assertCancelled() {
        assertTrue(answered);
        assertNull(answer);
    }

    @Test
    public void galleryPickGoesToThePage() throws IOException {
        ShadowActivity.IntentForResult chooser = chooserOpens();
        assertEquals(screen.get().getString(R.string.fragment_webview_image_chooser), chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri picked = Uri.parse("content://media/external/images/media/12");
        galleryReturns(picked);

        // A result that carries a Uri counts as a gallery pick. The picker copies it into the
        // cache, so the page receives a file Uri and not the content one.
        shadowOf(screen.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("file", answer[0].getScheme());
        assertUploaded(answer[0]);
    }

    @Test
    public void cameraPhotoLiesInTheAppImagesFolderAndGoesToThePage() throws IOException {
        ShadowActivity.IntentForResult chooser = chooserOpens();
        File photo = cameraFile(chooser);
        // The camera's folder is named after the app, so the screen must set EasyImage's images
        // folder to the app name before it opens the chooser.
        assertEquals(screen.get().getString(R.string.app_name), photo.getParentFile().getName());
        cameraWrites(photo);

        // A result with no data counts as a camera shot, read from the file the camera was told to
        // write.
        shadowOf(screen.get()).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(photo), answer[0]);
        assertUploaded(answer[0]);
    }

    @Test
    public void deniedPermissionAnswersEmptyWithoutChooser() {
        // No permission is granted here, so Dexter has to request it and the test answers the
        // request.
        pageChoosesFile();
        DexterActivity dexter = dexterStarts();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();

        assertCancelled();
        ShadowActivity shadow = shadowOf(screen.get());
        // Drains every activity started for result and checks that none of them is the chooser.
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        }
    }

    @Test
    public void rationaleDialogContinuesOnOkAndCancelsOnDismiss() {
        // With a rationale flagged, the screen shows its explanation dialog before Dexter asks the
        // system.
        shadowOf(screen.get().getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);
        pageChoosesFile();
        DexterActivity dexter = dexterStarts();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.get().getString(R.string.permission_rationale_external_storage_images),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        assertEquals(PERMISSION, request.requestedPermissions[0]);
        // The page is still waiting while the system request is open; only the denial below
        // settles it.
        assertFalse(answered);
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();

        // A fresh screen with a new file request checks the other way out of the dialog:
        // dismissing it cancels at once.
        screen = Robolectric.buildActivity(WebViewActivity.class).setup();
        pageChoosesFile();
        dexterStarts();
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertCancelled();
    }

    @Test
    public void cancelledPickAnswersEmptyAndDropsTheCameraFile() throws IOException {
        ShadowActivity.IntentForResult chooser = chooserOpens();
        File photo = cameraFile(chooser);
        cameraWrites(photo);

        // A cancel with no data counts as the camera's, and the screen must delete the photo file
        // that was already written.
        shadowOf(screen.get()).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertCancelled();
        assertFalse(photo.exists());
    }

    @Test
    public void pickerErrorIsToastedAndLogged() {
        ShadowActivity.IntentForResult chooser = chooserOpens();

        // RESULT_OK with no data counts as a camera shot, but the camera file was never written,
        // so the picker reports a FileNotFoundException (an IOException) as an error. The page
        // then gets null, the user gets a toast, and the log gets an entry under the tag ERROR.
        shadowOf(screen.get()).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertCancelled();
        assertEquals(screen.get().getString(R.string.error_image_pick), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("ERROR").get(0).throwable instanceof IOException);
    }

    @Test
    public void imageArrivingWithoutWaitingCallbackIsHeldForTheNextChooserCall() throws IOException {
        ShadowActivity.IntentForResult chooser = chooserOpens();
        // Recreating replaces the screen whose chooser request was waiting. answered is reset so
        // the check below sees only what happens from now on.
        screen.recreate();
        answered = false;
        Uri picked = Uri.parse("content://media/external/images/media/13");
        galleryReturns(picked);

        // The result goes straight to the new screen with the chooser's request code. No callback
        // is waiting yet, so the screen must keep the image and the page gets nothing.
        shadowOf(screen.get()).callOnActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        assertFalse(answered);
        // The next file request is answered at once with the kept image.
        pageChoosesFile();
        assertUploaded(answer[0]);
    }
}
