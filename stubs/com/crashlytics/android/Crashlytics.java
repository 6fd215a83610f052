/*
 * Stand-in for the Crashlytics crash-report kit, which is not served by any registry.
 * It reports nothing: the app only hands it to Fabric at start.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
