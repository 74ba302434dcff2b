/*
 * Runs one shared embedded HTTP server that serves device storage over the Wi-Fi address and maps
 * local file paths to URLs on it. startServer prepares a hidden media folder and starts the server
 * only if it is not already running. The other methods read the static simpleWebServer and return
 * null or -1 while it is down.
 */
package com.example.lib.nanohttpserver;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bridalio.data.Constants;
import com.bridalio.utils.Log;

import java.io.File;
import java.io.IOException;

public class NanoHTTPDManager {

	public static String PATH_DIRECTORY = Constants.PATH_SDCARD;
	public static String PATH_LIVE_DIRECTORY = PATH_DIRECTORY + "/livemediaserver";
	public static SimpleWebServer simpleWebServer;

	public static String convertPathLocalToPathServer(Context mContext, String path) {
		if (path != null && isAlive()) {
			String pathServer = NanoHTTPDManager.getAddressServer(mContext);
			// Strips the storage prefix and percent-encodes the rest but keeps "/", so PATH_SDCARD
			// + "/a b.mp4" becomes address + "/a%20b.mp4".
			pathServer += Uri.encode(path.replaceFirst(Constants.PATH_SDCARD, ""), "/");
			return pathServer;
		} else {
			return null;
		}
	}

	public static String getAddressIp(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();
		// The int holds the first octet in its lowest byte, so 0x0101A8C0 yields 192.168.1.1.
		String ipString = String.format("%d.%d.%d.%d", (ip & 0xff),
				(ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
		Log.i("localhost=: " + ipString);
		return ipString;
	}

	public static String getAddressServer(Context context) {
		if (!isAlive()) {
			return null;
		}
		return "http://" + getAddressIp(context) + ":" + getPort();
	}

	public static int getPort() {
		if (!isAlive()) {
			return -1;
		}

		// Reports the port the server actually bound to, since it starts with port 0.
		return simpleWebServer.getListeningPort();
	}

	public static boolean isAlive() {
		if (simpleWebServer == null) {
			return false;
		} else {
			return simpleWebServer.isAlive();
		}
	}

	public static boolean startServer(Activity activity) {
		boolean started = true;
		File mediaDirectory = new File(PATH_LIVE_DIRECTORY);
		if (!mediaDirectory.exists()) {
			mediaDirectory.mkdirs();
		}
		File nomedia = new File(PATH_LIVE_DIRECTORY + "/.nomedia");
		// A failure here is only printed and the server still starts.
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!isAlive()) {
			String ip = NanoHTTPDManager.getAddressIp(activity);
			// port 0 lets the server pick a free port
			// the storage as it is now (PATH_DIRECTORY is copied when the class loads)
			String[] param = { "-h", ip, "-p", "0", "-d", Constants.PATH_SDCARD };
			simpleWebServer = SimpleWebServer.main(param);
			// If the server was already alive, started stays true and nothing is restarted.
			started = isAlive();
			if (started) {
				Log.i("Started server at = " + ip + NanoHTTPDManager.getPort());
			}
		}
		return started;
	}

	public static void stopServer() {
		if (isAlive()) {
			// The field is kept after stopping, so isAlive then depends on the server's own state.
			simpleWebServer.stop();
		}
	}
}
