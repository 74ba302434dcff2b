/*
 * Wraps one websocket connection in static methods that the rest of the app calls to send chat,
 * message and stream commands and to receive server packets. start builds a client for the
 * configured or default URL, along with a fresh listener instance; connect replaces any earlier
 * client and opens the new one. Outbound helpers build a data object and pass it to sendPacket,
 * which wraps it in an envelope of command, time tag and user credentials; a second overload then
 * stamps the server version and sends the text. Incoming text is parsed into a Packet and handed
 * to the delegate on the activity's UI thread, while pings are answered directly.
 */
package com.bridalio.controller;

import android.app.Activity;
import android.content.Context;

import com.codebutler.android_websockets.WebSocketClient;
import com.bridalio.data.Chat;
import com.bridalio.data.Command;
import com.bridalio.data.Message;
import com.bridalio.data.Packet;
import com.bridalio.data.ServerConfig;
import com.bridalio.data.User;
import com.bridalio.utils.AndroidId;
import com.bridalio.utils.Log;
import com.bridalio.utils.Tools;
import com.lsp.player.R;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketServer implements WebSocketClient.Listener {
    /**
     * Shared by all static methods; null before start() and after a disconnect or error reported
     * by the current listener.
     */
    static WebSocketClient client;//websocket client
    /**
     * The listener made by the latest start(); callbacks compare themselves with it so that an
     * older instance cannot clear a newer client.
     */
    static WebSocketServer listener;//Listener connection
    /**
     * Used as the Context for ping replies and to reach the UI thread; start() must set it before
     * packets arrive.
     */
    public static Activity activity;
    /**
     * Receives every parsed packet except PING and is read at dispatch time on the UI thread;
     * nothing is delivered while it is null.
     */
    public static WebSocketServerDelegate delegate;
    public static Command nextCommand;

    //Command
    public static final String COMMAND_ERROR = "ERROR";//Handler Error
    /**
     * Command strings sent or received; a constant's name need not match its string, as
     * COMMAND_READ_ALL_MSG sends UPDATE_WATCHED_STATE.
     */
    public static final String COMMAND_GET_COMMNETS = "GET_CHATS";
    public static final String COMMAND_SEND_MESSAGE = "SEND_MESSAGE";//talk
    public static final String COMMAND_UPDATE_MESSAGE_STATE = "UPDATE_MESSAGE_STATE";
    public static final String COMMAND_GET_MESSAGES = "GET_MESSAGES";
    public static final String COMMAND_READ_ALL_MSG = "UPDATE_WATCHED_STATE";
    public static final String COMMAND_LOGIN = "LOGIN";
    public static final String COMMAND_COMMENT_STREAM = "SEND_MESSAGE_BROADCAST";
    public static final String COMMAND_UPDATE_STREAM = "UPDATE_STREAM";
    public static final String COMMAND_PING = "PING";

    //State
    public static final String STATE_BUFFERING = "BUFFERING";
    /**
     * State values that updateStreamState sends in the State field of a PLAYBACK_STATE packet.
     */
    public static final String STATE_BUFFERING_DONE = "BUFFERING_DONE";
    public static final String STATE_CONNECTING = "CONNECTING";
    public static final String STATE_PLAYING = "PLAYING";
    public static final String STATE_STOPPING = "STOPPING";
    public static final String COMMAND_PLAYBACK = "PLAYBACK_STATE";

    /**
     * Disconnects any current client first; start() then assigns a new client, which is opened
     * here.
     */
    public static void connect(Activity activity) {
        if (client != null) client.disconnect();
        start(activity);

        if (client != null) {
            client.connect();
        }
    }

    /**
     * Sends GET_CHATS without checking for a logged-in user, unlike most other senders, and passes
     * on sendPacket's null.
     */
    public static Object getChats(Context context, int streamId, int startIndex, int maxResult, String tag) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("StreamId", streamId);
        jsonObject.put("StartIndex", startIndex);
        jsonObject.put("MaxResult", maxResult);

        return sendPacket(context, COMMAND_GET_COMMNETS, jsonObject, tag);
    }

    /**
     * Sends an empty data payload. As with the other senders, null means the packet went to
     * sendPacket, while a String is error text: the login-required resource when no user is set,
     * or JSON_EXCEPTION.
     */
    public static Object getMessages(Context context, String tag) {
        if (User.user != null) {
            try {
                return sendPacket(context,COMMAND_GET_MESSAGES, null, tag);
            } catch (JSONException e) {
                return "JSON_EXCEPTION";
            }
        }

        return context.getString(R.string.error_login_request);
    }

    /**
     * False when no client has been built, or after an error or disconnect has cleared it.
     */
    public static boolean isConnected() {
        return client != null ? client.isConnected() : false;
    }

    /**
     * Sends LOGIN with fixed application fields; the user id and token travel in the envelope that
     * sendPacket adds, and onConnect calls this only when User.user is set.
     */
    public static Object loginWebsocket(Activity context) throws JSONException {
        Log.i("LoginWebSocket");

        JSONObject data = new JSONObject();
        data.put("ApplicationVersion", "3.4");
        data.put("Platform", "Android");
        data.put("ApplicationId", "com.lsp.player");

        return sendPacket(context, WebSocketServer.COMMAND_LOGIN, data, null);
    }

    /**
     * org.json accepts the single-quoted literal; the packet goes straight to the raw sender, so
     * it carries only Command and ServerVersion, with no user or time fields.
     */
    public static void logout() throws JSONException {
        JSONObject jsonObject = new JSONObject("{'Command':'LOGOUT'}");
        sendPacket(jsonObject);
    }

    public static Object sendMessage(Context context, Message msg, String tag) {
        if (User.user != null) {
            // When the recipient equals the current user, returns a text instead of sending.
            if (User.user.equals(msg.getTo())) {
                return "Could not send message to " + User.user.getNickName();
            }

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Message", msg.getMessage());
                jsonObject.put("Tag", msg.getTag());
                jsonObject.put("ToUserId", msg.getTo().getUserId());

                return sendPacket(context, COMMAND_SEND_MESSAGE, jsonObject, tag);
            } catch (JSONException e) {
                e.printStackTrace();
                return "JSON_EXCEPTION";
            }
        }

        return context.getString(R.string.error_login_request);
    }

    public static Object sendMessageBroadcast(Context context, Chat comment) throws JSONException {
        if (User.user != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("StreamId", comment.getStreamId());
            jsonObject.put("Owner", comment.getOwner());
            jsonObject.put("Message", comment.getMessage());

            // The comment's time tag is used as the envelope Time in place of the current time.
            return sendPacket(context, COMMAND_COMMENT_STREAM, jsonObject, comment.getTimeTag());
        }
        return context.getString(R.string.error_login_request);
    }

    /**
     * Builds the envelope: Time is the given tag or Tools.getNow(), User is an object with id and
     * token or an empty string when logged out, and Data is the given object or an empty string.
     * Always returns null; when client is null, nothing is built or sent.
     */
    public static Object sendPacket(Context context, String command, Object data, String tag) throws JSONException {
        if (client != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Command", command);
            jsonObject.put("Time", tag == null ? Tools.getNow() : tag);

            if (User.user != null) {
                JSONObject user = new JSONObject();
                user.put("UserId", User.user.getUserId());
                user.put("Token", User.user.getToken());
                jsonObject.put("User", user);
            } else {
                jsonObject.put("User", "");
            }

            if (data == null) {
                jsonObject.put("Data", "");
            } else {
                jsonObject.put("Data", data);
            }

            sendPacket(jsonObject);
        }
        return null;
    }

    /**
     * Adds ServerVersion 2.0 to the given object itself, so the caller's JSON is changed, then
     * sends its text. A null client is only logged, and a null json is ignored.
     */
    public static void sendPacket(JSONObject json) throws JSONException {
        if (client == null) {
            Log.d("Client doesn't connect yet");
        } else {
            if (json != null) {
                json.put("ServerVersion", 2.0);
                Log.i("Send Packet :" + json.toString());
                client.send(json.toString());
            }
        }
    }

    /**
     * ServerConfig.sWebsocketUrl overrides the built-in address when set. The new client is not
     * opened here; connect() does that.
     */
    public static void start(Activity context) {
        listener = new WebSocketServer();
        String url = "ws://edge.livemedia.example:8888";
        if (ServerConfig.sWebsocketUrl != null) {
            url = ServerConfig.sWebsocketUrl;
        }

        client = new WebSocketClient(URI.create(url), listener, null);
        activity = context;
    }

    /**
     * Disconnects but keeps the client reference, so isConnected() reports the client's own state
     * and connect() can replace it later.
     */
    public static void stop() {
        if (client != null && client.isConnected()) {
            client.disconnect();
        }
    }

    /**
     * Carries the sender id, message id, new state, tag and time of msg; msg.getFrom() must be
     * non-null.
     */
    public static Object updateMessageState(Context context, Message msg, String tag) {
        if (User.user != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("FromUserId", msg.getFrom().getUserId());
                jsonObject.put("MessageId", msg.getMessageId());
                jsonObject.put("State", msg.getState());
                jsonObject.put("Tag", msg.getTag());
                jsonObject.put("Time", msg.getTime());

                return sendPacket(context, COMMAND_UPDATE_MESSAGE_STATE, jsonObject, tag);
            } catch (JSONException e) {
                e.printStackTrace();
                return "JSON_EXCEPTION";
            }
        }
        return context.getString(R.string.error_login_request);
    }

    /**
     * Requires a logged-in user and sends UPDATE_STREAM with the numeric stream id and the current
     * time as tag.
     */
    public static Object updateStreamId(Context context, int streamId)
            throws JSONException {
        if (User.user != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("StreamId", streamId);

            return sendPacket(context, COMMAND_UPDATE_STREAM, jsonObject, null);
        }
        return context.getString(R.string.error_login_request);
    }

    //update state of stream
    public static Object updateStreamState(Context context, String state, String streamId, String streamCode) {
        String appId  = context.getPackageName();
        String deviceId  = AndroidId.md5OfAndroidId(context);
        int userId = User.getUser() != null ? User.getUser().getUserId() : -1;

        try {
            JSONObject data = new JSONObject();
            data.put("State", state);
            data.put("DeviceId", deviceId);
            data.put("UserId", userId);
            data.put("ApplicationId", appId);

            data.put("StreamId", streamId);
            data.put("StreamCode", streamCode);

            JSONObject json = new JSONObject();
            json.put("Data", data);
            json.put("Command", COMMAND_PLAYBACK);

            WebSocketServer.sendPacket(json);
        } catch (JSONException e) {
            Log.e("Error while create json Object");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends the given user's id as FromUserId; the login check looks at User.user, not at the
     * given user.
     */
    public static Object updateWatchedState(Context context, User user) {
        if (User.user != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("FromUserId", user.getUserId());

                return sendPacket(context, COMMAND_READ_ALL_MSG, jsonObject, null);
            } catch (JSONException e) {
                e.printStackTrace();
                return "JSON_EXCEPTION";
            }
        }
        return context.getString(R.string.error_login_request);
    }

    @Override
    public void onConnect() {
        Log.i("Connected");
        try {
            if (User.user != null) {
                WebSocketServer.loginWebsocket(activity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(String data) {
        Log.i("Receiver Packet: " + data);
        try {
            JSONObject json = new JSONObject(data);

            if (json.has("Command")) {
                final String command = json.getString("Command");

                // **Reply Ping
                if (command.equals(WebSocketServer.COMMAND_PING)) {
                    // A PING is answered with a PING envelope whose Data is empty, and it is not
                    // passed to the delegate.
                    sendPacket(activity, WebSocketServer.COMMAND_PING,null, null);
                    return;
                }

                JSONObject d = null;
                // LOGIN replies always reach the delegate with null data; for other commands, a
                // Data value that is not a JSON object, such as an empty string, also leaves it
                // null.
                if (!command.equals(WebSocketServer.COMMAND_LOGIN)) {//Command is not Login
                    if (json.has("Data")) {
                        try {
                            d = json.getJSONObject("Data");
                        } catch(JSONException e) {

                        }
                    }
                }

                final Packet packet  = new Packet();
                packet.setCommandId(command);
                packet.setData(d);

                if (json.has("Time")) {
                    packet.setTime(json.getString("Time"));
                }

                // activity must be non-null here; the packet is final so the posted Runnable can
                // read it after this method returns.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (delegate != null) {
                                delegate.handlePacket(packet);
                            }
                        } catch (JSONException e) {
                            Log.e("Get Packet: Json Exception");
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                Log.e("Get Packet: Command not found");
            }

        } catch (JSONException e) {
            Log.e("Get Packet: Json Exception");
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(byte[] data) {}

    @Override
    public void onDisconnect(int code, String reason) {
        Log.e("ServerManager: Disconnect to server with code " + code + " and Reason " + reason);

        // Only the listener of the current client clears it, so a late callback from an older
        // listener leaves a newer client alone. Afterwards sendPacket only logs until connect() is
        // called.
        if (client != null && listener == this) {
            client.disconnect();
            client = null;
        }
    }

    @Override
    public void onError(Exception error) {
        Log.e("ServerManager: Exception " + error.getMessage());
        // Same cleanup as onDisconnect, under the same current-listener check.
        if (client != null && listener == this) {
            client.disconnect();
            client = null;
        }
    }

    /**
     * Called on the UI thread for each non-PING packet; a JSONException it throws is logged and
     * not passed on.
     */
    public interface WebSocketServerDelegate {
        abstract void handlePacket(Packet packet) throws JSONException;
    }
}
