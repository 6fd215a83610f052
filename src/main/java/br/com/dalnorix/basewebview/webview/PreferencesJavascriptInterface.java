package br.com.dalnorix.basewebview.webview;

import android.webkit.JavascriptInterface;

import br.com.dalnorix.basewebview.utils.PreferenceUtils;

/**
 * Basic methods to save and retrieve data from the application preferences
 */
public class PreferencesJavascriptInterface {

    @JavascriptInterface
    public void setData(String key, String value) {
        PreferenceUtils.set(key, value);
    }

    @JavascriptInterface
    public String getData(String key) {
        return PreferenceUtils.get(key);
    }
}
