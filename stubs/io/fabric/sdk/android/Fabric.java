/*
 * Stand-in for Fabric's SDK entry point, which is not served by any registry.
 * It starts no kit: no crash report leaves the device.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
