/*
 * Stand-in for Fabric's SDK entry point, which is not served by any registry.
 * It only keeps the kits the app starts; no crash report leaves the device.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Kit[] kits;

    public static void with(Context context, Kit... kits) {
        Fabric.kits = kits;
    }
}
