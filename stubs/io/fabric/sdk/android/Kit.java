/*
 * Stand-in for Fabric's kit type, which is not served by any registry: a service Fabric starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
