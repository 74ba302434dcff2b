/* Stand-in for Fabric (io.fabric.sdk.android): nothing is sent anywhere. */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Starts the kits the app names, once; none of them reports to a server.
 */
public class Fabric {

	private static Fabric singleton;

	private Fabric() {
	}

	/**
	 * The context and kits are ignored here, while the library initializes each kit on the first
	 * call.
	 */
	public static synchronized Fabric with(Context context, Kit... kits) {
		if (singleton == null) {
			singleton = new Fabric();
		}
		return singleton;
	}
}
