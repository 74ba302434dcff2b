/*
 * Application object that boots shared app state and tracks the foreground activity for later
 * dialogs. onCreate initialises the device info, paths, server config cache and themes, then
 * registers itself for activity lifecycle callbacks. When MainActivity is created, it loads the
 * server config in the background, and the completion handler may show an update dialog and a
 * greeting, notify MainActivity, start ads and a web socket, and register for push messages. The
 * static activity field, set on each resume, is the target for those dialogs and for the
 * self-update download, which installs only an APK whose signatures match the installed app's.
 */
package com.bridalio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;

import com.example.lib.nanohttpserver.NanoHTTPDManager;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.lib.gcm.GcmUtils;
import com.bridalio.Interface.IAsyncTask;
import com.bridalio.controller.AdsManager;
import com.bridalio.controller.ThemeManager;
import com.bridalio.controller.WebSocketServer;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Device;
import com.bridalio.data.Global;
import com.bridalio.data.ServerConfig;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.CLog;
import com.bridalio.utils.ConnectionManager;
import com.bridalio.utils.Dialog;
import com.bridalio.utils.Tools;
import com.lsp.player.R;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

	/**
	 * Set in onCreate; getInstant returns null before that point.
	 */
	private static MainApplication instant;
	final String tag = MainApplication.class.getSimpleName();
	/**
	 * The most recently resumed activity. Nothing clears it on destroy, so users check isFinishing
	 * or isDestroyed before showing anything.
	 */
	private static Activity activity;

	/**
	 * Returns an error text only when Device.cpuType is -1, and null when the device is usable.
	 */
	public String getRuntimeError() {
		if (Device.cpuType == -1) {
			return "Unsupported Device";
		}
		return null;
	}

	private static VideoCastManager mCastMgr = null;
	private static String APPLICATION_ID = "CC1AD845";

	/**
	 * Returns null on the vendor held in Constants.DEVICE_AMAZON, so callers must null-check.
	 * Otherwise the manager is built once on the first call with a non-null context, and each
	 * later non-null context replaces the stored one. A first call with a null context returns
	 * null.
	 */
	public static VideoCastManager getCastManager(Context context) {
		if (Constants.DEVICE_AMAZON.equals(Device.deviceVendor))
			return null;
		if (mCastMgr == null && context != null) {
			mCastMgr = VideoCastManager.initialize(context, APPLICATION_ID, null, null);
			mCastMgr.enableFeatures(31);
			mCastMgr.setStopOnDisconnect(true);
			mCastMgr.setVolumeType(VideoCastManager.VolumeType.STREAM);
		}
		if (context != null)
			mCastMgr.setContext(context);
		return mCastMgr;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CLog.i(tag, "Oncreate");
		instant = this;
		// Registered here so that onActivityCreated sees MainActivity's creation and can start the
		// server config load.
		registerActivityLifecycleCallbacks(this);
		Device.init();
		Channel.clearChannels();
		Constants.setPath();
		Tools.getHashKey(this, "com.lsp.player");
		ServerConfig.loadConfigFromLocal(this);
		// A malformed theme config is only logged, and startup continues.
		try {
			ThemeManager.sharedInstant().loadThemeConfig(this, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i(tag, "ApplicationId=com.lsp.player");
	}

	public void exitApp(Activity activity) {
		// commit writes synchronously, so key "53" is saved before the process is killed a few
		// lines later.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("53", false).commit();
		AdsManager.destroyAds();
		AdsManager.destroyInterstitialAds();
		NanoHTTPDManager.stopServer();
		VideoCastManager castManager = getCastManager(this);
		if (castManager != null) {
			castManager.clearContext(this);
		}
		// Ends the process outright, so the preceding cleanup has to be done first.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private boolean isActivityShowing() {
		if (activity == null || activity.isFinishing()) {
			return false;
		}
		return true;
	}

	public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
		// Only MainActivity triggers the config load, and the one-time dialog 11 is shown until a
		// dismissal stores true under key "21".
		if (activity instanceof MainActivity) {
			loadConfigFromServerTask();
			if (!((boolean) Tools.getSharedPreferences(instant, "21", false))) {
				Dialog dialog = Dialog.showDialog(activity, 11, null);
				dialog.setActivity(activity);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Tools.setSharedPreferences(instant, "21", true);

					}
				});
			}

		}
	}

	public void onActivityStarted(Activity activity) {
	}

	public void onActivityPaused(Activity activity) {
	}

	public void onActivityStopped(Activity activity) {

	}

	public void onActivitySaveInstanceState(Activity activity, Bundle arg1) {

	}

	public void onActivityDestroyed(Activity activity) {

	}

	public void onActivityResumed(Activity activity) {
		// Tracks the resumed activity so the asynchronous callbacks below have a live target.
		CLog.i(tag, "onActivityResumed" + activity.toString());
		MainApplication.activity = activity;
	}

	/**
	 * Shows ServerConfig.message as a dialog at most once per distinct message. The last shown
	 * text is kept under key "19".
	 */
	private void showGreeting(Activity activity) {
		String tittle = null;
		String text = null;
		String mImgUrl = null;
		String btnText = null;
		String btnLink = null;
		String lastMessage = (String) Tools.getSharedPreferences(instant, "19", null);
		// Carriage returns are stripped before the comparison, so the same message with CRLF or LF
		// line endings counts as equal.
		ServerConfig.message = ServerConfig.message.replaceAll("\r", "");
		// When the message equals the stored one, nothing is shown and ServerConfig.message is
		// left set.
		if (!ServerConfig.message.equals(lastMessage)) {
			try {
				JSONObject json = new JSONObject(ServerConfig.message);
				if (json.has("title"))
					tittle = json.getString("title");
				if (json.has("text"))
					text = json.getString("text");
				if (json.has("TitleImageUrl"))
					mImgUrl = json.getString("TitleImageUrl");

				if (json.has("button")) {
					JSONObject jsonButton = json.getJSONObject("button");
					if (jsonButton.has("title"))
						btnText = jsonButton.getString("title");
					if (jsonButton.has("link"))
						btnLink = jsonButton.getString("link");
				}

				// The dialog needs a "text" field; title, button and image fields are optional and
				// passed as null when absent.
				if (text != null)
					Dialog.showDialog(new ContextThemeWrapper(activity, R.style.THEME_LIGHT), 6, new String[] { tittle, text, btnText, btnLink, mImgUrl })
							.setActivity(activity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Stored and cleared even if parsing failed or there was no text, so a bad message is
			// not retried.
			Tools.setSharedPreferences(instant, "19", ServerConfig.message);
			ServerConfig.message = null;
		}
	}

	/**
	 * Runs ServerConfig.loadConfigFromServer off the main thread. The listener then applies the
	 * result and starts everything that depends on it, in a fixed order.
	 */
	private void loadConfigFromServerTask() {
		AsyncTask task = new AsyncTask(this);
		task.setRunImmediately(true);
		task.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
			@Override
			public void onComplete(int requestCode, MainActivity activty, Object object) {
				// Only a JSONObject result updates ServerConfig, and parse errors are ignored. Any
				// other non-null result is logged as a failure, and the checks below then run on
				// the previous config.
				if (object instanceof JSONObject) {
					try {
						ServerConfig.fromJson((JSONObject) object);
					} catch (JSONException e) {

					}
				} else {
					if (object != null)
						CLog.e(tag, "LoadConfigServer failed: " + object.toString());
				}
				// The update check and the greeting each need a live activity. Both can fire, so
				// both dialogs may appear.
				if (Tools.isNewAppVersionAvailable(Global.VERSION_NAME, ServerConfig.version) && isActivityShowing()) {
					showUpdateDialog(MainApplication.activity);
				}
				if (ServerConfig.message != null && ServerConfig.message.length() != 0 && isActivityShowing()) {
					showGreeting(MainApplication.activity);
				}

				// Notifies MainActivity only when it is the activity currently tracked.
				if (MainApplication.activity instanceof MainActivity) {
					((MainActivity) MainApplication.activity).onLoadServerConfigComplete();
				}

				// Interstitial ads and the web socket need an activity context; the socket
				// connects only if it is not already connected.
				if (MainApplication.activity != null) {
					AdsManager.nextAdsInterstitial();
					AdsManager.initInterstitial(MainApplication.activity);
					if (!WebSocketServer.isConnected())
						WebSocketServer.connect(MainApplication.activity);
				}

				// Registers for push messages only when no id is stored yet, and any failure is
				// ignored.
				if (GcmUtils.getGcmIdFromShare(instant) == null) {
					try {
						GcmUtils.registerGcmId(instant);
					} catch (Exception ex) {

					}

				}

			}
		});
		task.start(null, new IAsyncTask.ITask() {
			@Override
			public Object executeTask(Object object) {
				return ServerConfig.loadConfigFromServer(instant);
			}
		});

	}

	/**
	 * recentChanges is rendered as HTML in a WebView, falling back to the update_version string
	 * resource when it is empty.
	 */
	public void showUpdateDialog(Activity activity) {

		String recentChanges = "";
		if (ServerConfig.recentChanges != null && ServerConfig.recentChanges.length() != 0) {
			recentChanges = ServerConfig.recentChanges;
		} else {
			recentChanges = getString(R.string.update_version);
		}

		ContextThemeWrapper themeWrapper = new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light);
		AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);

		builder.setTitle("New version found");
		WebView webView = new WebView(activity);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.loadDataWithBaseURL(null, recentChanges, "text/html", "UTF-8", null);

		builder.setView(webView);
		builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The dialog can outlive its activity, so the button does nothing once the tracked
				// activity is gone.
				if(MainApplication.activity == null || MainApplication.activity.isDestroyed()) return ;
				// A configured updateUrl triggers an in-app download; otherwise the market page
				// for Device.packageName is opened.
				if (ServerConfig.updateUrl != null && ServerConfig.updateUrl.length() != 0) {
					upgradeApp(ServerConfig.updateUrl);
				} else {
					Tools.openMarket(MainApplication.activity, Device.packageName);
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		AlertDialog alert = builder.create();

		alert.show();

	}

	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installs the secondary dex files before onCreate runs, so classes outside the main dex
		// can be loaded.
		MultiDex.install(this);
	}

	/**
	 * Downloads the update package and opens the installer.
	 */
	private void upgradeApp(String url) {
		// Uses the static tracked activity for the progress dialog and the installer launch, and
		// skips the download if that activity is finishing.
		if (activity == null || activity.isFinishing())
			return;
		final AsyncTask task = new AsyncTask(activity);
		task.setRunImmediately(true);
		task.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
			@Override
			public void onComplete(int requestCode, MainActivity activty, Object object) {
				// A null result, meaning a rejected or failed download, means no installer is
				// started.
				if (activity == null || activity.isDestroyed() || !(object instanceof String))
					return;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File((String) object)), "application/vnd.android.package-archive");
				activity.startActivityForResult(intent, 0);

			}
		});
		task.configProcessDialog(1, false, true, "Downloading...");
		task.start(url, new IAsyncTask.ITask() {
			@Override
			public Object executeTask(Object object) {
				// Saved to a fixed file name under Constants.PATH_FOLDER, and the task itself is
				// handed to downloadFile.
				String apkPath = Constants.PATH_FOLDER + "LiveMedia.APK";
				ConnectionManager.downloadFile((String) object, apkPath, task);
				// A file whose signatures differ from the installed app's is deleted and never
				// offered to the installer.
				if (!hasInstalledAppSignature(apkPath)) {
					new File(apkPath).delete();
					return null;
				}
				return apkPath;
			}
		});
	}

	/**
	 * Compares the archive's signing certificates with the running app's. A missing or empty
	 * archive signature list, or any exception, counts as no match.
	 */
	private boolean hasInstalledAppSignature(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0 || installed.signatures == null)
				return false;
			// Arrays.equals compares element by element, so both arrays need the same count and
			// order of signatures.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void onTerminate() {
		CLog.i(tag, "OnTerminal");
		super.onTerminate();
	}

	public Activity getCurrentActivity() {
		return activity;
	}

	public static MainApplication getInstant() {
		return instant;
	}
}
