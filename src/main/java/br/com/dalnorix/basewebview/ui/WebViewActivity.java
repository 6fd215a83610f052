/*
 * Hosts the WebViewFragment declared in its layout. When it is started, or receives a new intent,
 * carrying an ACTION_PATH extra, it loads that path relative to the base URL. Back presses go to
 * the fragment first.
 */
package br.com.dalnorix.basewebview.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import br.com.dalnorix.basewebview.R;
import br.com.dalnorix.basewebview.ui.base.BaseActivity;

public class WebViewActivity extends BaseActivity {
    public static final String ACTION_PATH = "ACTION_PATH";
    WebViewFragment fragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        fragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_webview);
        if (getIntent() != null && getIntent().hasExtra(ACTION_PATH)) {
            fragment.loadUrl("https://app.example/" + getIntent().getStringExtra(ACTION_PATH));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.hasExtra(ACTION_PATH)) {
            fragment.loadUrl("https://app.example/" + intent.getStringExtra(ACTION_PATH));
        }
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour runs only when there is no fragment or the fragment reports
        // that it did not consume the press.
        if (fragment == null || !fragment.handleBackPress()) {
            super.onBackPressed();
        }
    }
}
