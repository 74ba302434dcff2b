/*
 * Static helpers for an Android media player: network checks, an HTTP request builder, clock and
 * duration formatting, pressed-state drawables, device and display queries, hashing, plist asset
 * parsing and intents for the stores, the browser and email. The class holds no state, and most
 * methods stand alone. decryptLink is the main flow: it parses option tokens from a link, then
 * either shows a captcha dialog and stops playback, or fetches a page through
 * connectToILiveToServer or ConnectionManager and hands the body and headers to
 * ServerManager.decryptLink. getContryCode reads an asset through parsePlistFile, and openStore
 * chooses its target with isGooglePlay.
 */
package com.bridalio.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Video.Thumbnails;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.Channel;
import com.lsp.player.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class Utils {

	/**
	 * Only checks that the path exists, so it also returns true for a directory.
	 */
	public static boolean checkFileExit(String urlPath) {
		File f = new File(urlPath);
		return f.exists();
	}

	public static boolean checkInternetConnection(Context ctx) {
		ConnectivityManager conMgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is queried three times, and a null result (no default network)
		// short-circuits to false before the other two calls.
		if (conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Expects "year-month-day" followed by a space; text after the first space is dropped, and a
	 * string with no space makes substring throw StringIndexOutOfBoundsException.
	 */
	public static boolean compareDate(String to, int nrDays) {
		boolean ret = false;
		String dateString = to.substring(0, to.indexOf(" "));
		StringTokenizer st = new StringTokenizer(dateString, "-");
		int year = 0;
		int month = 0;
		int day = 0;

		// Tokens after the third are ignored, and missing tokens leave their field at 0, which
		// Calendar.set then accepts leniently.
		int index = 0;
		while (st.hasMoreElements()) {
			String elm = st.nextToken();
			if (index == 0) {
				year = Integer.parseInt(elm);
			}

			if (index == 1) {
				month = Integer.parseInt(elm);
			}

			if (index == 2) {
				day = Integer.parseInt(elm);
			}
			index++;
		}

		Calendar currentDate = Calendar.getInstance();
		Calendar due = Calendar.getInstance();
		// set(year, month, day) changes only the date fields, so due keeps the current time of day
		// and the test compares whole moments.
		due.set(year, month, day);
		due.add(Calendar.DAY_OF_YEAR, nrDays);

		if (due.after(currentDate)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Returns the raw HttpResponse, or null when urlStr is null or execution throws IOException,
	 * so callers check the result with instanceof. Timeouts are given in seconds, and -1 keeps the
	 * client default; for example 300 becomes 300000 ms. header and params are iterated, so both
	 * must be non-null, and empty maps or lists are fine.
	 */
	public static Object connectToILiveToServer(String urlStr,
			int connectTimeout, int soTimeout, HashMap<String, String> header,
			String method, ArrayList<NameValuePair> params) {
		if (urlStr == null) {
			return null;
		}

		// Only spaces are escaped; remakeUrl turns "%20" back into spaces.
		urlStr = urlStr.replaceAll(" ", "%20");
		BasicHttpParams basicHttpParams = new BasicHttpParams();
		if (connectTimeout != -1) {
			connectTimeout = connectTimeout * 1000;
			HttpConnectionParams.setConnectionTimeout(basicHttpParams,
					connectTimeout);
		}
		if (soTimeout != -1) {
			soTimeout = soTimeout * 1000;
			HttpConnectionParams.setSoTimeout(basicHttpParams, soTimeout);
		}
		HttpClient httpclient = new DefaultHttpClient(basicHttpParams);

		HttpResponse httpResponse = null;
		if (method.equals("GET")) {
			try {
				// Each pair is form-encoded and followed by "&", so a trailing "&" stays; for
				// example a=1 and b="x y" give "?a=1&b=x+y&".
				if (params.size() > 0) {
					urlStr += "?";
					for (NameValuePair para : params) {
						urlStr += URLEncoder.encode(para.getName(), "UTF-8")
								+ "="
								+ URLEncoder
										.encode(para.getValue(), "UTF-8")
								+ "&";
					}
				}
				HttpGet get = new HttpGet(urlStr);
				for (String key : header.keySet()) {
					get.addHeader(key, header.get(key));
				}
				httpResponse = httpclient.execute(get);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} else {
			// Any method other than the exact string "GET", including "get", becomes a POST with a
			// UTF-8 form body.
			HttpPost postMethod = new HttpPost(urlStr);
			for (String key : header.keySet()) {
				postMethod.addHeader(key, header.get(key));
			}

			try {
				postMethod.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				httpResponse = httpclient.execute(postMethod);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return httpResponse;
	}

	/**
	 * Takes milliseconds; whole days are dropped because hours wrap at 24. For example 3725000
	 * gives 3725 s, so sec 5, min 2, hour 1 and "01:02:05", while 65000 gives "01:05".
	 */
	public static String convertMS(int currentP) {
		String result = "";

		if (currentP <= 0) {
			return "00:00";
		}

		int sec = (currentP / 1000) % 60;
		int min = ((currentP / 1000) / 60) % 60;
		int hour = (((currentP / 1000) / 60) / 60) % 24;
		String secS, minS, hourS;

		if (sec < 10) {
			secS = "0" + sec;
		} else {
			secS = sec + "";
		}

		if (min < 10) {
			minS = "0" + min;
		} else {
			minS = min + "";
		}

		if (hour < 10) {
			hourS = "0" + hour;
		} else {
			hourS = hour + "";
		}

		// The hour part is left out only when it is zero, so results switch between mm:ss and
		// hh:mm:ss.
		if (hour == 0) {
			result = minS + ":" + secS;
		} else {
			result = hourS + ":" + minS + ":" + secS;
		}

		return result;
	}

	public static StateListDrawable createStateList(Resources res,
			int drawResourceId, int pressResourceId) {
		StateListDrawable sld = new StateListDrawable();

		// The pressed entry is added first because StateListDrawable uses the first entry whose
		// states match; the negative attribute on the second entry means "not pressed".
		Drawable d1 = res.getDrawable(pressResourceId);
		sld.addState(new int[] { android.R.attr.state_pressed }, d1);

		Drawable d2 = res.getDrawable(drawResourceId);
		sld.addState(new int[] { -android.R.attr.state_pressed }, d2);

		return sld;
	}

	public static StateListDrawable createStateList(String drawResourceId,
			String pressResourceId) {
		StateListDrawable sld = new StateListDrawable();

		// Same two-state list as the overload above, but each drawable is decoded from a file path
		// instead of a resource id.
		Drawable d1 = Drawable.createFromPath(pressResourceId);
		sld.addState(new int[] { android.R.attr.state_pressed }, d1);

		Drawable d2 = Drawable.createFromPath(drawResourceId);
		sld.addState(new int[] { -android.R.attr.state_pressed }, d2);

		return sld;
	}

	// The link carries space-separated options such as capcharUrl=,
	// decryptUrl=, requestHeader=, decryptMethod= and decryptParams=.
	public static String decryptLink(final Context ctx, String link) {
		Log.i("Decrypt link = " + link);
		// Returns null at once when there is no network, before any parsing.
		if (!Tools.checkInternetConnection(ctx)) {
			return null;
		}

		String pageUrl = null;
		String requestHeader = "";
		String decryptMethod = "";
		int startIndex;
		int endIndex;
		if (link == null)
			return null;

		// Each option value runs from its key to the next space or the end of the link, so values
		// cannot contain spaces. When the key is absent, indexOf(" ", -1) searches from 0, but
		// that end index is then unused.
		startIndex = link.indexOf("capcharUrl=");
		endIndex = link.indexOf(" ", startIndex);
		if (endIndex == -1)
			endIndex = link.length();
		if (startIndex != -1) {
			pageUrl = link.substring(startIndex + "capcharUrl=".length(),
					endIndex);
			Log.i("CapcharUrl = " + pageUrl);
			// The captcha path needs an Activity to reach the UI thread; with any other Context
			// the code falls through to the decryptUrl parsing.
			if (ctx instanceof Activity) {
				((Activity) ctx).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						LayoutInflater layoutInf = LayoutInflater
								.from(ctx);
						View view = layoutInf.inflate(
								R.layout.iliveto_capchar_input, null);
						builder.setView(view);
						WebView wv = (WebView) view
								.findViewById(R.id.wv_capchar);
						// The dialog loads the bundled recaptcha.html asset rather than pageUrl,
						// which is only logged.
						wv.setWebViewClient(new WebViewClient());
						wv.getSettings().setJavaScriptEnabled(true);
						wv.getSettings().setJavaScriptEnabled(true);
						wv.getSettings().setLoadWithOverviewMode(true);
						wv.getSettings().setUseWideViewPort(true);
						wv.getSettings().setSupportZoom(true);
						wv.getSettings().setBuiltInZoomControls(true);
						wv.getSettings().setDisplayZoomControls(true);
						wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
						wv.setScrollbarFadingEnabled(false);
						wv.getSettings()
								.setUserAgentString(
										"Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
						wv.setInitialScale(100);
						wv.loadUrl("file:///android_asset/recaptcha.html");
						// Pressing Done replays Channel.currentChannel, if one is set, so playback
						// restarts after the user has answered the captcha.
						builder.setPositiveButton("Done",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (Channel.currentChannel != null) {
											MainActivity
													.getInstant()
													.playWithChannel(
															Channel.currentChannel);
										}
									}
								});
						builder.create().show();
					}
				});
				// Runs on the calling thread right away, before the posted dialog is shown, and
				// the method then returns null.
				MainActivity.getInstant().stopCurrentStream();
				return null;
			}
		}

		// decryptUrl is required; without it the method returns null.
		startIndex = link.indexOf("decryptUrl=");
		endIndex = link.indexOf(" ", startIndex);
		if (endIndex == -1)
			endIndex = link.length();
		if (startIndex != -1) {
			pageUrl = link.substring(startIndex + "decryptUrl=".length(),
					endIndex);
		} else {
			return null;
		}
		Log.i("pageURL = " + pageUrl);
		HashMap<String, String> header = new HashMap<String, String>();
		// This default can be replaced by a User-Agent pair in requestHeader, because HashMap.put
		// overwrites.
		header.put("User-Agent", "Mozila/5.0");
		startIndex = link.indexOf("requestHeader=");
		if (startIndex >= 0) {
			endIndex = link.indexOf(" ", startIndex);
			if (endIndex == -1)
				endIndex = link.length();
			requestHeader = link.substring(startIndex
					+ "requestHeader=".length(), endIndex);
			// Values are "::"-separated name and value pairs; for example "Referer::a::Accept::b"
			// adds two headers. An odd count skips all of them.
			String[] arr = requestHeader.split("\\::");
			if (arr.length % 2 == 0) {
				for (int i = 0; i < arr.length; i++) {
					if (i % 2 == 0) {
						header.put(arr[i], arr[i + 1]);
					}
				}
			}
		}

		// The default is GET; the value is passed on unchanged and matched exactly by
		// connectToILiveToServer.
		String method = "GET";
		startIndex = link.indexOf("decryptMethod=");
		if (startIndex >= 0) {
			endIndex = link.indexOf(" ", startIndex);
			if (endIndex == -1)
				endIndex = link.length();
			decryptMethod = link.substring(startIndex
					+ "decryptMethod=".length(), endIndex);
			method = decryptMethod;
		}
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		String decryptParams = "";
		startIndex = link.indexOf("decryptParams=");
		if (startIndex >= 0) {
			endIndex = link.indexOf(" ", startIndex);
			if (endIndex == -1)
				endIndex = link.length();
			decryptParams = link.substring(startIndex
					+ "decryptParams=".length(), endIndex);
			// Each parameter value is URL-decoded; if decoding fails, value stays null and that
			// pair is dropped.
			String[] arr = decryptParams.split("\\::");
			if (arr.length % 2 == 0) {
				for (int i = 0; i < arr.length; i++) {
					if (i % 2 == 0) {
						String value = null;

						try {
							value = URLDecoder.decode(arr[i + 1], "utf-8");
						} catch (UnsupportedEncodingException e) {
						}
						if (value != null) {
							list.add(new BasicNameValuePair(arr[i], value));
						}
					}
				}
			}
		}

		// Links whose page starts with this host prefix go through
		// ConnectionManager.connectToServer, and only a String result is decrypted, with an empty
		// header string.
		if (pageUrl.startsWith("http://www.streamgaroo.com")) {
			Object obj = ConnectionManager.connectToServer(pageUrl, 300, 300, header);
			if (obj instanceof String) {
				return (String) ServerManager.decryptLink(ctx,
						(String) obj, link, "");
			}
		} else {
			// For every other host, the built request is sent with 300-second timeouts.
			Object obj = connectToILiveToServer(pageUrl, 300, 300, header,
					method, list);
			if (obj instanceof HttpResponse) {
				String bodyData = "";
				HttpResponse httpResponse = (HttpResponse) obj;
				// The body is read only on status 200; otherwise an empty body is still passed on
				// with the headers.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = httpResponse.getEntity();
					try {
						bodyData = EntityUtils.toString(entity, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Header[] hs = httpResponse.getAllHeaders();
				// Response headers are packed into one JSON object; a repeated header name keeps
				// only its last value, because JSONObject.put replaces.
				JSONObject jsonObject = new JSONObject();
				for (Header h : hs) {
					try {
						jsonObject.put(h.getName(), h.getValue());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return (String) ServerManager.decryptLink(ctx,
						bodyData, link, jsonObject.toString());
			}
		}
		// Reached when a request fails or returns an unexpected type.
		return null;
	}

	/**
	 * Deletes depth-first, so children go before their directory, which must be empty to delete;
	 * the results of delete are ignored.
	 */
	public static void deleteFile(File filePath) {
		if (filePath.exists()) {
			if (filePath.isDirectory()) {
				File[] files = filePath.listFiles();
				for (File f : files) {
					deleteFile(f);
				}
			}
			filePath.delete();
		}

	}

	public static boolean detectFileExitOnInteralStorage(Context ctx,
			String filename) {
		// Resolves the name inside the app's private files directory.
		File filePath = ctx.getFileStreamPath(filename);
		return filePath.exists();
	}

	public static boolean detectOpenGL20(Context cx) {
		ActivityManager activityManager = (ActivityManager) cx
				.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = activityManager.getDeviceConfigurationInfo();
		// reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means OpenGL ES
		// 2.0 or later.
		if (info.reqGlEsVersion >= 0x20000) {
			return true;
		}
		return false;
	}

	public static boolean detectYoutubeLink(String filePath) {
		if (filePath == null)
			return false;

		// Plain case-sensitive prefix matching; no other URL forms are recognized.
		if (filePath.startsWith("yt")
				|| filePath.startsWith("https://www.youtube.com")
				|| filePath.startsWith("http://www.youtube.com")) {
			return true;
		}
		return false;
	}

	public static void dismissSoftKeyboard(Context ctx, View view) {
		InputMethodManager imm = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Pads each part to at least two digits; for example 5 and 7 give "05:07", and values of 100
	 * or more are not cut.
	 */
	public static String formatTimer(int minute, int second) {
		String result = "";
		if (minute < 10) {
			result += "0" + minute;
		} else {
			result += minute + "";
		}

		result += ":";

		if (second < 10) {
			result += "0" + second;
		} else {
			result += second + "";
		}

		return result;
	}

	/**
	 * Builds a map from lang_name to lang_code. Entries missing either field are skipped,
	 * duplicate names keep the last code, and the method returns null if the asset cannot be
	 * opened.
	 */
	public static HashMap<String, String> getContryCode(Context ctx) {
		AssetManager assetManager = ctx.getAssets();
		HashMap<String, String> map = null;
		try {
			InputStream is = assetManager.open("country_code.dat");
			ArrayList<HashMap<String, String>> arr = parsePlistFile(is);
			map = new HashMap<String, String>();
			String name, code;
			for (HashMap<String, String> hashMap : arr) {
				name = hashMap.get("lang_name");
				code = hashMap.get("lang_code");
				if (name != null && code != null) {
					map.put(name, code);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return map;
	}

	public static String getCurrentDate() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
		return formatter.format(calendar.getTime());
	}

	public static String getCurrentDateAndTime() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return formatter.format(calendar.getTime());
	}

	/**
	 * Uses the 24-hour field, zero-padded; for example 9 and 5 give "09:05".
	 */
	public static String getCurrentHourAndMinute() {
		String currentDate = "";
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		if (hour < 10) {
			currentDate += "0" + hour;
		} else {
			currentDate += hour + "";
		}

		currentDate += ":";

		if (minute < 10) {
			currentDate += "0" + minute;
		} else {
			currentDate += minute + "";
		}
		return currentDate;
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public static int getHeight(Display display) {
		return display.getHeight();
	}

	public static int getHour() {
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Tries the telephony device id first, then ANDROID_ID, and finally the literal four-letter
	 * string "null", so the result itself is never null. getDeviceId needs the READ_PHONE_STATE
	 * permission.
	 */
	public static String getImei_AndroidId(Context activity) {
		String imei = null;
		final TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, androidId;
		tmDevice = tm.getDeviceId();

		androidId = Settings.Secure.getString(activity.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		if (tmDevice == null) {
			if (androidId != null) {
				imei = androidId;
			} else {
				imei = "null";
			}
		} else {
			imei = tmDevice;
		}
		return imei;
	}

	/**
	 * Puts the CPU ABI on the first line, then the raw /proc/cpuinfo text; if reading fails
	 * partway, the lines read so far are kept.
	 */
	public static String getInfo() {

		StringBuffer sb = new StringBuffer();
		sb.append("abi: ").append(Build.CPU_ABI).append("\n");
		if (new File("/proc/cpuinfo").exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(new File(
						"/proc/cpuinfo")));
				String aLine;
				while ((aLine = br.readLine()) != null) {
					sb.append(aLine + "\n");
				}
				// br is never null here; close is skipped if readLine throws.
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public static int getMinute() {
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.MINUTE);
	}

	/**
	 * Both bounds are inclusive: min 3 and max 5 give nextInt(3), that is 0..2, plus 3, so 3..5.
	 * If max < min the bound is zero or negative and nextInt throws IllegalArgumentException.
	 */
	public static int getRadom(int min, int max) {
		Random ran = new Random();
		return ran.nextInt(max - min + 1) + min;
	}

	/**
	 * Returns {left, top, right, bottom} for a 4:3 area as wide as the live view and centred
	 * vertically in it. For example, a 400x400 view gives height 300 and top (400-300)/2 = 50, so
	 * {0,50,400,350}; in fullscreen the bottom is 300.
	 */
	public static float[] getSquareOfScreenView(float widthScreen,
			float heightScreen, float widthLiveView, float heightLiveView,
			boolean fullscreen) {
		float[] rect = new float[4];
		float pstart, pend;
		float heightSquare;
		float yStart;
		heightSquare = (float) ((widthLiveView * 3) / 4.0);
		// The square height is cast to int before subtracting, so its fraction is dropped from the
		// offset.
		yStart = (float) ((heightLiveView - (int) heightSquare) / 2.0);
		pstart = yStart;
		if (fullscreen) {
			pend = heightSquare;
		} else {
			pend = heightSquare + yStart;
		}
		rect[0] = 0;
		rect[1] = pstart;
		rect[2] = widthLiveView;
		rect[3] = pend;
		return rect;
	}

	public static int getStatusBarHeight(Context activity) {
		int statusBarHeight = 0;
		// Reads the platform's own status_bar_height dimension; returns 0 when the identifier
		// lookup fails.
		int resourceId = activity.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = activity.getResources().getDimensionPixelSize(
					resourceId);
		}
		Log.i("status bar = " + statusBarHeight);
		return statusBarHeight;
	}

	public static TextView getTextViewTitle(Context ctx, String title,
			float sizePX) {
		TextView tv = new TextView(ctx);
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.END);
		// TextView.setTextSize(float) reads its argument as scaled pixels, so the pixel size is
		// first converted with DisplayUtils.pixelsToDp.
		tv.setTextSize(DisplayUtils.pixelsToDp(sizePX));
		tv.setTypeface(DisplayUtils.createFont(ctx, "roboto_bold.ttf"));
		tv.setTextColor(Color.WHITE);
		tv.setText(title);
		return tv;
	}

	/**
	 * Returns null for a missing file; otherwise this is the MINI_KIND frame from ThumbnailUtils,
	 * which can itself be null.
	 */
	public static Bitmap getThumbOfMediaFile(File file) {
		if (file == null || file.exists() == false)
			return null;

		return ThumbnailUtils.createVideoThumbnail(file.getPath(),
				Thumbnails.MINI_KIND);
	}

	public static Bitmap getThumbOfMediaFile(String file) {
		// new File never returns null, so only the existence test decides the early return.
		File videoFile = new File(file);
		if (videoFile == null || videoFile.exists() == false)
			return null;

		return ThumbnailUtils.createVideoThumbnail(videoFile.getPath(),
				Thumbnails.MINI_KIND);
	}

	public static int getVNDFromUSD(float usd) {
		// Multiplies by 20000 and truncates; for example 1.5 gives 30000. The narrowing cast
		// clamps very large results at Integer.MAX_VALUE.
		return (int) (usd * 20000);
	}

	public static int getWidth(Display display) {
		return display.getWidth();
	}

	/**
	 * True only when the telephony device id is non-null; unlike getImei_AndroidId, it has no
	 * ANDROID_ID fallback.
	 */
	public static boolean hasImei(Context activity) {
		final TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice = tm.getDeviceId();

		if (tmDevice == null) {
			return false;
		}
		return true;
	}

	public static boolean isDebugger(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		boolean isDebuggable = false;
		try {
			PackageInfo pInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
			// Tests the FLAG_DEBUGGABLE bit of the installed app; a failed package lookup leaves
			// the result false.
			if (0 != (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
				isDebuggable = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return isDebuggable;
	}

	// True when the last signing certificate matches the expected store key.
	public static boolean isGooglePlay(Context ctx) {
		// Starts at 1 so that a failed lookup fails the comparison below. The loop keeps only the
		// last signature's hashCode.
		long key = 1;
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				key = signature.hashCode();
				Log.i("Signature hashcode : " + signature.hashCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (key == -1545485543) {
			return true;
		}
		return false;
	}

	public static boolean isTablet(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		float x, y;
		x = dm.widthPixels / dm.xdpi;
		y = dm.heightPixels / dm.ydpi;
		// Diagonal in inches from pixels over dpi; for example 1080x1920 at 480 dpi gives 2.25 and
		// 4, so about 4.59 inches and false. Only diagonals above 6.0 count as a tablet.
		float screenInches = (float) Math.sqrt(x * x + y * y);
		Log.i("screen size = " + screenInches);
		if (screenInches > 6.0) {
			return true;
		} else {
			return false;
		}
	}

	public static String md5(String s) {
		String result = null;
		if (s == null)
			return null;

		try {
			// Create MD5 Hash
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, unlike sha256, which uses UTF-8.
			messageDigest.update(s.getBytes());
			byte[] digest = messageDigest.digest();
			StringBuffer hexString = new StringBuffer();
			// Adding 0x100 forces three hex digits, and substring(1) keeps the last two; for
			// example byte 0x0a becomes "10a" and then "0a".
			for (int i = 0; i < digest.length; i++)
				hexString.append(Integer.toString((digest[i] & 0xff) + 0x100,
						16).substring(1));
			result = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void openStore(Context ctx) {
		String PACKAGE_NAME = "com.example.myapp";
		boolean gp = isGooglePlay(ctx);
		if (gp) {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + PACKAGE_NAME));
			// FLAG_ACTIVITY_NEW_TASK lets a non-Activity Context start the viewer.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		} else {
			final Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="
							+ PACKAGE_NAME));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
	}

	public static void openWebisteWithUrl(Activity activity, String strlUrl) {
		// A null URL does nothing, and any failure to start the activity, such as no handler, is
		// swallowed.
		try {
			if (strlUrl != null) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strlUrl));
				activity.startActivity(i);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Takes seconds and does not wrap minutes; for example 3725 gives "62:05". Zero or a negative
	 * value gives "--:--".
	 */
	public static String parseDuration(int duration) {
		String result = "";
		if (duration <= 0) {
			return "--:--";
		}

		int min = duration / 60;
		int sec = duration - min * 60;

		if (min < 10) {
			result += "0" + min;
		} else {
			result += "" + min;
		}
		result += ":";
		if (sec < 10) {
			result += "0" + sec;
		} else {
			result += "" + sec;
		}
		return result;
	}

	/**
	 * A dictionary is added to the list when the next <dict> starts, and the last one at the end.
	 * Only <key> and <string> are stored, and nested dicts are not kept apart. Parsing ends at
	 * </plist> or at the first exception, returning what was collected so far.
	 */
	public static ArrayList<HashMap<String, String>> parsePlistFile(
			InputStream is) {
		XmlPullParser parser = Xml.newPullParser();
		ArrayList<HashMap<String, String>> outList = new ArrayList<HashMap<String, String>>();
		try {
			boolean done = false;
			parser.setInput(is, null);
			int eventType;
			HashMap<String, String> tempDict = null;
			String key = null, value = null;
			eventType = parser.getEventType();
			// Stops at the end of the document or once done is set by a closing plist tag.
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				String name;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();

					// A new dict start flushes the previous dictionary into the list.
					if (name.equalsIgnoreCase("dict")) {
						if (tempDict != null) {
							outList.add(tempDict);
						}
						tempDict = new HashMap<String, String>();
						break;
					}
					if (name.equalsIgnoreCase("key")) {
						// The key is held until a string arrives, so a key without a string value
						// is overwritten by the next key.
						key = parser.nextText();
						break;
					}
					if (name.equalsIgnoreCase("string")) {
						value = parser.nextText();
						// A string before any dict leaves tempDict null; the NullPointerException
						// is caught below, and the method returns what it has so far.
						tempDict.put(key, value);
						break;
					}
					if (name.equalsIgnoreCase("array")) {
						parser.getDepth();

						break;
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					// The condition reduces to the closing tag being "plist".
					if (!name.equalsIgnoreCase("dict")
							&& !name.equalsIgnoreCase("array")
							&& name.equalsIgnoreCase("plist")) {
						done = true;
					}
					break;
				}

				eventType = parser.next();
			}
			// The last open dictionary has no following dict start to flush it, so it is added
			// here.
			if (tempDict != null) {
				outList.add(tempDict);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("finish");
		return outList;
	}

	/**
	 * Trims at most one space from each end, then turns "%20" into spaces; for example " a%20b "
	 * gives "a b". Empty input stays empty.
	 */
	public static String remakeUrl(String tempString) {
		String result = tempString;
		int leng = result.length();
		if (leng > 0) {
			if (result.charAt(0) == ' ') {
				result = result.substring(1, leng);
			}
			leng = result.length();
			if (leng > 0) {
				if (result.charAt(leng - 1) == ' ') {
					result = result.substring(0, leng - 1);
				}
			}
		}
		result = result.replaceAll("%20", " ");
		return result;
	}

	public static void sendEmail(String[] emails, String subject,
			String content, Activity activity) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The chooser lists apps for this MIME string, and an ActivityNotFoundException is
		// ignored.
		emailIntent.setType("plain/text");

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);

		try {
			activity.startActivity(Intent.createChooser(emailIntent,
					"Send Mail..."));
		} catch (ActivityNotFoundException ex) {
		}
	}

	// convert to SHA256
	public static String sha256(String message) {
		// Returns 64 lowercase hex characters. A null message makes getBytes throw, and the catch
		// returns null.
		String digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] hash = md.digest(message.getBytes("UTF-8"));

			// converting byte array to Hexadecimal String
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02x", b & 0xff));
			}

			digest = sb.toString();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return digest;
	}

	public static void showToast(Context ctx, String msg) {
		// A null message shows no toast; this overload always uses LENGTH_SHORT.
		if (msg != null) {
			Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same null check, with the caller choosing the duration.
	 */
	public static void showToast(Context ctx, String msg, int duration) {
		if (msg != null) {
			Toast.makeText(ctx, msg, duration).show();
		}
	}
}
