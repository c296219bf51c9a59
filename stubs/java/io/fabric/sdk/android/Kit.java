/*
 * Stand-in for Fabric's Kit type (crash-reporting service, not served): what Fabric.with accepts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
