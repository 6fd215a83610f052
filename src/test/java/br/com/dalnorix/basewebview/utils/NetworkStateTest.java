/*
 * Checks NetworkState.isConnectedToWifi against the active network that Robolectric reports. It
 * must be true only for a connected wifi network, and false both for a connected mobile network
 * and when there is no active network.
 */
package br.com.dalnorix.basewebview.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {

    @Test
    public void isConnectedToWifiOnlyOnAConnectedWifiNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

        // The arguments are detailed state, type, subtype, availability and state; only the type
        // changes in the next case.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkState.isConnectedToWifi(context));

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(NetworkState.isConnectedToWifi(context));

        // Null stands for no active network, which must give false rather than throw.
        connectivity.setActiveNetworkInfo(null);
        assertFalse(NetworkState.isConnectedToWifi(context));
    }
}
