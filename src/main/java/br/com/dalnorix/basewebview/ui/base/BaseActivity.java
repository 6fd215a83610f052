package br.com.dalnorix.basewebview.ui.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Base class for the app's activities
 */
public class BaseActivity extends AppCompatActivity {
}
