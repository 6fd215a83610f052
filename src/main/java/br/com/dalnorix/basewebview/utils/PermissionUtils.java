/*
 * Runs one runtime permission check through Dexter and relays the outcome to the caller's
 * callback. When Dexter asks for a rationale, an alert is shown whose OK button continues the
 * request, and any dismissal of that alert cancels it.
 */
package br.com.dalnorix.basewebview.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import br.com.dalnorix.basewebview.R;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

/**
 * Basic runtime permission checks
 */
public class PermissionUtils {

    /**
     * Receives the final grant or denial of one permission check.
     */
    public interface PermissionResultCallback {

        void onPermissionGranted(PermissionGrantedResponse response);

        void onPermissionDenied(PermissionDeniedResponse response);
    }

    public static void checkPermission(
            final Context context,
            String permission,
            final int rationaleMessage,
            final PermissionResultCallback permissionResultCallback
    ) {
        // Grant and denial pass straight through to permissionResultCallback, which must be
        // non-null, while the rationale case shows the dialog and does not reach the caller.
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                permissionResultCallback.onPermissionGranted(response);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                permissionResultCallback.onPermissionDenied(response);
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                showPermissionRationaleDialog(context, token, rationaleMessage);
            }
        };
        Dexter.checkPermission(permissionListener, permission);
    }

    public static void showPermissionRationaleDialog(Context context, final PermissionToken token, int rationaleMessage) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(rationaleMessage)
                .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        token.continuePermissionRequest();
                    }
                })
                .setNegativeButton(R.string.global_cancel, null)
                .show();
        // The dismiss listener fires whenever any button closes the dialog, so after OK continues
        // the request cancelPermissionRequest is also called on the same token; Cancel, having no
        // listener of its own, reaches only this path.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                token.cancelPermissionRequest();
            }
        });
    }
}
