/*
 * Holds an account's profile and keeps the signed-in account in the static user field, which
 * setUser fills and logout clears along with saved preferences. loginMDC reads a saved email and
 * password from shared preferences and runs ServerManager.loginMDC on an AsyncTask kept in
 * Global.taskLogin. The outcome is reported through an IUser callback. Most String setters turn
 * the text "null" into a real null, and the now-playing id setters accept either a String or an
 * Integer. toJson packs a few fields, plus the current channel id, into a JSONObject.
 */
package com.bridalio.data;

import android.content.Context;

import com.bridalio.Interface.IAsyncTask;
import com.bridalio.Interface.IUser;
import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public static final int ACCOUNT_MDC = 0;
    public static final int ACCOUNT_FACEBOOK = 1;
    /**
     * Set only through the full constructor or setToken, and kept exactly as given, with no "null"
     * conversion.
     */
    private String token = null;

    private int userId;
    private int role;
    private int status;
    private int type;
    private String nickName;
    private String fullName;
    private String email;
    private String password;
    private String avatarUrl;
    private String facebookId;
    private String phone;
    private String youtubeId;
    private String sex;
    private String birthday;
    private String statusMessage;
    private String nowPlayingTime;
    /**
     * Starts at -1 until a constructor or setter supplies a value; the playlist id below follows
     * the same rule.
     */
    private int nowPlayingSongId = -1;
    private int nowPlayingPlaylistId = -1;
    private int channelNumber;
    private int playlistNumber;
    private int pinnedPlaylistNumber;
    private int friendNumber;
    private String countryCode;
    private String languageCode;

    /**
     * The signed-in user shared across the app; it is null before any setUser call and after
     * logout.
     */
    public static User user;

    public static final int LOAD_NUMBER = 20;

    public User() {

    }

    /**
     * Sets every field except the password and the channel, playlist, pinned playlist and friend
     * counts, which stay null or 0 until their setters run.
     */
    public User(int userId, String nickName, String fullName, String email,
                String avatarUrl, String facebookId, String phone, String youtubeId, int type, int status, String statusMessage, String birthday, String sex,
                int nowPlayingSongId, int nowPlayingPlaylistId, String nowPlayingTime,
                String countryCode, String languageCode, String token, int role) {
        super();
        this.userId = userId;
        this.nickName = nickName;
        this.fullName = fullName;
        this.email = email;
        this.avatarUrl = avatarUrl;
        this.facebookId = facebookId;
        this.phone = phone;
        this.youtubeId = youtubeId;
        this.type = type;
        this.status = status;
        this.statusMessage = statusMessage;
        this.birthday = birthday;
        this.sex = sex;
        this.nowPlayingSongId = nowPlayingSongId;
        this.nowPlayingPlaylistId = nowPlayingPlaylistId;
        this.nowPlayingTime = nowPlayingTime;
        this.countryCode = countryCode;
        this.languageCode = languageCode;
        this.token = token;
        this.role = role;
    }

    /**
     * @return the user
     */
    public static User getUser() {
        return user;
    }

    /**
     * Returns false without starting a task or calling loginAuto when the saved email (key "1") or
     * password (key "2") is missing. Otherwise it starts the login and returns true at once, and
     * the result arrives later through loginAuto.
     */
    public static boolean loginMDC(final Context context, final IUser.setOnLoginAutoResult loginAuto) {
        final String email = (String) Tools.getSharedPreferences(context, "1", null);
        final String pass = (String) Tools.getSharedPreferences(context, "2", null);

        if (email == null || pass == null)
            return false;

        // A login task still held in the shared Global.taskLogin field is stopped before the field
        // is replaced by a new task.
        if (Global.taskLogin != null)
            Global.taskLogin.stop();

        Global.taskLogin = new AsyncTask(context);
        Global.taskLogin.setRunImmediately(true);
        // Cancellation reaches the caller as the value false.
        Global.taskLogin.setOnCancelListener(new IAsyncTask.setOnCancelListener() {
            @Override
            public void onCancelListener(Object data) {
                loginAuto.onLoginAutoResult(false);
            }
        });
        Global.taskLogin.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int id, MainActivity controller, Object data) {
                // Whatever ServerManager.loginMDC returned is passed on unchanged, so the caller
                // must interpret its type.
                loginAuto.onLoginAutoResult(data);
            }
        });

        // The task gets null as its input, and executeTask uses the captured email and pass, which
        // are final so the anonymous class can read them.
        Global.taskLogin.start(null, new IAsyncTask.ITask() {
            @Override
            public Object executeTask(Object data) {
                return ServerManager.loginMDC(context, email, pass);
            }
        });

        return true;
    }

    /**
     * Clears the shared user and removes several saved keys, including "1" and "2", so a later
     * loginMDC call returns false until the credentials are saved again.
     */
    public static void logout(Context context) {
        user = null;
        Tools.removeSharedPreferences(context, "1");
        Tools.removeSharedPreferences(context, "2");
        Tools.removeSharedPreferences(context, "3");
        Tools.removeSharedPreferences(context, "28");
    }

    /**
     * Replaces the shared user with a new instance; an object obtained earlier from getUser keeps
     * its values but is no longer the shared one.
     */
    public static void setUser(int userId, String nickName, String fullName,
                               String email, String avatarUrl, String facebookId, String phone, String youtubeId, int type, int status, String statusMessage, String birthday, String sex,
                               int nowPlayingSongId, int nowPlayingPlaylistId, String nowPlayingTime,
                               String countryCode, String languageCode, String token, int role) {
        user = new User(userId, nickName, fullName, email, avatarUrl,
                facebookId, phone, youtubeId, type, status, statusMessage, birthday, sex, nowPlayingSongId, nowPlayingPlaylistId, nowPlayingTime,
                countryCode, languageCode, token, role);
    }

    public static void setUser(User user) {
        User.user = user;
    }

    /**
     * Two users are equal when their userId matches, whatever their other fields hold. hashCode
     * returns userId to stay consistent with this, so a HashSet given two objects with id 7 keeps
     * only one.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof User) {
            return ((User) o).getUserId() == userId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return userId;
    }

    /**
     * @return the avatarUrl
     */
    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * @return the birthday
     */
    public String getBirthday() {
        return birthday;
    }

    /**
     * @return the channelNumber
     */
    public int getChannelNumber() {
        return channelNumber;
    }

    /**
     * @return the countryCode
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @return the facebookId
     */
    public String getFacebookId() {
        return facebookId;
    }

    /**
     * @return the friendNumber
     */
    public int getFriendNumber() {
        return friendNumber;
    }

    /**
     * @return the fullName
     */
    public String getFullName() {
        // Falls back to the nickname when no full name is set: with fullName null and nickName
        // "ana", it returns "ana". It returns null if both are null.
        if (fullName != null) {
            return fullName;
        }
        return nickName;
    }

    /**
     * @return the languageCode
     */
    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * @return the nickName
     */
    public String getNickName() {
        return nickName;
    }

    /**
     * @return the nowPlayingPlaylistId
     */
    public int getNowPlayingPlaylistId() {
        return nowPlayingPlaylistId;
    }

    /**
     * @return the nowPlayingSongId
     */
    public int getNowPlayingSongId() {
        return nowPlayingSongId;
    }

    /**
     * @return the nowPlayingTime
     */
    public String getNowPlayingTime() {
        return nowPlayingTime;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @return the phone
     */
    public String getPhone() {
        return phone;
    }

    /**
     * @return the pinnedPlaylistNumber
     */
    public int getPinnedPlaylistNumber() {
        return pinnedPlaylistNumber;
    }

    /**
     * @return the playlistNumber
     */
    public int getPlaylistNumber() {
        return playlistNumber;
    }

    /**
     * @return the role
     */
    public int getRole() {
        return role;
    }

    /**
     * @return the sex
     */
    public String getSex() {
        return sex;
    }

    /**
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return the statusMessage
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * @return the token
     */
    public String getToken() {
        return token;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @return the userId
     */
    public int getUserId() {
        return userId;
    }

    /**
     * @return the youtubeId
     */
    public String getYoutubeId() {
        return youtubeId;
    }

    /**
     * @param avatarUrl the avatarUrl to set
     */
    public void setAvatarUrl(String avatarUrl) {
        // The literal text "null" is stored as a real null, so the getter never returns that word.
        // Most String setters below repeat this rule.
        if (avatarUrl != null && avatarUrl.equals("null")) {
            avatarUrl = null;
        }
        this.avatarUrl = avatarUrl;
    }

    /**
     * @param birthday the birthday to set
     */
    public void setBirthday(String birthday) {
        if (birthday != null && birthday.equals("null")) {
            birthday = null;
        }
        this.birthday = birthday;
    }

    /**
     * @param channelNumber the channelNumber to set
     */
    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    /**
     * @param countryCode the countryCode to set
     */
    public void setCountryCode(String countryCode) {
        if (countryCode != null && countryCode.equals("null")) {
            countryCode = null;
        }
        this.countryCode = countryCode;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        if (email != null && email.equals("null")) {
            email = null;
        }
        this.email = email;
    }

    /**
     * @param facebookId the facebookId to set
     */
    public void setFacebookId(String facebookId) {
        if (facebookId != null && facebookId.equals("null")) {
            facebookId = null;
        }
        this.facebookId = facebookId;
    }

    /**
     * @param friendNumber the friendNumber to set
     */
    public void setFriendNumber(int friendNumber) {
        this.friendNumber = friendNumber;
    }

    /**
     * @param fullName the fullName to set
     */
    public void setFullName(String fullName) {
        if (fullName != null && fullName.equals("null")) {
            fullName = null;
        }
        this.fullName = fullName;
    }

    /**
     * @param languageCode the languageCode to set
     */
    public void setLanguageCode(String languageCode) {
        if (languageCode != null && languageCode.equals("null")) {
            languageCode = null;
        }
        this.languageCode = languageCode;
    }

    /**
     * @param nickName the nickName to set
     */
    public void setNickName(String nickName) {
        // Unlike most String setters, this one stores the text "null" as given.
        this.nickName = nickName;
    }

    /**
     * Accepts a String or an Integer: "15" sets 15, and text that does not parse, such as "abc",
     * leaves the old value. Any other type, including null or a Long, is ignored.
     */
    public void setNowPlayingPlaylistId(Object nowPlayingPlaylistId) {
        if(nowPlayingPlaylistId instanceof String)
        {
            try {
                this.nowPlayingPlaylistId = Integer.parseInt((String)nowPlayingPlaylistId);
            }
            catch (NumberFormatException e)
            {

            }

        }
        else if(nowPlayingPlaylistId instanceof Integer)
        {
            this.nowPlayingPlaylistId = (Integer)nowPlayingPlaylistId;
        }
    }

    /**
     * @param nowPlayingSongId the nowPlayingSongId to set
     */
    public void setNowPlayingSongId(Object nowPlayingSongId) {
        // Same rules as setNowPlayingPlaylistId: "8" sets 8, while unparseable text or a
        // non-String, non-Integer value keeps the current id.
        if(nowPlayingSongId instanceof String)
        {
            try {
                this.nowPlayingSongId = Integer.parseInt((String)nowPlayingSongId);
            }
            catch (NumberFormatException e)
            {

            }
        }
        else if(nowPlayingSongId instanceof Integer)
        {
            this.nowPlayingSongId = (Integer)nowPlayingSongId;
        }
    }

    /**
     * @param nowPlayingTime the nowPlayingTime to set
     */
    public void setNowPlayingTime(String nowPlayingTime) {
        if (nowPlayingTime != null && nowPlayingTime.equals("null")) {
            nowPlayingTime = null;
        }
        this.nowPlayingTime = nowPlayingTime;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        if (password != null && password.equals("null")) {
            password = null;
        }
        this.password = password;
    }

    /**
     * @param phone the phone to set
     */
    public void setPhone(String phone) {
        if (phone != null && phone.equals("null")) {
            phone = null;
        }
        this.phone = phone;
    }

    /**
     * @param pinnedPlaylistNumber the pinnedPlaylistNumber to set
     */
    public void setPinnedPlaylistNumber(int pinnedPlaylistNumber) {
        this.pinnedPlaylistNumber = pinnedPlaylistNumber;
    }

    /**
     * @param playlistNumber the playlistNumber to set
     */
    public void setPlaylistNumber(int playlistNumber) {
        this.playlistNumber = playlistNumber;
    }

    /**
     * @param role the role to set
     */
    public void setRole(int role) {
        this.role = role;
    }

    /**
     * @param sex the sex to set
     */
    public void setSex(String sex) {
        if (sex != null && sex.equals("null")) {
            sex = null;
        }
        this.sex = sex;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * @param statusMessage the statusMessage to set
     */
    public void setStatusMessage(String statusMessage) {
        if (statusMessage != null && statusMessage.equals("null")) {
            statusMessage = null;
        }
        this.statusMessage = statusMessage;
    }

    /**
     * @param token the token to set
     */
    public void setToken(String token) {
        // Stored as given; unlike most String setters, there is no "null" conversion here.
        this.token = token;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * @param youtubeId the youtubeId to set
     */
    public void setYoutubeId(String youtubeId) {
        if (youtubeId != null && youtubeId.equals("null")) {
            youtubeId = null;
        }
        this.youtubeId = youtubeId;
    }

    /**
     * org.json drops a key whose value is null, so a missing nickname, email or Facebook id leaves
     * that key out of the result instead of sending null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("UserName", nickName);
        // A missing avatar is sent as an empty string rather than being left out.
        if (avatarUrl != null) {
            obj.put("Avatar", avatarUrl);

        } else {
            obj.put("Avatar", "");
        }
        obj.put("UserId", userId);
        obj.put("Email", email);
        obj.put("FacebookId", facebookId);

        // StreamId is 0 when no channel is current, and otherwise the current channel's id.
        if (Channel.currentChannel == null) {
            obj.put("StreamId", 0);
        } else {
            obj.put("StreamId", Channel.currentChannel.getChannelId());
        }

        return obj;
    }

}
