package br.com.dalnorix.basewebview.webview;

import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;

/**
 * Replaces the default Android ChromeClient allowing to get notified when the
 * file upload button is clicked.
 */
public class BasicWebChromeClient extends WebChromeClient implements BasicWebViewClient.Callback {

    private ValueCallback<Uri> webViewUploadCallback;

    /** A valid URI pending to be returned to the WebView with the selected file */
    private Uri pendingImageUri;

    /** Used to notify when the user clicks a WebView's file chooser button */
    public interface Callback {
        void startImageIntent();
        void onUnsupportedUploadPage();
        void onUploadStarted();
    }

    private Callback callback;

    public BasicWebChromeClient(BasicWebViewClient basicWebViewClient, Callback callback) {
        this.callback = callback;
        basicWebViewClient.addCallback(this);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        handleUriValueCallbackCreated(uploadMsg);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        return handleUriValueCallbackCreated(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                filePathCallback.onReceiveValue(value == null ? null : new Uri[]{value});
            }
        });
    }

    // Some site loads can't be fully captured by a BasicWebViewClient because the
    // file upload button might be inside an iframe or the site might observe
    // classes loaded dynamically using javascript, so we add some JS code that clicks
    // the upload button when a pending URI is available.
    @Override
    public void onPageFinished(final WebView webView, String url) {
        boolean clickSiteUploadButtonManually = pendingImageUri != null;
        if (clickSiteUploadButtonManually) {
            webView.loadUrl("javascript:document.getElementsByClassName('tc-button-file')[0].click()");
        } else if (!webViewUploadSupported() && pageRequiresUpload(url) && callback != null) {
            callback.onUnsupportedUploadPage();
        }
    }

    @Override
    public void onReceivedError(WebView webView) {
        // Nothing to be done here.
    }

    private boolean handleUriValueCallbackCreated(ValueCallback<Uri> uriValueCallback) {
        boolean handled = true;
        if (pendingImageUri != null) {
            // A new callback has been registered from WebView and 1 image has already been pre-captured from native-side,
            // so we provide the intent result to WebView directly
            uriValueCallback.onReceiveValue(pendingImageUri);
            notifyUploadStarted(pendingImageUri);
            pendingImageUri = null;
        } else if (callback != null) {
            // The user tapped the file upload button from WebView for the first time,
            // so we cache the callback and start an image intent on native-side
            webViewUploadCallback = uriValueCallback;
            callback.startImageIntent();
        } else {
            handled = false;
        }
        return handled;
    }

    public void handleImageIntentResult(File capturedFile) {
        Uri uri = capturedFile == null ? Uri.EMPTY : Uri.fromFile(capturedFile);
        boolean handled = webViewUploadCallback != null;
        if (handled) {
            webViewUploadCallback.onReceiveValue(capturedFile == null ? null : uri);
            webViewUploadCallback = null;
            notifyUploadStarted(uri);
        } else if (uri != Uri.EMPTY) {
            pendingImageUri = uri;
        }
    }

    private void notifyUploadStarted(Uri fileUri) {
        boolean uploadSuccess = fileUri != Uri.EMPTY;
        if (uploadSuccess && callback != null) {
            callback.onUploadStarted();
        }
    }

    private boolean webViewUploadSupported() {
        return !"4.4.2".equals(Build.VERSION.RELEASE);
    }

    private boolean pageRequiresUpload(String url) {
        return false;
    }
}
