/*
 * Keeps app-wide runtime settings and shared references in static fields. init picks the default
 * decoding mode from hardware checks, then loads the zoom, decoding, timeout, recording-format and
 * login preferences, and records the version name and code. It must run before these fields hold
 * the user's values. The static task fields give one slot per background operation, and
 * getNextZoomType computes the next zoom mode in a fixed cycle.
 */
package com.bridalio.data;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bridalio.Interface.ITitle;
import com.bridalio.activity.MainActivity;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.Tools;

public class Global {
    public static String VERSION_NAME = "";
    public static String VERSION_CODE = "";
    public static boolean bLockScreen = false;
    public static boolean g_encryptedRequest = true;
    public static int proVersionState = 0;
    public static MainActivity mainActivity;
    public static Command nextCommand;

    public static final String[] supportedVideoFomat = {".mp4", ".flv", ".3gp", ".mov" , ".ts", ".wmv", ".avi", ".mpg", ".vob"};

    /**
     * Set when the class loads, before Global.init changes DEFAULT_DECODING, so it holds
     * DECODING_FULL_HARDWARE until init runs.
     */
    public static int decodingType = Constants.DEFAULT_DECODING;

    public static int zoomType = Constants.ZOOM_FIT_TO_SCREEN;

    public static String recordingFormat = "mp4";
    public static int connectionTimeout = 120;
    public static boolean automaticallyLogin = true;

    public static ITitle.setOnclickTitleButton onTitleClick;

    /************************************************************
     * Task status
     ************************************************************/
    public static AsyncTask taskGetUserChannel;
    public static AsyncTask taskLogin;
    public static AsyncTask taskAddChannel;
    public static AsyncTask taskDeleteChannel;
    public static AsyncTask taskUpdateChannel;
    public static AsyncTask taskUpgradeByAmazon;
    public static AsyncTask taskUpgradeByPromoCode;
    public static AsyncTask taskGetProVersionKey;
    public static AsyncTask taskGetProVersionInfo;
    public static AsyncTask taskSearch;
    public static AsyncTask taskGetSubtitle;
    public static AsyncTask taskGetChannelsByPlaylist;

    /**
     * Only returns the next mode and does not change zoomType. Any value outside the first two
     * cases, FIT_TO_SCREEN included, maps to ZOOM_FULL_SCREEN.
     */
    public static int getNextZoomType() {
        switch (zoomType) {
            case Constants.ZOOM_FULL_SCREEN:
                return Constants.ZOOM_CROP;
            case Constants.ZOOM_CROP:
                return Constants.ZOOM_FIT_TO_SCREEN;
            default:
                return Constants.ZOOM_FULL_SCREEN;
        }
    }

    /**
     * Each preference read is cast to the type of its fallback argument, so a stored value must
     * have that same type or the cast throws ClassCastException.
     */
    public static void init(MainActivity act, ITitle.setOnclickTitleButton onTitleClick) {
        Global.onTitleClick = onTitleClick;

        // This has to run before decodingType is read, because the stored-preference lookup uses
        // DEFAULT_DECODING as its fallback.
        if (Tools.isHardwareDecodeAvailable()) {
            Constants.DEFAULT_DECODING = Constants.DECODING_FULL_HARDWARE;
        } else {
            if (Tools.isOpenGL20Available(act)) {
                Constants.DEFAULT_DECODING = Constants.DECODING_HARDWARE;
            } else {
                Constants.DEFAULT_DECODING = Constants.DECODING_SOFTWARE;
            }
        }

        zoomType = (Integer) Tools.getSharedPreferences(act, Constants.SHARE_ZOOM_TYPE, Constants.ZOOM_FIT_TO_SCREEN);

        decodingType = (Integer) Tools.getSharedPreferences(act, Constants.SHARE_DECODING_TYPE, Constants.DEFAULT_DECODING);

        // The value read from preferences is passed through Tools.checkDecodingType before it is
        // kept.
        decodingType = Tools.checkDecodingType(act, decodingType);
        connectionTimeout = (Integer) Tools.getSharedPreferences(act, Constants.SHARE_CONNECTION_TIMEOUT, connectionTimeout);
        recordingFormat = (String) Tools.getSharedPreferences(act, Constants.SHARE_RECORDING_FORMAT, recordingFormat);
        automaticallyLogin = (Boolean) Tools.getSharedPreferences(act, Constants.SHARE_AUTOMATICLLY_LOGIN, true);

        try {
            PackageInfo packageInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            // If the package lookup fails, VERSION_NAME keeps its empty-string default and init
            // carries on.
            VERSION_NAME = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        VERSION_CODE = "" + Tools.getVersionCode(act);
    }
}
