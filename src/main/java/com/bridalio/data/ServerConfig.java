/*
 * Keeps server configuration in static fields that are shared app-wide. loadConfigFromServer
 * fetches the config, stores the raw response in SharedPreferences and returns the parsed inner
 * config, or a String describing the failure, without applying it. loadConfigFromLocal reads that
 * stored response and applies its config through fromJson. fromJson also sets the global
 * encryption flag and the GCM sender id, and passes the object to AdsManager.
 */
package com.bridalio.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.lib.gcm.GcmUtils;
import com.bridalio.controller.AdsManager;
import com.bridalio.utils.CLog;
import com.bridalio.utils.ConnectionManager;
import com.bridalio.utils.Log;
import com.bridalio.utils.Tools;
import com.bridalio.utils.Utils;
import com.lsp.player.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig {

	static String tag = ServerConfig.class.getSimpleName();

	public static String currentDate;

	public static String edgeServer;

	public static String marketUrl;

	public static String message;

	public static double price;

	public static String recentChanges;

	public static String sWebsocketUrl;

	public static String updateUrl;

	public static String version;

	public static final String SSharePreference = ServerConfig.class.getName();

	/**
	 * Preference key for the raw server response. Both load methods must use the same key for the
	 * local copy to be found.
	 */
	private static final String keyConfigServer = "0";

	public static String seed = "YOUR_SEED";

	/**
	 * Only keys that are present overwrite the static fields; absent ones keep earlier values, so
	 * repeated calls merge. A JSONException partway through leaves the fields already assigned in
	 * place.
	 */
	public static void fromJson(JSONObject jsonObject) throws JSONException {

		// When both message keys exist, message_web wins.
		if (jsonObject.has("message_web")) {
			message = jsonObject.getString("message_web");
		} else if (jsonObject.has("message_json")) {
			message = jsonObject.getString("message_json");
		}

		if (jsonObject.has("market")) {
			marketUrl = jsonObject.getString("market");
		}

		if (jsonObject.has("UpdateUrl")) {
			updateUrl = jsonObject.getString("UpdateUrl");
		}

		if (jsonObject.has("version")) {
			version = jsonObject.getString("version");
		}

		if (jsonObject.has("price")) {
			price = jsonObject.getDouble("price");
		}

		if (jsonObject.has("CurrentDate")) {
			currentDate = jsonObject.getString("CurrentDate");
		}

		if (jsonObject.has("edge_server")) {
			edgeServer = jsonObject.getString("edge_server");
		}

		if (jsonObject.has("recent_changes")) {
			recentChanges = jsonObject.getString("recent_changes");
		}

		if (jsonObject.has("Seed")) {
			seed = jsonObject.getString("Seed");
		}

		if (jsonObject.has("websocket_url")) {
			sWebsocketUrl = jsonObject.getString("websocket_url");
		}

		// Only the exact value 1 enables encrypted requests, and any other integer disables them.
		if (jsonObject.has("encrypted")) {
			Global.g_encryptedRequest = jsonObject.getInt("encrypted") == 1;
		}

		if (jsonObject.has("gcm_senderId")) {
			GcmUtils.SENDER_ID = jsonObject.getString("gcm_senderId");
			CLog.i(tag, "Found senderId = " + GcmUtils.SENDER_ID);
		}

		/* Read ads from json-config file */
		AdsManager.fromJson(jsonObject);
	}

	public static void loadConfigFromLocal(Context c) {
		String data = c.getSharedPreferences(SSharePreference, Context.MODE_PRIVATE).getString(keyConfigServer, null);
		if (data != null) {
			try {
				JSONObject jsonObject = new JSONObject(data);
				// The stored response holds its config as JSON text under the config key, so it is
				// parsed a second time. With no such key, nothing is applied.
				if (jsonObject.has("config")) {
					fromJson(new JSONObject(jsonObject.getString("config")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns a JSONObject on success and a String describing the failure otherwise, so callers
	 * must check the result with instanceof.
	 */
	public static Object loadConfigFromServer(Context c) {

		Log.i("get Config");
		if (!Tools.checkInternetConnection(c)) {
			return "Connection lost";
		}

		if (c == null) {
			return "Failed";
		}

		// Vendor codes sent to the server are 0 for unmatched vendors, 1 for Amazon, 2 for Samsung
		// and 3 for MDC. For example, a vendor string equal to Constants.DEVICE_SAMSUNG sends
		// type_device=2.
		int typeDevice = 0;

		// The vendor is read from resources once and cached in the static Device field for later
		// calls.
		if (Device.deviceVendor == null) {
			Device.deviceVendor = c.getString(R.string.device_vendor);
		}

		if (Device.deviceVendor.equals(Constants.DEVICE_AMAZON)) {
			typeDevice = 1;
		} else if (Device.deviceVendor.equals(Constants.DEVICE_SAMSUNG)) {
			typeDevice = 2;
		} else if (Device.deviceVendor.equals(Constants.DEVICE_MDC)) {
			typeDevice = 3;
		}

		// The device identifier is sent only as its MD5 hash, under hashofimei.
		String urlLoadConfig = Constants.PATH_CONFIG_SERVER + "?app_id=" + Device.packageName + "&type_device="
				+ typeDevice + "&version=" + Global.VERSION_NAME + "&hashofimei=" + Utils.md5(Utils.getImei_AndroidId(c));

		Log.i("getting config path = " + urlLoadConfig);


		Object jsonReturn = ConnectionManager.connectToServer(urlLoadConfig, -1, -1);

		// connectToServer returns an Integer to report an HTTP status, so a 404 becomes "Http
		// Error Code : 404".
		if (jsonReturn instanceof Integer) {
			return  "Http Error Code : " + jsonReturn;
		}

		String result = (String) jsonReturn;

		// The raw response is stored before it is parsed. A body without a valid config is still
		// saved, and loadConfigFromLocal then finds nothing to apply.
		if (result != null) {

			// Put config to local
			SharedPreferences pre = c.getSharedPreferences(SSharePreference, Context.MODE_PRIVATE);
			Editor edit = pre.edit();
			// commit writes synchronously before parsing starts.
			edit.putString(keyConfigServer, result);
			edit.commit();

			Log.i("Config from Server received");

			try {
				JSONObject jsonObject = new JSONObject(result);
				// A missing config key makes getString throw, which ends in the "JsonException"
				// result.
				String config = jsonObject.getString("config");
				if (config == null) {
					return "No config tag";
				}

				return new JSONObject(config);

			} catch (JSONException e) {
				e.printStackTrace();
				return "JsonException";
			}
		}
		return "HTTP Connection return null";
	}
}
