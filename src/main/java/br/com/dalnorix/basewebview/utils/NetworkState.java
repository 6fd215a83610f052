/*
 * Reports whether the device is connected over Wi-Fi, choosing one of two ConnectivityManager
 * queries by API level.
 */
package br.com.dalnorix.basewebview.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Basic methods to analyze the network state
 */
public class NetworkState {

    public static boolean isConnectedToWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifi;
        // The test is strictly greater than M, so API 23 itself takes the per-type query.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            isWifi = isConnectedToWifiAfterMarshmallow(connectivityManager);
        } else {
            isWifi = isConnectedToWifiBeforeMarshmallow(connectivityManager);
        }
        return isWifi;
    }

    private static boolean isConnectedToWifiBeforeMarshmallow(ConnectivityManager connectivityManager) {
        // Asks for the Wi-Fi network directly, whether or not it is the active one.
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (wifiInfo != null && wifiInfo.isConnected());
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean isConnectedToWifiAfterMarshmallow(ConnectivityManager connectivityManager) {
        // Inspects only the active network, so Wi-Fi counts only when it is the current
        // connection.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && isWifiNetwork(networkInfo) &&
                networkInfo.isConnected();
    }

    private static boolean isWifiNetwork(NetworkInfo networkInfo) {
        // WiMAX is treated the same as Wi-Fi here.
        return networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                networkInfo.getType() == ConnectivityManager.TYPE_WIMAX;
    }

}
