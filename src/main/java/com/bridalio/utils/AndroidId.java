/*
 * Single static lookup: the secure-settings value is hashed through Utils.md5, with a fixed
 * fallback string so that md5 never gets null.
 */
package com.bridalio.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's ANDROID_ID, sent only as its MD5.
 */
public class AndroidId {

	/**
	 * @return the lowercase hex MD5 of ANDROID_ID, or of "null" when the device has none
	 */
	public static String md5OfAndroidId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return Utils.md5(androidId != null ? androidId : "null");
	}
}
