package br.com.dalnorix.basewebview;

import android.app.Application;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import br.com.dalnorix.basewebview.utils.PreferenceUtils;

import com.crashlytics.android.Crashlytics;
import com.karumi.dexter.Dexter;

import io.fabric.sdk.android.Fabric;

import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Herda da classe Application do android e é responsável por inicializar o Crashlytics,
 * o PreferenceUtils, a biblioteca de permissões e definir o nome da pasta onde as imagens de upload
 * da câmera serão salvas.
 */

public class BasicApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        PreferenceUtils.init(this);
        Dexter.initialize(this);

        EasyImage
                .configuration(this)
                .setImagesFolderName(getString(R.string.app_name));

        // Impede o teclado de abrir automaticamente (a WebViewActivity o mantém fechado pelo windowSoftInputMode do manifest)
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(null, 0);
    }
}
