/* Stand-in for Google Play services InstanceID (play-services-iid): no push service is reachable here. */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app's identity for push messages on this device. A token is the SHA-1 of the sender id,
 * scope, package and device id, so it is the same each time for one sender on one device, and
 * differs between senders and devices.
 */
public class InstanceID {

	private static InstanceID instance;

	private final Context context;

	private InstanceID(Context context) {
		this.context = context;
	}

	public static synchronized InstanceID getInstance(Context context) {
		if (instance == null) {
			instance = new InstanceID(context.getApplicationContext());
		}
		return instance;
	}

	public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
		// The options are ignored and no network call is made here, whereas the real call blocks
		// while it fetches a token from the server.
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String source = authorizedEntity + "|" + scope + "|" + context.getPackageName() + "|" + device;
		try {
			StringBuilder token = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(source.getBytes(StandardCharsets.UTF_8))) {
				token.append(String.format("%02x", b));
			}
			return token.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
