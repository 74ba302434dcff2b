package com.lib.gcm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;
import com.bridalio.utils.ConnectionManager;
import com.bridalio.utils.Log;
import com.bridalio.utils.Tools;
import com.bridalio.utils.Utils;
import com.lsp.player.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmUtils
{

	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String RESULT = "Result";
	public static final String REASON = "Reason";
	public static final String RESULT_SUCCESS = "Success";
	public static final String RESULT_FAIL = "Failed";

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Returns the stored GCM id, or null if none is stored or it was stored by another app version.
	 */
	public static String getGcmIdFromShare(Context context)
	{

		// Key "39" holds the id and "40" the version code it was stored under. storeRegistrationId
		// always writes both.
		String gcmId = (String) Tools.getSharedPreferences(context, "39", null);

		if(gcmId == null)
		{
			Log.i("Registration not found.");
			return null;
		}

		// The stored id counts as missing when the app version changed
		int registeredVersion = (Integer) Tools.getSharedPreferences(context, "40", Integer.valueOf(-1));
		int currentVersion = Tools.getVersionCode(context);

		if(registeredVersion != currentVersion)
		{
			Log.i("App version changed.");
			return null;
		}

		Log.i("gcm_id from share = " + gcmId);

		return gcmId;
	}

	/**
	 * Obtains the GCM id for this device in the background and sends it to the backend; the result or
	 * the error is logged.
	 */
	public static void registerGcmId(final Context context)
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				String msg = "GCM Id: ";
				try
				{
					InstanceID instanceID = InstanceID.getInstance(context);
					// getToken blocks on the network, which is why it runs inside an AsyncTask.
					String token = instanceID.getToken(SENDER_ID, "GCM", null);
					msg += token;

					// An error message returned here is logged with the id. The id is saved locally
					// only when the backend reports success.
					Object error = sendRegistrationIdToBackend(context, token);
					if(error != null)
					{
						msg += " not registered: " + error;
					}

				}
				catch(IOException | SecurityException ex)
				{
					msg += ex.getMessage();
				}
				Log.i(msg);
				return msg;
			}
		}.execute(null, null, null);
	}

	private static void storeRegistrationId(Context context, String gcmId)
	{
		Tools.setSharedPreferences(context, "39", gcmId);
		Tools.setSharedPreferences(context, "40", Integer.valueOf(Tools.getVersionCode(context)));
	}

	/** Registers the GCM id with the backend; returns null on success, otherwise an error message. */
	public static Object sendRegistrationIdToBackend(Context context, String gcmId)
	{
		if(!Tools.checkInternetConnection(context))
		{
			return context.getString(R.string.error_connection);
		}

		String url = "http://backend.example/gcm/register_device_v2.php";
		int connection_timeout = 120;
		int read_timeout = connection_timeout;

		// Prepare post data
		ArrayList<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("ApplicationId", "Live Media Player"));
		// The device identifier is sent only as an MD5 hash.
		params.add(new BasicNameValuePair("Imei", Utils.md5(Utils.getImei_AndroidId(context))));
		params.add(new BasicNameValuePair("GcmId", gcmId));
		params.add(new BasicNameValuePair("PackageId", "com.lsp.player"));

		// Send the request to the server
		Object response = ConnectionManager.connectToServer(url, params, connection_timeout, read_timeout);

		// An Integer from connectToServer is taken as an HTTP error code, a String as the response
		// body, and null as a connection failure.
		if(response instanceof Integer)
		{
			return "Http Error Code : " + response;
		}

		String sJson = (String) response;

		if(sJson == null)
		{
			return context.getString(R.string.error_connection);
		}

		Log.i("Server Response = " + sJson);

		try
		{
			// parsing json
			JSONObject jObj = new JSONObject(sJson);

			// A missing "Result" or "Reason" field throws JSONException and ends in the
			// parse-error message.
			String result = jObj.getString(RESULT);

			// Any value other than exactly "Success" counts as a failure.
			if(!result.equals(RESULT_SUCCESS))
			{
				return jObj.getString(REASON);
			}
			else
			{
				// The id is persisted only after the backend accepts it. After a failed send,
				// getGcmIdFromShare keeps returning null.
				storeRegistrationId(context, gcmId);

				return null;
			}

		}
		catch(JSONException e)
		{
			e.printStackTrace();
			return context.getString(R.string.error_parse_json_obj);
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	public static boolean checkPlayServices(Activity activiy)
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activiy);

		if(resultCode != ConnectionResult.SUCCESS)
		{
			if(GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				// The dialog reports its outcome to the activity's onActivityResult under request
				// code 9000.
				GooglePlayServicesUtil.getErrorDialog(resultCode, activiy, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				Log.i("This device is not supported.");
			}
			// This returns false even when a recovery dialog was shown, so callers must check
			// again after the user acts.
			return false;
		}

		return true;
	}
}
