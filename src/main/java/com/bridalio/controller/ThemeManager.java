/*
 * Keeps the list of available UI themes and the image files each theme needs on local storage. A
 * single lazily built instance sets the local theme folder and a density bucket, and both the
 * download code and ThemeObject paths read them; every theme path is that local folder or the
 * server folder plus the theme name. The theme list first comes from a JSON array cached in shared
 * preferences. It is then refreshed from the server on a background task, which caches the raw
 * text again. downloadTheme fetches the missing images for one theme and reports percent progress
 * through the given task.
 */
package com.bridalio.controller;

import android.content.Context;

import com.bridalio.Interface.IAsyncTask;
import com.bridalio.data.Constants;
import com.bridalio.data.Device;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.ConnectionManager;
import com.bridalio.utils.Log;
import com.bridalio.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeManager {
    public static final  String SHARE_PREFERENCE_FILE = "SHARE_PREFERENCE_FILE"+ ThemeManager.class.getSimpleName();
    /**
     * Key for the selected theme name; the all-themes key below holds the raw JSON array text
     * received from the server.
     */
    public static final  String SHARE_PREFERENCE_CURRENT_THEME = "0";
    public static final  String SHARE_PREFERENCE_ALL_THEMES = "1";

    public static final String PATH_CONFIG = "http://edge.livemedia.example/livemedia/themes/config.json";
    public static final String PATH_SERVER_THEME = "http://edge.livemedia.example/livemedia/themes/";
    /**
     * Set only inside sharedInstant() and null until that first call, so ThemeObject paths and the
     * containment check depend on sharedInstant() having run first.
     */
    public static String PATH_LOCAL_THEME = null;
    public static final String DEFAULT_THEME = "Default";

    /**
     * Density folder name placed in server image URLs; chosen once, in sharedInstant().
     */
    public static String dpi;
    /**
     * Null until loadThemeConfig parses a cached or downloaded list; it is replaced as a whole
     * rather than edited, and may be reassigned from the background task.
     */
    public ArrayList<ThemeObject> themes;

    private static ThemeManager sharedInstant;
    /**
     * Builds the single instance on first use, and only on that first call sets the local folder
     * and the density bucket.
     */
    public static ThemeManager sharedInstant() {
        if (sharedInstant == null) {
            sharedInstant = new ThemeManager();
            PATH_LOCAL_THEME = Constants.PATH_FOLDER + "themes/";

            // Tablets always get the largest bucket; otherwise Device.dpi picks it, so 240 gives
            // hdpi, 300 gives xhdpi and 480 gives xxhdpi.
            if (Device.deviceType == Constants.DEVICE_TABLE) {
                dpi = "xxhdpi";
            } else if (Device.dpi <= 240){
                dpi = "hdpi";
            } else if (Device.dpi <= 320) {
                dpi = "xhdpi";
            } else {
                dpi = "xxhdpi";
            }
        }

        return sharedInstant;
    }

    public ThemeObject currentTheme(Context context) {
        // Reads the saved theme name; each call builds a fresh ThemeObject, which also creates the
        // theme's local folder if it is missing.
        String theme = (String) Tools.getSharedPreferences(context, SHARE_PREFERENCE_FILE, SHARE_PREFERENCE_CURRENT_THEME, null);
        if (theme == null) {//No theme assign yet
            theme = DEFAULT_THEME;
        }

        return new ThemeObject(theme);
    }
    /**
     * Returns false at the first image whose local path falls outside the theme folder or whose
     * download fails, and later images are not fetched; only the header background may fail
     * without stopping the loop.
     */
    public boolean downloadTheme(AsyncTask asyncTask, ThemeObject theme) throws JSONException {
        boolean check =true;

        File folder = new File(PATH_LOCAL_THEME);
        if (!folder.exists()) {
            folder.mkdirs();
        }


        //Download images
        ArrayList<String> images = new ArrayList<String>();
        // Copies the theme's list so that adding the header image below leaves theme.imageNames
        // unchanged, which exist() checks without the header.
        images.addAll(theme.imageNames);
        images.add(ThemeObject.kHeaderBg);
        // total also counts the header, so a theme with its 10 standard images gives 11.
        int current = 0, total = images.size();
        for (String imageName : images) {
            String pathServer = PATH_SERVER_THEME + theme.getName() + "/" + dpi + "/" + imageName;
            String pathLocal = PATH_LOCAL_THEME + theme.getName() + "/" + imageName;

            // A theme name whose path segments resolve outside the local theme folder stops the
            // whole download here.
            if (!isInsideThemeFolder(pathLocal)) {
                check =false;
                break;
            }

            File file = new File(pathLocal);
            // Files already on disk are kept as they are and only counted toward progress.
            if (!file.exists()) {
                if (!ConnectionManager.downloadFile(pathServer, pathLocal) && !imageName.equals(ThemeObject.kHeaderBg)) {
                    check =false;
                    break;
                }
            }

            // Integer percent: with total 11, the third image reports 100*3/11 = 27 and the last
            // reports 100.
            asyncTask.updateProgress(100 * (++current) / total);
        }



        return check;
    }

    /**
     * Canonical paths resolve .. segments and links, so the target must lie strictly below the
     * theme folder; the folder itself, or any path whose canonicalization throws, returns false.
     * String.valueOf stops a null folder from throwing here.
     */
    private static boolean isInsideThemeFolder(String path) {
        try {
            String base = new File(String.valueOf(PATH_LOCAL_THEME)).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Loads the cached list synchronously first, so themes can be used at once; if a server
     * refresh is requested, it finishes later on another task and replaces the list.
     */
    public void loadThemeConfig(Context context, boolean loadFromServer) throws JSONException {
        String theme = (String) Tools.getSharedPreferences(context, SHARE_PREFERENCE_FILE, SHARE_PREFERENCE_ALL_THEMES, null);
        try {
            if (theme != null) {
                themes = themesFromJsonArray(new JSONArray(theme));
            }
        } catch (JSONException e) {}
        if (!loadFromServer) return;

        AsyncTask asyncTask = new AsyncTask(context);
        asyncTask.setRunImmediately(true);
        asyncTask.start(null, new IAsyncTask.ITask() {
            @Override
            public Object executeTask(Object obj) {
                if (Tools.checkInternetConnection(context)) {
                    // Only a String result is treated as the config body; any other returned
                    // object is skipped and the cached list stays.
                    Object conf = ConnectionManager.connectToServer(PATH_CONFIG, 120, 120);
                    if (conf instanceof String) {
                        Log.i("Theme Config: " + conf);


                        try {
                            themes = themesFromJsonArray(new JSONArray((String) conf));
                            // Saved only after the text has parsed, so a malformed response never
                            // replaces the cached copy.
                            Tools.setSharedPreferences(context, SHARE_PREFERENCE_FILE, SHARE_PREFERENCE_ALL_THEMES, conf);

                            Log.i("Load " + (themes == null ? 0 : themes.size()) + " theme");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return null;
            }
        });
    }

    /**
     * Keeps, in array order, only entries that have a Name key; a null array gives an empty list,
     * and an element that is not an object throws JSONException. Building each ThemeObject also
     * creates its local folder.
     */
    public ArrayList<ThemeObject> themesFromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<ThemeObject> themes = new ArrayList<ThemeObject>();
        if (jsonArray != null) {
            int length = jsonArray.length();

            for (int i = 0; i < length; i++) {
                JSONObject json = jsonArray.getJSONObject(i);

                if (json.has("Name")) {
                    ThemeObject theme = new ThemeObject(json.getString("Name"));
                    if (theme != null) {
                        themes.add(theme);
                    }
                }
            }
        }
        return themes;
    }

    /**
     * Names the image files a theme needs and builds their local and server paths from the theme
     * name.
     */
    public static class ThemeObject {
        public static final String kIntroBg = "IntroBg.png";
        public static final String kPosterPortBg = "PosterPortBg.png";
        public static final String kPosterLandBg = "PosterLandBg.png";
        public static final String kControlBg = "ControlBg.png";
        public static final String kLeftMenuBg = "LeftMenuBg.png";
        public static final String kRightMenuBg = "RightMenuBg.png";
        public static final String kHeaderBg = "HeaderBg.png";

        public static final String kPlayNormal = "PlayNormal.png";
        public static final String kPlayActive = "PlayActive.png";
        public static final String kPauseNormal = "PauseNormal.png";
        public static final String kPauseActive = "PauseActive.png";

        private String name;
        public String pathImageFolder;
        public ArrayList<String> imageNames;

        /**
         * imageNames lists ten required images; downloadTheme handles the header background
         * separately.
         */
        public ThemeObject(String name) {
            this.setName(name);

            imageNames = new ArrayList<String>();
            imageNames.add(kIntroBg);
            imageNames.add(kPosterPortBg);
            imageNames.add(kPosterLandBg);
            imageNames.add(kControlBg);
            imageNames.add(kLeftMenuBg);
            imageNames.add(kRightMenuBg);
            imageNames.add(kPlayNormal);
            imageNames.add(kPlayActive);
            imageNames.add(kPauseNormal);
            imageNames.add(kPauseActive);
        }

        @Override
        public boolean equals(Object o) {
            // Equal when both names are non-null and match, or when o is this same object.
            return (o instanceof  ThemeObject && name != null && name.equals(((ThemeObject)o).name)) || super.equals(o);
        }

        public String getName() {
            return name;
        }

        /**
         * True only if every required image file is on disk; the header image is not checked, and
         * a null list counts as present.
         */
        public boolean exist() {
            if (imageNames != null) {
                for (String imgName : imageNames) {
                    if (!new File(PATH_LOCAL_THEME + name + "/" + imgName).exists()) {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * Recomputes the folder path and creates the folder when it is absent or a plain file sits
         * at that path, but only if the path stays inside the theme folder.
         */
        public void setName(String name) {
            this.name = name;
            pathImageFolder = PATH_LOCAL_THEME + name + "/";

            File folder = new File(pathImageFolder);
            if (isInsideThemeFolder(pathImageFolder) && (folder.isFile() || !folder.exists())) {
                folder.mkdirs();
            }
        }

        /**
         * Same file layout that downloadTheme writes to.
         */
        public String pathLocal(String imageName) {
            return PATH_LOCAL_THEME + name + "/" + imageName;
        }

        /**
         * Same URL layout that downloadTheme downloads from, using the density picked in
         * sharedInstant().
         */
        public String pathServer(String imageName) {
            return PATH_SERVER_THEME + name + "/" + dpi + "/" + imageName;
        }
    }
}
