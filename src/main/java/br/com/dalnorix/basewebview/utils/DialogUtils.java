/*
 * Builds and shows alert dialogs from resource IDs or strings. Each public show overload resolves
 * its title, and its message when given as an ID, to text, then goes through getBuilder, which
 * sets title and buttons before the message is added and the dialog shown.
 */
package br.com.dalnorix.basewebview.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import br.com.dalnorix.basewebview.R;

/**
 * Basic methods to show user dialogs
 */
public class DialogUtils {

    public static Dialog show(Context context, int title, int message, DialogInterface.OnClickListener retryListener, int... buttons) {
        String messageString = context.getString(message);
        return show(context, title, messageString, retryListener, buttons);
    }

    public static Dialog show(Context context, int title, String message, DialogInterface.OnClickListener retryListener, int... buttons) {
        // No cancel listener is passed, so a second button only dismisses the dialog.
        return getBuilder(context, title, null, retryListener, buttons).setMessage(message).show();
    }

    public static Dialog show(Context context, int title, int message, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener, int... buttons) {
        return getBuilder(context, title, cancelListener, retryListener, buttons).setMessage(context.getString(message)).show();
    }

    private static AlertDialog.Builder getBuilder(Context context, int title, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener, int... buttons) {
        String titleString = context.getString(title);
        return getBuilder(context, titleString, cancelListener, retryListener, buttons);
    }

    private static AlertDialog.Builder getBuilder(Context context, String title, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener, int... buttonTexts) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // The dialog can only be closed through a button, not by back or by tapping outside.
        builder.setCancelable(false);
        // The first button ID becomes the positive button with retryListener and a second becomes
        // the negative button with cancelListener; further IDs are ignored, and with none a single
        // OK button is used.
        if (buttonTexts != null && buttonTexts.length > 0) {
            builder.setPositiveButton(buttonTexts[0], retryListener);
            if (buttonTexts.length > 1) {
                builder.setNegativeButton(buttonTexts[1], cancelListener);
            }
        } else {
            builder.setPositiveButton(R.string.global_ok, retryListener);
        }
        return builder;
    }

}
