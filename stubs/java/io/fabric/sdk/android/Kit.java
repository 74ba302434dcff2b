/* Stand-in for Fabric (io.fabric.sdk.android): nothing is sent anywhere. */
package io.fabric.sdk.android;

/**
 * A feature that Fabric starts, such as crash reporting.
 */
public abstract class Kit {
}
