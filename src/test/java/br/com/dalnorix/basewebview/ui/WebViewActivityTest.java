package br.com.dalnorix.basewebview.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import br.com.dalnorix.basewebview.BasicApplication;
import br.com.dalnorix.basewebview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void startsTheAppAndLoadsTheSite() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BasicApplication);
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://app.example/", shadow.getLastLoadedUrl());
        System.out.println("WebViewActivity loaded " + shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" OxAppRancherAppAndroid"));
        View loading = activity.findViewById(R.id.view_loading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadow.getWebViewClient().onPageFinished(webView, "https://app.example/");
        assertEquals(View.GONE, loading.getVisibility());
    }
}
