/*
 * Stateless static helpers for launching intents, checking whether a URL belongs to the app's
 * host, showing toasts and logging exceptions; none of them depends on another having been called
 * first.
 */
package br.com.dalnorix.basewebview.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

/**
 * Basic util methods that would be used in the app
 */
public class ApplicationUtils {

    private static final String ERROR_TAG = "ERROR";

    public static void openExternalLink(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
    }

    public static void createShareChooser(Context context, int chooserTitle, String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        String title = context.getResources().getString(chooserTitle);
        Intent chooser = Intent.createChooser(shareIntent, title);
        // The chooser is only started when some activity can handle the plain-text send intent;
        // otherwise the call does nothing.
        if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooser);
        }
    }

    public static boolean isAppDomain(String url) {
        boolean result = false;
        if (url != null) {
            try {
                Uri subject = Uri.parse(url);
                String host = subject.getHost();
                String appHost = Uri.parse("https://app.example/").getHost();
                if (host != null && host.equalsIgnoreCase(appHost)) {
                    result = true;
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
        return result;
    }

    /**
     * The first value is the string resource, the optional second one the toast duration
     */
    public static void toast(final Context context, int... resourceAndDuration) {
        int duration = Toast.LENGTH_SHORT;
        // At least one value is required, since index 0 is always read; without a second value the
        // duration stays short.
        if (resourceAndDuration.length > 1) {
            duration = resourceAndDuration[1];
        }
        Toast.makeText(context, resourceAndDuration[0], duration).show();
    }

    public static void toast(final Context context, String textToToast, int... toastduration) {
        int duration = Toast.LENGTH_SHORT;
        // A null or empty duration array falls back to the short duration.
        if (toastduration != null && toastduration.length > 0) {
            duration = toastduration[0];
        }
        Toast.makeText(context, textToToast, duration).show();
    }

    public static void logException(Exception exception) {
        // A null exception logs nothing.
        if (exception != null) {
            Log.e(ERROR_TAG, exception.getMessage(), exception);
        }
    }

}
