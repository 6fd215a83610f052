/*
 * Starts WebViewActivity under Robolectric and checks the screen around its WebView. It covers the
 * first load of the home page and the settings behind it, back navigation through the page
 * history, and toasts when connectivity changes. It also covers the error view and its retry,
 * reloading the shown page after recreation, and the dialog shown on KitKat. Tests that swap the
 * RxJava io scheduler or the reported SDK level rely on reset to restore both after each test.
 */
package br.com.dalnorix.basewebview.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import br.com.dalnorix.basewebview.BasicApplication;
import br.com.dalnorix.basewebview.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * The site's root URL; the screen loads it first, and the old-Android dialog offers it to the
     * browser.
     */
    private static final String HOME = "https://app.example/";

    @After
    public void reset() {
        // Both are static, process-wide state, so without this reset the trampoline scheduler and
        // the KitKat level would carry over into later tests.
        RxJavaPlugins.reset();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
    }

    private static ShadowWebView webViewOf(WebViewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    @Test
    public void startsTheAppAndLoadsTheSite() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BasicApplication);
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(HOME, shadow.getLastLoadedUrl());
        System.out.println("WebViewActivity loaded " + shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // The user agent keeps the WebView's default and gets the app's marker appended after a
        // space.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" OxAppRancherAppAndroid"));
        View loading = activity.findViewById(R.id.view_loading);
        // The loading view covers the page until the client reports that the page has finished.
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadow.getWebViewClient().onPageFinished(webView, HOME);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void backGoesThroughThePageHistoryThenLeavesOnTheHomePage() {
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        ShadowWebView webView = webViewOf(activity);
        // With two history entries, the first back press returns to HOME and keeps the screen
        // open; the second finds no history left and finishes the screen.
        webView.pushEntryToHistory(HOME);
        webView.pushEntryToHistory(HOME + "second");

        activity.onBackPressed();
        assertEquals(HOME, ((WebView) activity.findViewById(R.id.webview)).getUrl());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toastsWhenTheConnectionDropsAndComesBack() {
        // Trampoline runs io-scheduled work at once on the calling thread, so the connectivity
        // check behind the toasts completes inside the callback calls.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        Robolectric.setupActivity(WebViewActivity.class);
        // The screen registers a network callback when it starts; the test takes the first
        // registered one and drives it by hand.
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();

        // The arguments are detailed state, type, subtype, availability and state. The active
        // network is set to match each event before its callback fires.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // The callback gets a null Network, so the screen must not depend on that argument.
        callback.onLost(null);
        // Idle runs whatever was posted to the main looper, so a toast posted there is shown
        // before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.global_network_disconnected), ShadowToast.getTextOfLatestToast());

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        callback.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.global_network_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadErrorShowsTheErrorViewAndTryAgainReloads() {
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        WebView webView = activity.findViewById(R.id.webview);
        View loading = activity.findViewById(R.id.view_loading);
        View error = activity.findViewById(R.id.view_network_error);

        // -2 is WebViewClient.ERROR_HOST_LOOKUP, and this older four-argument overload is the one
        // the screen's client must handle here.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", HOME);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());

        activity.findViewById(R.id.textview_try_again).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void recreatedScreenReopensThePageItShowed() {
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        // fragment is reached directly from the same package. The recreated screen must restore
        // this URL rather than go back to HOME.
        controller.get().fragment.loadUrl(HOME + "orders");
        controller.recreate();
        assertEquals(HOME + "orders", webViewOf(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void oldAndroidGetsTheNotSupportedDialog() {
        // KitKat is set before setup so the screen sees it while it is created; reset puts the
        // real level back afterwards.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_not_supported),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The positive button opens HOME in an outside app through ACTION_VIEW; the negative one
        // finishes the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(HOME, browser.getDataString());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
