/*
 * Static helpers that the app's screens call directly. They cover date strings moved between New
 * York time and device time, typed reads and writes to SharedPreferences, string and JSON checks,
 * screen brightness, package details, and intents for web pages, stores, email and share sheets.
 * No state is kept between calls. The preference helpers use Constants.SHARE_FILE unless a file
 * name is passed, and every writer uses commit(), which writes synchronously. Most failures are
 * printed or logged and turned into "", 0, -1, false or null instead of thrown; the version
 * getters are the exception.
 */
package com.bridalio.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;

import com.bridalio.data.Constants;
import com.bridalio.data.Device;
import com.bridalio.data.ServerConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Tools {

    /**
     * Reads the bytes as an unsigned BigInteger and zero-pads to two hex digits per byte, so
     * leading zero bytes survive: {0x00, 0x0f} becomes "000f" rather than "f".
     */
    public static String bin2hex(byte[] data) {

        return String.format("%0" + (data.length * 2) + "x",
                new BigInteger(1, data));
    }

    /**
     * Types used here are 0 for hardware, 1 for OpenGL and 2 for software. A request for 0 without
     * hardware support falls back to 1, or to 2 without OpenGL ES 2.0. A request for 1 without ES
     * 2.0 falls back to 0, or to 2. Any other value, 2 included, comes back unchanged. For
     * example, 0 on a device below Jelly Bean that has ES 2.0 gives 1.
     */
    public static int checkDecodingType(Context context, int streamDecodeType) {
        // neu hardware decode su dung hardware decoder neu co the, hoac su dung openGL neu opengl 2.0 co san
        // tren may, neu opengl 2.0 khong co su dung software decoding
        if (streamDecodeType == 0 && !isHardwareDecodeAvailable()) {
            if (isOpenGL20Available(context)) {
                streamDecodeType = 1;
            } else
                streamDecodeType = 2;
            // neu opengl 2.0 khong ho tro, su dung hardware decoding neu co the
        } else if (streamDecodeType == 1 && !isOpenGL20Available(context)) {
            if (isHardwareDecodeAvailable()) {
                streamDecodeType = 0;
            } else
                streamDecodeType = 2;
        }
        return streamDecodeType;
    }

    public static boolean checkEmail(String email) {
        if (email == null) return false;
        String emailPattern = ".+@.+\\.[a-z]+";
        return Pattern.compile(emailPattern).matcher(email).matches();
    }

    /**
     * True only when there is an active network that is both available and connected; a missing
     * service or no active network gives false.
     */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isAvailable()
                && cm.getActiveNetworkInfo().isConnected())
            return true;
        else return false;
    }

    /**
     * Removes every key from the default file; commit() finishes the write before returning.
     */
    public static void clearSharedPreferences(Context context) {
        //ham nay de xoa toan bo noi dung sharedpreferences mac dinh
        SharedPreferences prefs = context.getSharedPreferences(Constants.SHARE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEdit = prefs.edit();
        spEdit.clear();
        spEdit.commit();
    }

    /**
     * Same as above, but for the preference file named by the caller.
     */
    public static void clearSharedPreferences(Context context, String sharedPerferName) {
        //ham nay de xoa toan bo noi dung cua 1 sharepreferName cu the
        SharedPreferences prefs = context.getSharedPreferences(sharedPerferName, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEdit = prefs.edit();
        spEdit.clear();
        spEdit.commit();
    }

    /**
     * The name is looked up in this app's package; getIdentifier gives 0 when nothing matches, so
     * check for 0 before using the result.
     */
    public static int convertToResID(Context context, String id, String type) {
        //Ham nay chuyen doi tu id cua 1 resouce hoac 1 item trong file xml thanh 1 ID dang int
        return context.getResources().getIdentifier(id, type, context.getPackageName());
    }

    /**
     * Reads a server time as New York time in "yyyy-MM-dd HH:mm:ss" and renders it as device-local
     * text. Today, yesterday and the day before become "Today, HH:mm", "Yesterday, HH:mm" and "2
     * days ago, HH:mm". Other days in this year give "MMM dd, HH:mm", and other years give "MMM dd
     * yyyy, HH:mm". Input that can't be parsed gives "".
     */
    public static String formatTimezone(String dateString) {
        TimeZone deviceTimeZone = TimeZone.getDefault();

        String timeZone_EDT = "America/New_York";

        Date dateResult = null;

        TimeZone Tz_EDT = TimeZone.getTimeZone(timeZone_EDT);
        SimpleDateFormat simpleDateFormatEDT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatEDT.setTimeZone(Tz_EDT);

        try {
            dateResult = simpleDateFormatEDT.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String sResult = "";

        if (dateResult == null) sResult = "";
        else {
            // DateFormat.format uses the device zone, which is the same zone as
            // Calendar.getInstance below, so year, month and day are compared in local time.
            String sMonth = (String) DateFormat.format("MMM", dateResult);
            String sMonthNumber = (String) DateFormat.format("MM", dateResult);
            String sYear = (String) DateFormat.format("yyyy", dateResult);
            int sDay = Integer.valueOf((String) DateFormat.format("dd", dateResult));

            SimpleDateFormat resultFormat;

            String sLeadString = "";

            Calendar c = Calendar.getInstance();

            if (sYear.equals(String.valueOf(c.get(Calendar.YEAR)))) {

                String sFormat = "MMM dd, HH:mm";
                // "MM" runs from 1 to 12 but Calendar.MONTH starts at 0, hence the + 1.
                if (Integer.valueOf(sMonthNumber) == (c.get(Calendar.MONTH) + 1)) {
                    // Relative labels only apply inside the current month, and only by
                    // day-of-month arithmetic: the 9th counts as "Yesterday" when today is the
                    // 10th.
                    if (sDay == c.get(Calendar.DAY_OF_MONTH)) {
                        sLeadString = "Today, ";
                        sFormat = "HH:mm";
                    } else if (sDay == (c.get(Calendar.DAY_OF_MONTH) - 1)) {
                        sLeadString = "Yesterday, ";
                        sFormat = "HH:mm";
                    } else if (sDay == (c.get(Calendar.DAY_OF_MONTH) - 2)) {
                        sLeadString = "2 days ago, ";
                        sFormat = "HH:mm";
                    }
                }

                resultFormat = new SimpleDateFormat(sFormat);
            } else {
                resultFormat = new SimpleDateFormat("MMM dd yyyy, HH:mm");
            }

            // Formatting in the device zone turns the New York instant into local clock time.
            resultFormat.setTimeZone(deviceTimeZone);
            sResult = sLeadString + resultFormat.format(dateResult);
        }
        return sResult;
    }

    /**
     * Reverse of formatTimezone. It reads a device-local time and writes it as New York time in
     * "yyyy-MM-dd HH:mm:ss". Input with "/" is read day-first, as "dd/MM/yyyy HH:mm:ss". It returns
     * "" when parsing fails.
     */
    public static String formatTimezoneBack(String dateString) {
        TimeZone deviceTimeZone = TimeZone.getDefault();

        String timeZone_EDT = "America/New_York";

        Date dateResult = null;

        TimeZone Tz_EDT = TimeZone.getTimeZone(timeZone_EDT);
        SimpleDateFormat simpleDateFormatDevice;

        // Any "/" switches to the day-first pattern; everything else must be dash-separated, year
        // first.
        if (dateString.contains("/")) simpleDateFormatDevice = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        else
            simpleDateFormatDevice = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The input is taken as device-local time, the opposite of formatTimezone's parsing.
        simpleDateFormatDevice.setTimeZone(deviceTimeZone);

        try {
            dateResult = simpleDateFormatDevice.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Log.d("dateString: " + dateString + ", value:" + dateResult);

        SimpleDateFormat resultFormat;

        resultFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Writing in the New York zone gives the server-side clock time for the same instant.
        resultFormat.setTimeZone(Tz_EDT);
        return dateResult == null ? "" : resultFormat.format(dateResult);
    }

    /**
     * Reads this window's own brightness override, a fraction from 0 to 1, scaled to 0-100, so 0.5
     * gives 50. When the window sets no override, the field is negative (BRIGHTNESS_OVERRIDE_NONE)
     * and the result is -100.
     */
    public static int getBrightness(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        float curBrightnessValue = layoutParams.screenBrightness;

        return (int) (100 * curBrightnessValue);// 0--> 100
    }

    /**
     * Reads the system-wide setting on its 0-255 scale and scales it to 0-100 with truncation, so
     * 128 gives 50. It returns -1 when the setting isn't found.
     */
    public static int getCurrentBrighness(Context context) {
        int currentBrightness = -1;
        try {
            currentBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

            currentBrightness = (int) (((float) currentBrightness / 255) * 100f);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return currentBrightness;
    }

    public static int getCurrentHour() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public static float getDimension(Context context, int id) {
        //Ham nay de lay ra gia tri kich thuoc (pixel) cua 1 resource@dimen
        return context.getResources().getDimension(id);
    }

    /**
     * Turns off redirect following and reads the Location header, so the address the avatar
     * redirects to is returned without fetching the image. setFollowRedirects is process-wide and
     * stays off for later HttpURLConnections. Reading the header makes a network request on the
     * calling thread. The result is null on failure or when no redirect is sent.
     */
    public static String getDirectUrlFacebookUserAvatar(String facebookUrl) {
        URL url;
        String sResult = null;
        try {
            url = new URL(facebookUrl);
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            sResult = con.getHeaderField("Location");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sResult;
    }

    /**
     * Builds the Graph picture address for a user id; getDirectUrlFacebookUserAvatar can resolve
     * it to the image's final location.
     */
    public static String getFacebookAvatarUrl(String sUid) {
        return "http://graph.facebook.com/" + sUid + "/picture?type=large";
    }

    /**
     * For each signing certificate of the named package, logs the Base64 SHA-1 digest at info
     * level ("SHA" is SHA-1 in Java's security providers). Nothing is returned, and errors are
     * only printed.
     */
    public static void getHashKey(Context context, String pkgName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                android.util.Log.i("info", "Key hash = " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives 0 when the object or key is null, the key is absent, or the value isn't all digits or is
     * beyond the int range. So "12" gives 12, and "-5", "1.5" or "1700000000000" give 0.
     */
    public static int getIntFromJson(JSONObject jsonObject, String keyElement) {
        int nResult = 0;
        if (jsonObject == null || keyElement == null || !jsonObject.has(keyElement)) return nResult;

        try {
            String sResult = jsonObject.getString(keyElement);
            if (isNumeric(sResult)) nResult = Integer.valueOf(sResult);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return nResult;

    }

    /**
     * Reads a string from the application's manifest meta-data. metaData is null when no entries
     * are declared, and the NullPointerException catch turns that into null. Bundle.getString also
     * returns null when the key holds a non-string value.
     */
    public static String getMetaData(Activity activity, String key) {
        try {
            ApplicationInfo ai = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.i("Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return null;
    }

    /**
     * Calendar.MONTH is zero-based: January is 0.
     */
    public static int getMonth() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.MONTH);
    }

    /**
     * Uses the same pattern as the server strings, but in device-local time without conversion to
     * New York; pass the result through formatTimezoneBack if the server needs its own zone.
     */
    public static String getNow() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * The SIM or carrier may not supply a number, so the result can be null or empty.
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getLine1Number();
    }

    /**
     * Both ends are inclusive: with min 3 and max 5, nextInt(3) yields 0 to 2, and the result is 3
     * to 5. When max is less than min, the bound is not positive and nextInt throws
     * IllegalArgumentException.
     */
    public static int getRadom(int min, int max) {
        Random r = new Random();
        return r.nextInt(max - min + 1) + min;
    }

    /**
     * The runtime type of defVal picks which typed getter runs, and a null default reads as a
     * String. Long, Double and other types match no branch and give null. The stored value's type
     * must match the default's type, or SharedPreferences throws ClassCastException.
     */
    public static Object getSharedPreferences(Context context, String key, Object defVal) {
        Object object = null;
        SharedPreferences sp = context.getSharedPreferences(Constants.SHARE_FILE, Context.MODE_PRIVATE);
        if (defVal == null)
            object = sp.getString(key, null);
        else if (defVal instanceof String)
            object = sp.getString(key, (String) defVal);
        else if (defVal instanceof Integer)
            object = sp.getInt(key, (Integer) defVal);
        else if (defVal instanceof Float)
            object = sp.getFloat(key, (Float) defVal);
        else if (defVal instanceof Boolean)
            object = sp.getBoolean(key, (Boolean) defVal);
        return object;
    }

    /**
     * Same dispatch as above, reading from the named preference file.
     */
    public static Object getSharedPreferences(Context context, String sharedPreferName, String key, Object defVal) {
        Object object = null;
        SharedPreferences sp = context.getSharedPreferences(sharedPreferName, Context.MODE_PRIVATE);
        if (defVal == null)
            object = sp.getString(key, null);
        else if (defVal instanceof String)
            object = sp.getString(key, (String) defVal);
        else if (defVal instanceof Integer)
            object = sp.getInt(key, (Integer) defVal);
        else if (defVal instanceof Float)
            object = sp.getFloat(key, (Float) defVal);
        else if (defVal instanceof Boolean)
            object = sp.getBoolean(key, (Boolean) defVal);
        return object;
    }

    /**
     * Asks the framework for its own android:dimen/status_bar_height; 0 means the resource wasn't
     * found.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns null for any context, so callers must handle a missing email.
     */
    public static String getUserEmail(Context context) {
        return null;
    }

    /**
     * Looks up this app's own package; a lookup failure is rethrown unchecked instead of being
     * turned into a default.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionCode;
        } catch (NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionName;
        } catch (NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Week numbering follows the default locale's first day of the week and minimal days in the
     * first week.
     */
    public static int getWeekOfYear() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Also returns true for a directory at that path.
     */
    public static boolean hasFile(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Reads the debuggable flag the installed app carries from its manifest; a lookup failure
     * leaves false.
     */
    public static boolean isDebugger(Context context) {
        boolean retVal = false;
        PackageManager manager = context.getPackageManager();

        try {
            PackageInfo info;
            info = manager.getPackageInfo(context.getPackageName(), 0);

            final int flags = info.applicationInfo.flags;
            if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                retVal = true;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Jelly Bean is API level 16, so devices reporting 16 or higher in Device.apiLevel count as
     * supporting hardware decoding.
     */
    public static boolean isHardwareDecodeAvailable() {
        //Return True neu Hardwaredecode kha dung trong thiet bi
        return Device.apiLevel >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Versions are compared as floats, so only "major.minor"-style strings work. "1.10" parses as
     * 1.1 and is lower than "1.9", so moving from 1.9 to 1.10 reports no update. A string such as
     * "1.2.3" fails to parse and gives false.
     */
    public static boolean isNewAppVersionAvailable(String currentVersion, String newVersion) {
        if (currentVersion == null || newVersion == null) return false;

        boolean bResult = false;
        float currentVersionNumber, newVersionNumber;
        try {
            currentVersionNumber = Float.parseFloat(currentVersion);
            newVersionNumber = Float.parseFloat(newVersion);
            if (newVersionNumber > currentVersionNumber) bResult = true;
        } catch (NumberFormatException e) {
            bResult = false;
        }
        return bResult;
    }

    /**
     * Only digits are allowed, so signs, decimal points and spaces all fail. Character.isDigit
     * also accepts decimal digits from non-Latin scripts.
     */
    public static boolean isNumeric(String sCode) {
        if (sCode == null || sCode.length() == 0) return false;
        char tmpC[] = sCode.toCharArray();
        for (char c : tmpC) {
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

    public static boolean isOpenGL20Available(Context context) {
        //Return True neu OpenGL 2.0 kha dung trong thiet bi
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower,
        // so 0x20000 is ES 2.0 and any later version also passes.
        final boolean supportsEs2 =
                configurationInfo.reqGlEsVersion >= 0x20000;
        if (supportsEs2) {
            return true;
        }
        return false;
    }

    /**
     * getPackageInfo throws when the Facebook app isn't installed, and that switches to the web
     * address. A failure to start either intent is ignored.
     */
    public static void openFacebookPage(Activity activity, String pageId) {
        Intent i;
        try {
            //1st : check if facebook is installed
            activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);

            //Open App
            String url = "fb://page/" + pageId;
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } catch (Exception e) {
            String url = "http://www.facebook.com/" + pageId;
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {

        }

    }

    /**
     * Opens ServerConfig.marketUrl; nothing happens when it is null or no app can handle it.
     */
    public static void openMarket(Activity activity, String packageName) {
        if (ServerConfig.marketUrl != null) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ServerConfig.marketUrl));
            try {
                activity.startActivity(i);
            } catch (ActivityNotFoundException e) {

            }
        }
    }

    public static void openMarketMDCProduct(Activity activity) {
        String MARKET_URL = null;
        // The store is chosen by an exact lowercase match on Device.deviceVendor.
        if (Device.deviceVendor.equals("google")) {
            MARKET_URL = "https://play.google.com/store/apps/developer?id=Example+Developer";
        } else if (Device.deviceVendor.equals("amazon")) {
            MARKET_URL = "http://www.amazon.com/s/ref=bl_sr_mobile-apps?_encoding=UTF8&field-brandtextbin=EXAMPLEBRAND&node=2350149011"; //link store amazon
        } else if (Device.deviceVendor.equals("samsung")) {
            MARKET_URL = "samsungapps://MainPage/";
        } else if (Device.deviceVendor.equals("mdc")) {
            MARKET_URL = "http://store.example";
        }

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL));
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {

        }

    }

    /**
     * A null address is ignored, and any failure to start the viewer is swallowed.
     */
    public static void openWeb(Activity activity, String url) {
        if (url == null) return;

        Log.i("open Web = " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the whole asset as text in the platform default charset. Lines are joined without
     * separators, so multi-line JSON comes back on one line. A missing asset gives "", or only the
     * text read before the error.
     */
    public static String readAssetsFile(Context context, String fileName) {

        StringBuilder buf = new StringBuilder();
        InputStream json = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader in = null;
        String str;
        try {
            json = context.getAssets().open(fileName);
            inputStreamReader = new InputStreamReader(json);
            in = new BufferedReader(inputStreamReader);
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            try {
                if (inputStreamReader != null)
                    inputStreamReader.close();
                if (json != null)
                    json.close();
                if (in != null)
                    in.close();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return buf.toString();

    }

    /**
     * Subdirectories, their contents and the directory itself are kept; a path that isn't a
     * directory does nothing.
     */
    public static void removeFolder(File file) {

        // only deletes the files directly inside the folder
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (child.isFile()) {
                    child.delete();
                }
            }
        }
    }

    /**
     * Deletes one key from the default file and commits synchronously; an absent key leaves the
     * file unchanged.
     */
    public static void removeSharedPreferences(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(Constants.SHARE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Same as above, for the named preference file.
     */
    public static void removeSharedPreferences(Context context, String spName, String key) {
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Writes a PNG, which is lossless, so the quality value of 100 has no effect. An existing file
     * at the path is overwritten, and a null bitmap writes nothing.
     */
    public static void saveImage(Bitmap bitmap, String filePath) {

        if (bitmap == null)
            return;

        File f = new File(filePath);

        try {
            OutputStream fOut = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts recipients, subject and body in the standard extras and lets the user pick an app from
     * the chooser; a missing handler is ignored.
     */
    public static void sendEmail(String[] recipients, String title, String content, Activity activity) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        /* Fill it with Data */
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);

        /* Send it off to the Activity-Chooser */
        try {
            activity.startActivity(Intent.createChooser(emailIntent, "Send ..."));
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Takes the same 0-100 scale that getBrightness returns, so 50 becomes 0.5. It changes only
     * this window, not the system setting that getCurrentBrighness reads.
     */
    public static void setBrightness(Activity activity, int value) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        layoutParams.screenBrightness = (float) value / 100;// 0 --> 100
        window.setAttributes(layoutParams);
    }

    /**
     * A null value returns without writing, so use removeSharedPreferences to delete a key. Types
     * other than the four handled write nothing, though commit() still runs.
     */
    public static void setSharedPreferences(Context context, String key, Object obj) {
        if (obj == null) return;

        SharedPreferences sp = context.getSharedPreferences(Constants.SHARE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (obj instanceof String)
            editor.putString(key, (String) obj);
        else if (obj instanceof Integer)
            editor.putInt(key, (Integer) obj);
        else if (obj instanceof Float)
            editor.putFloat(key, (Float) obj);
        else if (obj instanceof Boolean)
            editor.putBoolean(key, (Boolean) obj);

        editor.commit();
    }

    /**
     * Same type dispatch as above, writing to the named preference file.
     */
    public static void setSharedPreferences(Context context, String sharedReferenceName, String key, Object obj) {
        if (obj == null) return;

        SharedPreferences sp = context.getSharedPreferences(sharedReferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (obj instanceof String)
            editor.putString(key, (String) obj);
        else if (obj instanceof Integer)
            editor.putInt(key, (Integer) obj);
        else if (obj instanceof Float)
            editor.putFloat(key, (Float) obj);
        else if (obj instanceof Boolean)
            editor.putBoolean(key, (Boolean) obj);

        editor.commit();
    }

    /**
     * Offers a fixed JPEG file on external storage through a share chooser.
     */
    public static void share(Activity activity) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("/mnt/sdcard/bluetooth/abc.jpg")));
        share.setType("image/jpeg");
        activity.startActivity(Intent.createChooser(share, "Share to..."));
    }

    /**
     * sTitle titles the chooser, while the subject and text travel as standard extras to the app
     * the user picks.
     */
    public static void shareText(Activity activity, String sTitle, String sSubject, String sText) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, sText);
        activity.startActivity(Intent.createChooser(sharingIntent, sTitle));

    }

}
