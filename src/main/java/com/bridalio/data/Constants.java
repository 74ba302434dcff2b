/*
 * Central store of static values shared by the app: web endpoints, storage paths, colours, font
 * file names, shared-preference file names and keys, streaming defaults with their allowed
 * choices, and integer codes for states, errors, devices, CPUs, decoding and commands. Most fields
 * are final, but the paths, endpoints and DEFAULT_DECODING are plain statics that other code can
 * reassign at runtime. setPath roots the working folders under external storage and creates them.
 * It needs to run before any code reads PATH_SDCARD, PATH_THUMB or the absolute PATH_FOLDER.
 */
package com.bridalio.data;

import android.os.Environment;

import com.example.lib.nanohttpserver.NanoHTTPDManager;
import com.bridalio.utils.Log;

import java.io.File;
import java.io.IOException;

public class Constants {

    /**
     * Starts as a relative path. setPath replaces it with the same folder under the external
     * storage root, and PATH_THUMB and the .nomedia marker are built from that result.
     */
    public static String PATH_FOLDER = "/data/com.synerex.livemedia/";
    public static String PATH_AVATAR_FOLDER;
    /**
     * Stays null until setPath sets it to PATH_FOLDER plus "thumb/".
     */
    public static String PATH_THUMB;
    /**
     * Stays null until setPath fills it from Environment.getExternalStorageDirectory().
     */
    public static String PATH_SDCARD;
    /**
     * These endpoints are not final, so any code may reassign them at runtime, and readers see
     * whatever was assigned last.
     */
    public static String PATH_CONFIG_SERVER = "http://mediahost.example/viettv/get_livemedia_config.php";
    /**
     * setPath replaces this relative default with PATH_SDCARD + "/Recordings/", so after setPath
     * the folder name differs from the initial value.
     */
    public static String pathRecordingFolder = "/Recording/";

    public static String PATH_FORUM = "http://store.mediahost.example/forums/";
    public static String PATH_HELP = "http://edge.mediahost.example/livemedia/help/help.html";
    public static String PATH_TERM_AND_CONDITION = "http://edge.mediahost.example/livemedia/help/terms.php";
    public static String PATH_RESET_PASSWORD = "http://edge.mediahost.example/livemedia/user/reset_password.html";
    public static String PATH_MDC_STORE = "http://store.mediahost.example";
    public static String PATH_MANAGE_STREAM = "http://edge.mediahost.example/livemedia/web/";

    public static final String APPLICATION_ID = "Live Media Player";

    /**
     * URL prefix for files packaged in the app's assets, meant to be joined with a file name such
     * as PATH_ASSET + "name.html".
     */
    public static final String PATH_ASSET = "file:///android_asset/";

    /**
     * Packed ARGB ints where the top byte is alpha: 0xFF is fully opaque, while the 0xAA values
     * below are partly translucent.
     */
    public static final int COLOR_BACKGROUND = 0xFF292930;
    public static final int COLOR_317dd4 = 0xFF317dd4;
    public static final int COLOR_257897 = 0xFF257897;

    public static final int COLOR_84d6f4 = 0xFF84d6f4;
    public static final int COLOR_d3d3d3 = 0xAAd3d3d3;
    public static final int COLOR_TITLE_CODE = 0xAAFFFFFF;
    public static final int COLOR_TITLE_NAME = 0xFFFFFFFF;
    public static final int COLOR_COPYRIGHT = 0xFF4890BE;

    /**
     * Only file names are stored here; the caller that loads each font decides which folder it
     * comes from.
     */
    public static final String FONT_ROBOTO_BOLD = "roboto_bold.ttf";
    public static final String FONT_ROBOTO_REGULAR = "roboto_regular.ttf";
    public static final String FONT_ARIAL_BOLD = "arial_bold.ttf";
    public static final String FONT_ARIAL = "arial.ttf";
    public static final String FONT_board_directors = "board_directors.otf";
    public static final String FONT_DIGITAL = "digital.ttf";
    public static final String FONT_LITHOSPRO = "LithosPro-Bold.otf";

    public static final String TAG_FRAGMENT_DLNA = "fragment_1";


    /************************************************************
     * SHARE PREFERENCES
     ************************************************************/
    public static final String SHARE_FILE = "share_reference_file";
    /**
     * Names of separate preference files, as opposed to the key strings below, which identify
     * single entries inside a file.
     */
    public static final String SHARE_FILE_SERVER_CONFIG = "share_reference_server_config";
    public static final String SHARE_FILE_DURATION = "share_reference_duration";
    public static final String SHARE_FILE_TIME_UPDATE_PREVIEW = "share_reference_time_update_preview";
    public static final String SHARE_FILE_URL_NOT_HWPLUS = "share_reference_url_not_hwplus";
    /**
     * Preference keys are short numeric strings that are not declared in numeric order. Together
     * they use 1 to 8 and 15 to 57, so a new key needs a number that is still free in the file
     * where it is stored.
     */
    public static final String SHARE_IS_GET_VIDEO_INFO_SDCARD = "54";
    public static final String SHARE_IS_GET_RECORDING_INFO = "55";
    public static final String SHARE_PASSTHROUGH = "56";

    public static final String SHARE_EMAIL = "1";
    public static final String SHARE_PASS = "2";
    public static final String SHARE_ACCOUNT_TYPE = "3";
    public static final String SHARE_LOCAL_FAV_CHANNEL = "4";
    public static final String SHARE_LIVE_FAV_CHANNEL = "5";
    public static final String SHARE_SEARCH_HISTORY = "6";
    public static final String SHARE_FAV_LOCACL_CHANNEL = "7";
    public static final String SHARE_LOCAL_PLAYLIST_PATH = "8";

    //info
    public static final String SHARE_DECODING_TYPE = "15";
    public static final String SHARE_ZOOM_TYPE = "16";
    public static final String SHARE_RECORDING_FORMAT = "17";
    public static final String SHARE_CONNECTION_TIMEOUT = "18";
    public static final String SHARE_MSG_FORM_SERVER = "19";
    public static final String SHARE_AUTOMATICLLY_LOGIN = "20";
    public static final String SHARE_OPEN_GREETING = "21";
    //subtitle
    public static final String SHARE_SUBTITLE = "22";
    public static final String SHARE_SUBTITLE_COLOR = "23";
    public static final String SHARE_SUBTITLE_FONT_SIZE = "24";
    public static final String SHARE_CURRENT_CHANNEL_SUBTITLE = "26";
    /**
     * Key "25" is declared after "26". Only the string value matters, not where it is declared.
     */
    public static final String SHARE_SUBTITLE_DELAY = "25";

    public static final String SHARE_GCM_ID = "39";
    public static final String SHARE_VERSION_CODE = "40";
    public static final String SHARE_ALARM_CLOCK = "41";
    public static final String SHARE_SCHEDULE_CHANNEL = "42";
    public static final String SHARE_SLEEP_TIMER = "43";
    public static final String SHARE_STARTUP_LOGIN = "44";
    public static final String SHARE_CUSTOM_URL = "45";
    public static final String SHARE_CURRENT_VOLUME = "46";
    public static final String SHARE_REMOTE_CONFIG = "47";

    public static final String SHARE_CURRENT_CHANNEL = "48";
    public static final String SHARE_SHOWCASE_RIGHTMENU = "49";
    public static final String SHARE_SHOWCASE_LEFTMENU = "50";
    public static final String SHARE_SHOWCASE_HOME = "51";
    public static final String SHARE_SHOWCASE_CHROMECAST = "52";
    public static final String SHARE_FIRST_START = "53";

    public static final String SHARE_STREAMING_CAMERA = "31";
    public static final String SHARE_STREAMING_VIDEO_BIT_RATE = "32";
    public static final String SHARE_STREAMING_VIDEO_FRAME_RATE = "33";
    public static final String SHARE_STREAMING_VIDEO_SIZE = "34";
    public static final String SHARE_STREAMING_AUDIO_BITRATE = "35";
    public static final String SHARE_STREAMING_AUDIO_SAMPLE_RATE = "36";
    public static final String SHARE_STREAMING_AUDIO_CHANNEL = "37";
    public static final String SHARE_STREAMING_CHANNEL = "38";

    public static final String SHARE_PRO_VERSION_ORDER = "30";
    public static final String SHARE_PRO_VERSION_KEY = "27";
    public static final String SHARE_FAEBOOK_ID = "28";
    public static final String SHARE_RECENT_CHANNEL = "57";
    public static final String SHARE_PUBLIC_KEY = "29";
    /**
     * Possible values of Global.proVersionState, which starts at 0 (VERSION_FREE).
     */
    public static final int VERSION_FREE = 0;
    public static final int VERSION_PRO = 1;

    /**
     * Each default is one of the entries in the matching *_SUPPORT array below, for example 256 in
     * the video bitrate list and 25 in the frame-rate list. The channel default 0 is the index of
     * "Mono" and equals AUDIO_MONO.
     */
    public static final int STREAMING_AUDIO_BITRATE_DEFAULT = 64;
    public static final int STREAMING_AUDIO_SAMPLERATE_DEFAULT = 44100;
    public static final int STREAMING_AUDIO_CHANNEL_DEFAULT = 0;
    public static final int STREAMING_VIDEO_BITRATE_DEFAULT = 256;
    public static final int STREAMING_VIDEO_FRAMERATE_DEFAULT = 25;

    public static final int[] STREAMING_VIDEO_BITRATE_SUPPORT = {128, 256, 512, 1024, 2048};
    /**
     * Covers every whole frame rate from 15 to 30 inclusive, 16 entries in all.
     */
    public static final int[] STREAMING_VIDEO_FRAMERATE_SUPPORT = {15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
    public static final String[] STREAMING_AUDIO_CHANNEL_SUPPORT = {"Mono"};
    public static final int[] STREAMING_AUDIO_BITRATE_SUPPORT = {32, 64, 128};
    public static final int[] STREAMING_AUDIO_SAMPLE_RATE_SUPPORT = {11025, 22050, 44100};

    public static final int CAMERA_BACK = 0;
    public static final int CAMERA_FRONT = 1;

    /**
     * Global.getNextZoomType steps through these in order 0 to 1 to 2 and back to 0.
     */
    public static final int ZOOM_FULL_SCREEN = 0;
    public static final int ZOOM_CROP = 1;
    public static final int ZOOM_FIT_TO_SCREEN = 2;

    /**
     * Device sets LAND when the display width is greater than its height, and PORT otherwise,
     * including when they are equal.
     */
    public static final int ORIENTATION_PORT = 0;
    public static final int ORIENTATION_LAND = 1;

    public static final int PREVIEWENGINE_IDLE = 0;
    public static final int PREVIEWENGINE_START_REFRESH = 1;
    public static final int PREVIEWENGINE_STOPPING_REFRESH = 2;

    /**
     * Each state group starts at 0 for idle. The values overlap across groups, so a state int has
     * meaning only together with the group it came from.
     */
    public static final int ENGINE_IDLE = 0;
    public static final int ENGINE_CONNECTING = 1;
    public static final int ENGINE_PLAYING = 2;
    public static final int ENGINE_STOPPING = 3;
    public static final int ENGINE_HLS_READY = 4;
    public static final int ENGINE_TS_READY = 5;

    public static final int STREAMING_IDLE = 0;
    public static final int STREAMING_CONNECTING = 1;
    public static final int STREAMING_PUBLISHING = 2;
    public static final int STREAMING_STOPPING = 3;

    /**
     * ERROR_NONE (0) means success. Device.init returns either ERROR_NONE or
     * ERROR_NOT_SUPPORT_CPU.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_CONNECTIONTIMEOUT = 1;
    public static final int ERROR_EOF = 2;
    public static final int ERROR_STREAM = 3;
    public static final int ERROR_AUDIOCODEC = 4;
    public static final int ERROR_VIDEOCODEC = 5;
    public static final int ERROR_NETWORK = 6;

    public static final int ERROR_WIFIREQUIRED = 7;
    public static final int ERROR_HARDWARE = 8;
    public static final int ERROR_RECORD = 9;
    public static final int ERROR_AUTHENTICATION_REQUIRED = 10;
    public static final int ERROR_AUTHENTICATION_FAILED = 11;
    public static final int ERROR_OTHER = 12;
    public static final int ERROR_NOT_SUPPORT_CPU = 13;

    public static final int DEVICE_PHONE = 0;
    /**
     * Device.initScreenSize stores this value in Device.deviceType when DisplayUtils.isTablet
     * reports a tablet.
     */
    public static final int DEVICE_TABLE = 1;

    public static final int CHANNEL_LIVE = 1;
    public static final int CHANNEL_LOCAL = 2;

    /**
     * Device.init stores one of these in Device.cpuType, and it assigns only ARMV7_NEON or X86.
     */
    public static final int CPU_ARMV7_NEON = 0;
    public static final int CPU_ARMV7 = 1;
    public static final int CPU_ARMV6 = 2;
    public static final int CPU_X86 = 3;

    public static final int STATUS_DEFAULT = 0;
    public static final int STATUS_AVAILABLE = 1;
    public static final int STATUS_UNAVAILABLE = 2;
    public static final int STATUS_WAITING = 3;
    public static final int STATUS_IDLE = 4;
    public static final int STATUS_RADIO_AVAILABLE = 5;

    public static final int DECODING_FULL_HARDWARE = 0;
    public static final int DECODING_HARDWARE = 1;
    public static final int DECODING_SOFTWARE = 2;
    /**
     * Not final: Global.init overwrites it after checking hardware decoding and OpenGL ES 2.0, and
     * then uses it as the fallback for the stored decoding type.
     */
    public static int DEFAULT_DECODING = DECODING_FULL_HARDWARE;
    /**
     * -1 lies outside the 0 to 2 range of the decoding modes above, so it cannot be mistaken for
     * one of them.
     */
    public static final int DECODE_NONE = -1;

    public static final String DEVICE_SAMSUNG = "samsung";
    public static final String DEVICE_AMAZON = "amazon";
    public static final String DEVICE_GOOGLE = "google";
    public static final String DEVICE_MDC = "mdc";

    public static final String FACEBOOK_PAGE_ID = "YOUR_FACEBOOK_PAGE_ID";

    public static final int STARTUP_LOGIN_NONE = 0;
    public static final int STARTUP_LOGIN_AUTO = 1;
    public static final int STARTUP_LOGIN_REQUEST = 2;

    public static final int COMMAND_NEXT_CHANNEL = 0;
    public static final int COMMAND_NEXT_RECORD = 1;
    public static final int COMMAND_OPEN_BROADCAST_LAYOUT = 2;
    public static final int COMMAND_BROADCAST_SETTING_DONE = 3;
    public static final int COMMAND_NEXT_CHANNEL_WITH_ID = 4;
    public static final int COMMAND_SHOW_MESSAGE = 5;
    public static final int COMMAND_SEND_CHAT = 6;
    public static final int COMMAND_NEXT_CHANNEL_VIA_CHROMECAST = 6;
    public static final int COMMAND_NEXT_CHANNEL_VIA_DLNA = 7;
    public static final int COMMAND_GET_CHATS = 7;
    public static final int COMMAND_LOGIN = 8;
    public static final int COMMAND_GET_MESSAGES = 9;
    public static final int COMMAND_SEND_MESSAGE = 10;


    public static final String[] languages = {};

    public static final int AUDIO_MONO = 0;
    public static final int AUDIO_STEREO = 1;

    /**
     * Builds the absolute storage paths and creates any missing folders and marker files. Existing
     * ones are left untouched, so calling this again does no harm.
     */
    public static void setPath() {
        PATH_SDCARD = Environment.getExternalStorageDirectory().getPath();
        Log.i("SDCARD PATH = " + PATH_SDCARD);
        // PATH_FOLDER has to be assigned before PATH_THUMB, because PATH_THUMB is built from it.
        PATH_FOLDER = PATH_SDCARD + "/data/com.synerex.livemedia/";
        PATH_THUMB = PATH_FOLDER + "thumb/";
        pathRecordingFolder = PATH_SDCARD + "/Recordings/";

        File file = new File(PATH_FOLDER);
        if (!file.exists()) {
            // mkdirs also creates missing parent folders. Its boolean result is ignored, so a
            // failure here shows up only later, when files are written.
            file.mkdirs();
        }

        file = new File(PATH_THUMB);
        if (!file.exists()) {
            file.mkdirs();
        }

        file = new File(pathRecordingFolder);
        if (!file.exists()) {
            file.mkdirs();
        }

        // An empty .nomedia file tells the Android media scanner to skip this folder, which keeps
        // thumbnails and cached data out of gallery apps.
        file = new File(PATH_FOLDER + ".nomedia");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                // A failure to create the marker is only printed; setPath still continues with the
                // live directory.
                e.printStackTrace();
            }
        }

        // The live directory path comes from NanoHTTPDManager, and it gets its own .nomedia marker
        // just below.
        file = new File(NanoHTTPDManager.PATH_LIVE_DIRECTORY);
        if (!file.exists()) {
            file.mkdirs();
        }

        file = new File(NanoHTTPDManager.PATH_LIVE_DIRECTORY + "/.nomedia");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
