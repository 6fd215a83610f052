/*
 * Shows the web app in a WebView with loading and network-error overlays, and connects it to
 * native features. On Android versions above KitKat, onCreateView configures the WebView and loads
 * either the home URL or the page saved in onSaveInstanceState. The clients created in
 * configureWebView call back into this fragment when a page finishes, when a load fails, and for
 * image uploads. An upload goes from the chrome client to startImageIntent, then through a
 * storage-permission check and an image chooser, and comes back via onActivityResult to the chrome
 * client. Connectivity is watched from onStart to onStop and reported with toasts.
 */
package br.com.dalnorix.basewebview.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import br.com.dalnorix.basewebview.R;
import br.com.dalnorix.basewebview.ui.base.BaseFragment;
import br.com.dalnorix.basewebview.utils.ApplicationUtils;
import br.com.dalnorix.basewebview.utils.DialogUtils;
import br.com.dalnorix.basewebview.utils.PermissionUtils;
import br.com.dalnorix.basewebview.webview.BasicWebChromeClient;
import br.com.dalnorix.basewebview.webview.BasicWebViewClient;
import br.com.dalnorix.basewebview.webview.PreferencesJavascriptInterface;

import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Esta é a WebView, um fragmento da WebViewActivity. Esta classe configura uma WebView, um
 * WebViewClient e um WebChromeClient, responsáveis por emitir erros, pelo carregamento da página
 * e pelo upload de imagens.
 */

public class WebViewFragment extends BaseFragment implements BasicWebChromeClient.Callback,
        BasicWebViewClient.Callback {

    /**
     * Suffix added to the WebView user agent; configureWebView adds it only if the string does not
     * already end with it.
     */
    private static final String ANDROID_USER_AGENT = "OxAppRancherAppAndroid";
    /**
     * Bundle key for the current URL, written in onSaveInstanceState and read in onCreateView to
     * restore the page.
     */
    private static final String KEY_CURRENT_PAGE = "KEY_CURRENT_PAGE";

    private WebView webView;

    private View loadingView;
    private View networkView;
    /**
     * Created only in configureWebView, so it exists only on supported Android versions; every
     * image-upload outcome is handed back through it.
     */
    private BasicWebChromeClient basicWebChromeClient;
    private boolean hasError;
    /**
     * Subscription created in onStart and disposed in onStop, so connectivity is watched only
     * while the fragment is started.
     */
    private Disposable disposable;
    private boolean firstTime;
    /**
     * Set by a disconnect event so that the next connected event shows the reconnected toast;
     * connected events with no prior disconnect stay silent.
     */
    private boolean isErrorNetwork;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        webView = rootView.findViewById(R.id.webview);
        loadingView = rootView.findViewById(R.id.view_loading);
        networkView = rootView.findViewById(R.id.view_network_error);

        // On KitKat and below the WebView is neither configured nor loaded; onResume shows the
        // not-supported dialog instead.
        if (androidVersionIsSupported()) {
            configureWebView();

            // After recreation the URL saved in onSaveInstanceState is restored; a fresh start
            // opens the home URL.
            String url = savedInstanceState == null ? "https://app.example/" : savedInstanceState.getString(KEY_CURRENT_PAGE);
            webView.loadUrl(url);

            // The try-again view on the network-error overlay reloads the current page.
            setupReloadCallback(rootView.findViewById(R.id.textview_try_again));
        }
        return rootView;
    }

    private void setupReloadCallback(View networkRetryView) {
        if (networkRetryView != null) {
            networkRetryView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    reloadWebView();
                }
            });
        }
    }

    @Override
    public void onPause() {
        // WebView.onPause halts extra processing such as animations and geolocation while the
        // fragment is paused; onResume resumes it.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        monitorNetworkState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disposing the subscription and clearing the reference stops it, so the next onStart
        // creates a new one without the old one still running.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (androidVersionIsSupported()) {
            configureCache(webView.getSettings());
            webView.onResume();
        } else {
            showDialogNotSupported();
        }
    }

    /**
     * Observa o estado das configurações de rede do aparelho do usuário e informa estas mudanças
     * em um toast.
     */
    private void monitorNetworkState() {
        // Connectivity is observed on the io scheduler, and results are delivered on the main
        // thread, where the toasts are shown and the flags are updated.
        disposable = ReactiveNetwork
                .observeNetworkConnectivity(getContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(@NonNull Connectivity connectivity) throws Exception {
                        // Any state other than DISCONNECTED counts as connected. Example:
                        // DISCONNECTED sets isErrorNetwork and shows the disconnected toast; a
                        // following CONNECTED clears hasError, shows the connected toast because
                        // isErrorNetwork was true, then resets it.
                        if (connectivity.getState() == NetworkInfo.State.DISCONNECTED) {
                            isErrorNetwork = true;
                            Toast.makeText(getActivity(), R.string.global_network_disconnected, Toast.LENGTH_SHORT).show();

                            if (firstTime) hasError = true;
                        } else {
                            hasError = false;
                            if (isErrorNetwork) {
                                Toast.makeText(getActivity(), R.string.global_network_connected, Toast.LENGTH_SHORT).show();
                                firstTime = false;
                            }
                            isErrorNetwork = false;
                        }
                    }
                });
    }

    /**
     * Exibe um dialog informando que a versão do Android do aparelho não é suportada pelo app.
     */
    private void showDialogNotSupported() {
        // Two listeners are passed: one finishes the activity, and the other hands the home URL to
        // ApplicationUtils.openExternalLink.
        DialogUtils.show(
                getContext(),

                R.string.error_title,

                R.string.error_not_supported,

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                },

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApplicationUtils.openExternalLink(getActivity(), "https://app.example/");
                    }
                },

                R.string.global_ok, R.string.global_cancel);
    }

    private boolean androidVersionIsSupported() {
        // Strictly greater than KITKAT, so API 19 and below are rejected and API 20 and above
        // pass.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // EasyImage reads the chooser result. Each outcome (picked, error or canceled) reports to
        // the chrome client, with null meaning no image, so every request gets an answer.
        EasyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {
            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                basicWebChromeClient.handleImageIntentResult(imageFile);
            }

            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                basicWebChromeClient.handleImageIntentResult(null);
                ApplicationUtils.toast(getContext(), R.string.error_image_pick, Toast.LENGTH_LONG);
                ApplicationUtils.logException(e);
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
                basicWebChromeClient.handleImageIntentResult(null);
                // A canceled camera capture can leave a photo file behind, and it is deleted here.
                if (source == EasyImage.ImageSource.CAMERA) {
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(getContext());
                    if (photoFile != null) {
                        photoFile.delete();
                    }
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current URL so onCreateView can reload the same page after recreation.
        outState.putString(KEY_CURRENT_PAGE, webView.getUrl());
        super.onSaveInstanceState(outState);
    }

    /**
     * Navega pelo histórico de páginas caso a navegação não esteja na home page.
     */
    @Override
    public boolean handleBackPress() {
        boolean internalBackPress;
        // On the home URL the press goes to the base class even when WebView history exists, so
        // back leaves the home page instead of stepping back. Example: after home, then /a, then
        // home again, pressing back on home does not return to /a.
        if ("https://app.example/".equals(webView.getUrl())) {
            internalBackPress = super.handleBackPress();
        } else if (webView.canGoBack()) {
            webView.goBack();
            internalBackPress = true;
        } else {
            internalBackPress = super.handleBackPress();
        }
        return internalBackPress;
    }

    @Override
    public void startImageIntent() {
        // Storage permission is checked before the chooser opens; a denial answers the chrome
        // client with null so it still gets a result.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        PermissionUtils.checkPermission(getContext(), permission, R.string.permission_rationale_external_storage_images, new PermissionUtils.PermissionResultCallback() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                // The chooser offers the gallery as well as the camera, and its result comes back
                // through this fragment's onActivityResult.
                EasyImage.openChooserWithGallery(WebViewFragment.this, getString(R.string.fragment_webview_image_chooser), 0);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                basicWebChromeClient.handleImageIntentResult(null);
            }
        });
    }

    @Override
    public void onUploadStarted() {
        ApplicationUtils.toast(getContext(), R.string.fragment_webview_upload_beginning);
    }

    @Override
    public void onUnsupportedUploadPage() {
        // The listener hands the current page URL to ApplicationUtils.openExternalLink.
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApplicationUtils.openExternalLink(getContext(), webView.getUrl());
            }
        };

        DialogUtils.show(
                getContext(),

                R.string.error_title,

                R.string.error_upload_not_supported,

                okListener,

                R.string.global_ok, R.string.global_cancel
        );
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        setLoadingViewVisible(false);
    }

    @Override
    public void onReceivedError(WebView view) {
        // A load error shows the network overlay, which also hides the loading view.
        setNetworkViewVisibility(true);
    }

    /**
     * Shows the loading view first, which also hides the network overlay, and then reloads the
     * current page.
     */
    public void reloadWebView() {
        setLoadingViewVisible(true);
        webView.reload();
    }

    /**
     * The two overlays exclude each other: showing one hides the other, while hiding one leaves
     * the other as it is. Example: a reload shows loading and hides the network view, and the
     * finished page then hides loading.
     */
    private void setNetworkViewVisibility(boolean visibility) {
        if (visibility) {
            setLoadingViewVisible(false);
            networkView.setVisibility(View.VISIBLE);
        } else {
            networkView.setVisibility(View.GONE);
        }
    }

    private void setLoadingViewVisible(boolean visible) {
        if (visible) {
            setNetworkViewVisibility(false);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Configurações da WebView, da WebViewClient, e da WebChromeClient.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "ObsoleteSdkInt"})
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        configureCache(settings);

        // setMixedContentMode exists only from Lollipop on; compatibility mode lets secure pages
        // load some insecure content, such as images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        String userAgent = settings.getUserAgentString();

        // The suffix check keeps the user agent from growing on repeated configuration. Example:
        // "UA" becomes "UA " plus ANDROID_USER_AGENT, while a string that already ends with the
        // suffix stays unchanged.
        if (!userAgent.endsWith(ANDROID_USER_AGENT)) {
            userAgent += " " + ANDROID_USER_AGENT;
        }

        settings.setUserAgentString(userAgent);

        // The view client reports finished pages and errors to this fragment. The chrome client
        // receives both the view client and this fragment, which handles its image-chooser and
        // upload callbacks.
        BasicWebViewClient basicWebViewClient = new BasicWebViewClient();
        basicWebViewClient.addCallback(this);
        basicWebChromeClient = new BasicWebChromeClient(basicWebViewClient, this);

        webView.setWebViewClient(basicWebViewClient);
        webView.setWebChromeClient(basicWebChromeClient);

        // Exposes a PreferencesJavascriptInterface instance to page scripts as the global object
        // "Android".
        webView.addJavascriptInterface(new PreferencesJavascriptInterface(), "Android");
    }

    private void configureCache(WebSettings settings) {
    }

    /**
     * Called by WebViewActivity for ACTION_PATH intents, and logs each URL under the "url" tag.
     */
    public void loadUrl(String url) {
        webView.loadUrl(url);
        Log.d("url", url);
    }

}
