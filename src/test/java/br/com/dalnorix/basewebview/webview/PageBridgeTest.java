/*
 * Exercises what the screen's WebView offers the page. Its WebViewClient sends outside links to
 * other apps and treats native-oxapp-rancher-js URLs as calls, which it answers through
 * NativeBridge.resultForCallback. Its JavaScript object named Android stores page data. Each test
 * starts a fresh screen and keeps its WebView, its client and the application shadow, which
 * records the activities started.
 */
package br.com.dalnorix.basewebview.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.dalnorix.basewebview.R;
import br.com.dalnorix.basewebview.ui.WebViewActivity;
import br.com.dalnorix.basewebview.utils.PreferenceUtils;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The page reaches the app through the WebViewClient and the JavaScript object of the screen's WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

    private WebViewActivity activity;
    private WebView webView;
    private WebViewClient client;
    private ShadowApplication application;

    @Before
    public void startScreen() {
        activity = Robolectric.setupActivity(WebViewActivity.class);
        webView = activity.findViewById(R.id.webview);
        client = shadowOf(webView).getWebViewClient();
        application = shadowOf(activity.getApplication());
    }

    @Test
    public void linksOutsideTheHostOpenInAnotherApp() throws Exception {
        // Returning true keeps the WebView from loading the outside link. Returning false for the
        // app's own host lets the link load in place, and nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/news"));
        Intent opened = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://elsewhere.example/news", opened.getDataString());

        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.example/orders"));
        assertNull(application.getNextStartedActivity());
    }

    @Test
    public void shareOpensTheChooserAndAnswersTheCallback() throws Exception {
        // A fake activity that accepts plain-text ACTION_SEND, so the package manager has a target
        // for the share.
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName sharer = new ComponentName("other.app", "other.app.ShareActivity");
        packageManager.addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        packageManager.addIntentFilterForActivity(sharer, filter);

        // A bridge call reads native-oxapp-rancher-js:<method>:<callback id>:<URL-encoded JSON>;
        // here the method is share, the id is 7, and the JSON carries a text and a link.
        String json = URLEncoder.encode("{\"text\":\"Veja isto\",\"link\":\"https://app.example/p/1\"}", "UTF-8");
        assertTrue(client.shouldOverrideUrlLoading(webView, "native-oxapp-rancher-js:share:7:" + json));
        Intent chooser = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the text and the link joined by one space.
        assertEquals("Veja isto https://app.example/p/1", share.getStringExtra(Intent.EXTRA_TEXT));
        // The page's callback 7 is answered with an empty array once the chooser has started.
        assertEquals("javascript:NativeBridge.resultForCallback(7, [])", shadowOf(webView).getLastLoadedUrl());

        // Unparseable JSON starts nothing, yet callback 8 is still answered with an empty array,
        // so the page still gets its answer.
        client.shouldOverrideUrlLoading(webView, "native-oxapp-rancher-js:share:8:not-json");
        assertNull(application.getNextStartedActivity());
        assertEquals("javascript:NativeBridge.resultForCallback(8, [])", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void deviceTokenIsAnsweredFromTheStoredToken() {
        // The token comes from the FIREBASE_TOKEN preference, the key the instance-ID service
        // writes; this call carries nothing after the last colon.
        PreferenceUtils.set("FIREBASE_TOKEN", "token-123");
        assertTrue(client.shouldOverrideUrlLoading(webView, "native-oxapp-rancher-js:getDeviceToken:3:"));
        assertEquals("javascript:NativeBridge.resultForCallback(3, [{ device_token: 'token-123', platform: 'android'}])",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageDataIsKeptInTheAppPreferences() {
        // The object registered under the name Android. setData writes into the app's default
        // preferences, the store PreferenceUtils also uses, which is why the last assert can read
        // the value straight from there.
        PreferencesJavascriptInterface android = (PreferencesJavascriptInterface) shadowOf(webView).getJavascriptInterface("Android");
        android.setData("cart", "[1,2]");
        assertEquals("[1,2]", android.getData("cart"));
        assertEquals("[1,2]", PreferenceManager.getDefaultSharedPreferences(activity).getString("cart", null));
    }
}
