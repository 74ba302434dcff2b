/*
 * Caches screen and hardware facts in static fields shared across the app. init checks the CPU
 * info string, API level and camera count, and returns an error code. initScreenSize and
 * onConfigurationChanged refill density, size and orientation from the default display's metrics.
 * In portrait the cached height leaves out the status bar. getSmallWidthHeight and
 * getBigWidthHeight read these cached fields, so they reflect the last refresh. getWidth and
 * getHeight instead measure the display again for a requested orientation and do not update the
 * cache.
 */
package com.bridalio.data;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.bridalio.activity.BannerActivity;
import com.bridalio.activity.MainApplication;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.Log;
import com.bridalio.utils.Tools;
import com.bridalio.utils.Utils;
import com.lsp.player.R;

public class Device {
    /**
     * Stays -1 when init returns ERROR_NOT_SUPPORT_CPU, because that path returns before any CPU
     * type is assigned.
     */
    public static int cpuType = -1;
    public static int numberCamera;
    public static int deviceType;
    public static int width;
    /**
     * In portrait this holds the display height minus statusBarHeight, with the exception of
     * BannerActivity in initScreenSize.
     */
    public static int height;
    public static int orientation;
    public static float density;
    public static int dpi;
    public static int apiLevel;
    public static String packageName;
    public static boolean bDebug;
    public static int statusBarHeight;
    public static String deviceVendor;

    public static void dump() {
        Log.i("density = " + density);
        Log.i("dpi = " + dpi);
        Log.i("width = " + width);
        Log.i("height = " + height);
        Log.i("orientation = " + orientation);
        Log.i("package name = " + packageName);
        Log.i("device = " + deviceType);
        Log.i("apiLevel = " + apiLevel);
        Log.i("debug =" + bDebug);
    }

    /**
     * Returns the shorter side for portrait and the longer side otherwise, whatever the current
     * rotation. For example, metrics of 1920x1080 with ORIENTATION_PORT give 1080.
     */
    public static int getWidth(Activity activity , int orientation) {
        int width, height;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        if (orientation == Constants.ORIENTATION_PORT) {
            return width > height ? height : width;
        } else {
            return width > height ? width : height;
        }
    }

    /**
     * For portrait it takes the longer side minus the status bar, and for landscape the shorter
     * side with no subtraction. For example, 1920x1080 with a 72 px bar gives 1848 for portrait
     * and 1080 for landscape.
     */
    public static int getHeight(Activity activity , int orientation) {
        int width, height;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        int statusHeight = Tools.getStatusBarHeight(activity);
        if (orientation == Constants.ORIENTATION_PORT) {
            return width > height ? width - statusHeight : height - statusHeight;
        } else {
            return width > height ? height : width;
        }
    }

    /**
     * Also sets deviceType, which onConfigurationChanged does not touch, so this must run once
     * before that method is relied on.
     */
    public static void initScreenSize(Activity activity) {
        deviceType = DisplayUtils.isTablet(activity) ? Constants.DEVICE_TABLE : Constants.DEVICE_PHONE;

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        density = displayMetrics.density;
        dpi = displayMetrics.densityDpi;
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        if (width > height) {
            orientation = Constants.ORIENTATION_LAND;
        } else {
            orientation = Constants.ORIENTATION_PORT;
        }

        // A BannerActivity keeps the full display height, so statusBarHeight keeps its previous
        // value, which is 0 if nothing set it before.
        if (orientation == Constants.ORIENTATION_PORT && !(activity instanceof BannerActivity)) {
            statusBarHeight = Tools.getStatusBarHeight(activity);
            height -= statusBarHeight;
        }
    }

    /**
     * Returns early on an unsupported CPU, leaving deviceVendor, apiLevel, numberCamera and
     * packageName unset, so callers must check for ERROR_NONE.
     */
    public static int init() {
        String cpuInfo = Utils.getInfo();
        Log.i("cpu info: " + cpuInfo);
        // The checks run in order. An ARMv7 string without "neon" matches none of them and is
        // rejected, while any other string containing "neon" counts as ARMV7_NEON.
        if (cpuInfo.contains("neon") && cpuInfo.contains("armeabi-v7a")) {
            cpuType = Constants.CPU_ARMV7_NEON;
        } else if (cpuInfo.contains("abi: x86")) {
            cpuType = Constants.CPU_X86;
        } else if (cpuInfo.contains("neon")) {
            cpuType = Constants.CPU_ARMV7_NEON;
        } else {
            return Constants.ERROR_NOT_SUPPORT_CPU;
        }

        deviceVendor = MainApplication.getInstant().getString(R.string.device_vendor);

        packageName = "com.lsp.player";

        apiLevel = Build.VERSION.SDK_INT;
        // Camera.getNumberOfCameras exists only from API 9 (GINGERBREAD), so on older levels
        // numberCamera keeps its default of 0.
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
            numberCamera = Camera.getNumberOfCameras();
        }

        bDebug = false;
        Device.dump();
        return Constants.ERROR_NONE;
    }

    /**
     * Same refresh as initScreenSize, but it subtracts the status bar in portrait even for
     * BannerActivity and leaves deviceType unchanged.
     */
    public static void onConfigurationChanged(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        density = displayMetrics.density;
        dpi = displayMetrics.densityDpi;
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        if (width > height) {
            orientation = Constants.ORIENTATION_LAND;
        } else {
            orientation = Constants.ORIENTATION_PORT;
        }
        if (orientation == Constants.ORIENTATION_PORT) {
            statusBarHeight = Tools.getStatusBarHeight(activity);
            height -= statusBarHeight;
        }

        Device.dump();
    }

    /**
     * Both helpers depend on the cached orientation. For example, a portrait 1080x1848 cache gives
     * 1080 as the small side and 1848 as the big side.
     */
    public static int getSmallWidthHeight() {
        return (orientation == Constants.ORIENTATION_LAND) ? height : width;
    }
    public static int getBigWidthHeight() {
        return (orientation == Constants.ORIENTATION_LAND) ? width : height;
    }
}
