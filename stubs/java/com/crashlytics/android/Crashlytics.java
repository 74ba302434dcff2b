/* Stand-in for Crashlytics (com.crashlytics.android): no crash report is sent anywhere. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * The crash-reporting kit. Crashes go to the platform's own handler, as without it.
 */
public class Crashlytics extends Kit {
}
