/*
 * Intercepts WebView navigation: URLs with the bridge prefix are parsed as calls from page script,
 * other hosts open externally, and app-host URLs load normally. Share and device-token calls
 * answer the page by loading a NativeBridge.resultForCallback script, and page-finished and error
 * events are passed to registered callbacks in registration order.
 */
package br.com.dalnorix.basewebview.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.dalnorix.basewebview.R;
import br.com.dalnorix.basewebview.utils.ApplicationUtils;
import br.com.dalnorix.basewebview.utils.Constants;
import br.com.dalnorix.basewebview.utils.PreferenceUtils;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Overrides the default functions that WebView's web client use
 */
public class BasicWebViewClient extends WebViewClient {

    private static final String JAVASCRIPT_INTERFACE = "native-oxapp-rancher-js";
    private static final String SHARE_JAVASCRIPT_INTERFACE = "share";
    private static final String GET_FIREBASE_TOKEN = "getDeviceToken";

    public interface Callback {
        void onPageFinished(WebView view, String url);

        void onReceivedError(WebView view);
    }

    private ArrayList<Callback> callbacks = new ArrayList<>();

    /**
     * Checks if the url is inside the App domain or if the url is external or if the url is a javascript interface
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (url.startsWith(JAVASCRIPT_INTERFACE)) {
            String function = removePrefix(url, JAVASCRIPT_INTERFACE);
            handleJavascriptFunctionCall(webView, function);
            return true;
        } else if (!ApplicationUtils.isAppDomain(url)) {
            ApplicationUtils.openExternalLink(webView.getContext(), url);
            return true;
        }

        return super.shouldOverrideUrlLoading(webView, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        for (Callback callback : callbacks) {
            callback.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        for (Callback callback : callbacks) {
            callback.onReceivedError(view);
        }
    }

    /**
     * Checks if the function called is to share the content with social networks
     * or to get the firebaseToken for the push notification
     */
    private void handleJavascriptFunctionCall(WebView webView, String function) {
        // Share just receives the content to share and show the share chooser
        if (function.startsWith(SHARE_JAVASCRIPT_INTERFACE)) {
            // For
            // native-oxapp-rancher-js:share:12:%7B%22text%22%3A%22Hi%22%2C%22link%22%3A%22u%22%7D,
            // function is share:12:..., data is 12:%7B..., the callback id is 12, and the encoded
            // JSON left over decodes to text Hi and link u.
            String data = removePrefix(function, SHARE_JAVASCRIPT_INTERFACE);
            String callbackIdentifier = getCallbackIdFromFunctionData(data);
            String extractedData = removePrefix(data, callbackIdentifier);
            String textToShare = getShareText(extractedData);
            if (textToShare != null) {
                ApplicationUtils.createShareChooser(webView.getContext(), R.string.share_title, textToShare);
            }
            // The page is answered with an empty array even when parsing failed and no chooser was
            // shown.
            callJavascriptCallback(webView, callbackIdentifier, null);
        } else if (function.startsWith(GET_FIREBASE_TOKEN)) {
            sendFirebaseToken(webView, function);
        }
    }

    /**
     * Returns text and link joined by a space, or null when decoding fails or either key is
     * missing, since getString throws then.
     */
    private String getShareText(String shareData) {
        String shareResult = null;
        try {
            String decoded = URLDecoder.decode(shareData, "UTF-8");
            JSONObject contentJsonObject = new JSONObject(decoded);
            String text = contentJsonObject.getString("text");
            String link = contentJsonObject.getString("link");
            shareResult = text + " " + link;
        } catch (Exception e) {
            // Do nothing
        }
        return shareResult;
    }

    /**
     * Sends the firebase token after the javascript request
     */
    private void sendFirebaseToken(WebView webView, String function) {
        String data = removePrefix(function, GET_FIREBASE_TOKEN);
        String callbackIdentifier = getCallbackIdFromFunctionData(data);
        String firebaseToken = PreferenceUtils.get(Constants.FIREBASE_TOKEN);
        // The token is inserted as-is between single quotes; a null stored value becomes the text
        // null.
        String content = String.format("{ device_token: '%s', platform: 'android'}", firebaseToken);
        callJavascriptCallback(webView, callbackIdentifier, content);
    }

    private String removePrefix(String request, String prefix) {
        // Drops the prefix plus the one separator character after it; request must be longer than
        // the prefix or substring throws.
        return request.substring(prefix.length() + 1, request.length());
    }

    private String getCallbackIdFromFunctionData(String data) {
        // Takes everything before the first colon; data without a colon makes indexOf return -1
        // and substring throw.
        return data.substring(0, data.indexOf(":"));
    }

    private void callJavascriptCallback(WebView webView, String callbackIdentifier, String jsonToRespond) {
        // Produces, for example, javascript:NativeBridge.resultForCallback(12, [{ device_token:
        // 'abc', platform: 'android'}]), or an empty array when there is no response.
        String script = "javascript:NativeBridge.resultForCallback(" + callbackIdentifier + ", " +
                (jsonToRespond == null ? "[]" : "[" + jsonToRespond + "]") + ")";
        webView.loadUrl(script);
    }

    public void addCallback(Callback callback) {
        // Null callbacks are skipped so the dispatch loops need no null checks; duplicates are
        // kept and notified twice.
        if (callback != null) {
            callbacks.add(callback);
        }
    }

}
