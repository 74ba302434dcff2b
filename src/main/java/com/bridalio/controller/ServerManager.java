/*
 * Wraps the app's HTTP backend behind static calls. Each public method checks connectivity, builds
 * a GET query string or a list of POST name/value pairs, sends it through
 * ConnectionManager.connectToServer, and turns the JSON reply into a model object or an error
 * message. Most methods return Object, so callers must test the type: an Integer reply becomes an
 * "Http Error Code" string, a null body becomes the connection-error resource, and a "Result"
 * other than "Success" yields the server's "Reason" text. Channel arrays go through getChannels,
 * which builds each Channel with getChannel and decrypts the URLs of encrypted channels with
 * day-based keys derived from ServerConfig.seed. Several calls also read or fill shared static
 * state: User.user for credentials, Channel's recent, user and favourite lists,
 * Global.g_encryptedRequest, and the AdsManager counters.
 */
package com.bridalio.controller;

import android.content.Context;

import com.bridalio.data.BroadcastingInfo;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Device;
import com.bridalio.data.Global;
import com.bridalio.data.Playlist;
import com.bridalio.data.ProVersionInfo;
import com.bridalio.data.Rating;
import com.bridalio.data.ServerConfig;
import com.bridalio.data.User;
import com.bridalio.menudrawer.Category;
import com.bridalio.utils.AndroidId;
import com.bridalio.utils.ConnectionManager;
import com.bridalio.utils.CryptLib;
import com.bridalio.utils.ListAdapter;
import com.bridalio.utils.Log;
import com.bridalio.utils.Tools;
import com.bridalio.utils.Utils;
import com.lsp.player.R;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static except checkAuthenticationFailed, so the class keeps no per-instance
 * state and needs no instance to do its network work.
 */
public class ServerManager {
	/**
	 * Base URL for most requests; each method appends a script path and, for GET calls, the query
	 * string.
	 */
	public final static String HOST = "http://edge.streamhost.example/livemedia/";
	public final static String HOST_SALES = "http://edge.streamhost.example/sales/";
	public final static String HOST_ADS = "http://edge.streamhost.example/ads/";
	/**
	 * JSON key that every reply is expected to carry; its value is compared with RESULT_SUCCESS or
	 * RESULT_FAIL, and getString throws when the key is missing, which the callers report as a
	 * parse error.
	 */
	public final static String RESULT = "Result";
	public static final String RESULT_SUCCESS = "Success";
	public static final String RESULT_FAIL = "Failed";
	/**
	 * JSON key holding the server's error text; callers return it as-is when the result is not a
	 * success.
	 */
	public final static String REASON = "Reason";
	public final static int MAX_RESULT_CHANNEL = 20;
	public final static String ERROR_KEY_EXPIRED = "Your key is expired or it has been active on 5 devices. Please buy another Pro Version";
	static String tag = ServerManager.class.getSimpleName();
	
	/**
	 * Reads the lowercase keys "result" and "reason", not the capitalised RESULT and REASON used
	 * elsewhere. It returns true only when both keys are present and match exactly, so any other
	 * reply, including one with a missing key, gives false.
	 */
	private boolean checkAuthenticationFailed(JSONObject json) throws JSONException {
		if(json.has("result") && json.getString("result").equals(RESULT_FAIL) 
				&& json.has("reason") && json.getString("reason").equals("Authentication Failed"))
			return true;
		return false;
	}
	
	/**
	 * Returns a three-state answer: Boolean true or false taken from the "Exist" field, or null
	 * when offline, when the connection layer returns a non-String, when the result is "Failed",
	 * when "Exist" is absent, or when the JSON fails to parse. Callers must handle null separately
	 * from false.
	 */
	public static Object checkBroadcastingStreamExist(Context context, String bsm_key){
		if(!Tools.checkInternetConnection(context)) return null;
    	final String checkBroadcastingStreamExistPath = HOST + "broadcast/check_broadcasting_stream_exist.php";
		Log.i("Server path = " + checkBroadcastingStreamExistPath);
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("URL", bsm_key));
		// Sends the key as a POST field named "URL" rather than in the query string, so it needs
		// no manual URL encoding.
		Object object = ConnectionManager.connectToServer(checkBroadcastingStreamExistPath, pairs, 120, 120);
		Log.i("response = " + object);
		
		if(object instanceof String){
			try {
				String json = (String) object;
				JSONObject jObj = new JSONObject(json);
				// Only an explicit "Failed" is treated as failure here. Any other Result value
				// counts as usable, while a missing Result throws and ends in null.
				if(!jObj.getString(RESULT).equals(RESULT_FAIL) && jObj.has("Exist")){
					// getString turns a JSON boolean into its text form, so this matches whether
					// the server sends "true" as a string or as a boolean.
					return jObj.getString("Exist").equals("true");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		return null;
	}
	
	/**
	 * Returns Boolean true only when Result is "Success". Any other result gives false, and null
	 * covers no connection, a non-String reply or a reply that cannot be parsed, including one
	 * without a Result key.
	 */
	public static Object checkBroadcastingStreamOnline(Context context, String mediaId){
		if(!Tools.checkInternetConnection(context)) return null;
    	final String checkBroadcastingStreamOnlinePath = HOST + "broadcast/check_online.php" ;
		Log.i("Server path = " + checkBroadcastingStreamOnlinePath);
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("Name", mediaId));
		Object object = ConnectionManager.connectToServer(checkBroadcastingStreamOnlinePath, pairs, 120, 120);
		Log.i("response = " + object);
		
		if(object instanceof String){
			try {
				String json = (String) object;
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					return true;
				}else{
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		return null;
	}
	
	
	/**
	 * Posts the encrypted link with its form content and header URL to the server-side decrypter,
	 * and returns the plain link as a String. The return is null when offline, on any non-success
	 * reply, when "Link" is missing, or on a parse failure, because link is never assigned.
	 */
	public static Object decryptLink(Context context, String post_vars, String encrypted_url, String url){
		String link = null;
		if(!Tools.checkInternetConnection(context)) return null;
		String decrypt_path = HOST + "tool/decrypter_v6.php";
		Log.i("Server path = " + decrypt_path);
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("Link", encrypted_url));
		pairs.add(new BasicNameValuePair("Content", post_vars));
		// Base64 is always sent as the fixed text "0"; Platform and AppId identify the calling app
		// to the server.
		pairs.add(new BasicNameValuePair("Base64", "0"));
		pairs.add(new BasicNameValuePair("Header", url));
		pairs.add(new BasicNameValuePair("Platform", "Android"));
		pairs.add(new BasicNameValuePair("AppId", Device.packageName));
		Object object = ConnectionManager.connectToServer(decrypt_path, pairs, 120, 120);
		Log.i("Response Decrypt Link = " + object);
		if(object instanceof String){
			try {
				String json = (String) object;
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					if(jObj.has("Link")){
						return jObj.getString("Link");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        return link;
	}
	
    /**
     * Returns null on success and an error String otherwise. It checks User.user first because the
     * request takes its UserId and Token from the logged-in user.
     */
    public static Object deleteChannel(Context context, int channelId){
    	if(User.user == null)
    		return context.getString(R.string.error_login_request);
    	if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
    	final String deleteChannelPath = HOST + "channel_v2/delete_channel.php?"
    			+ "UserId=" + User.user.getUserId()
    			+ "&Token=" + User.user.getToken()
    			+ "&ChannelId=" + channelId;
		Log.i("Server path = " + deleteChannelPath);
		// The two-argument form sends a plain request to the URL with no body, so every parameter
		// must already be in the query string.
		Object object = ConnectionManager.connectToServer(deleteChannelPath, 120, 120);
		// The connection layer reports an HTTP failure as an Integer status code, which is turned
		// into a message here instead of being cast.
		if (object instanceof Integer)
			return "Http Error Code : " + object;
		// The cast relies on every non-Integer reply being either a String or null; null is
		// handled just below.
		String	json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			Log.i("Server Response = " + json);
			try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					return null;
				} else {
					return jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
    }
    
	/**
	 * delete message from the conversation with friend
	 * @see [/message/delete_conversation_by_user.php]
	 */
	public static Object deleteConversation(Context context, int userId, String toUserId){
		if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
		// UserId comes from the parameter while Token comes from the shared User.user, so the two
		// must belong to the same account for the server to accept the call.
		String path = HOST + "message/delete_conversation_by_user.php?UserId=" 
						+ userId + "&Token=" + User.user.getToken() + "&ToUserId="
						+ toUserId;
		Log.i("Server path = " + path);
		// The message calls use longer timeout values (300) than the single-item calls that use
		// 120.
		Object object = ConnectionManager.connectToServer(path, 300, 300);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			Log.i("Server Response = " + json);
			try {
				JSONObject jObj = new JSONObject(json);
				if (jObj.getString(RESULT).equals(RESULT_SUCCESS)) {
					return null;
				} else {
					return jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
	}
	
	/**
	 * delete a message
	 * @see [/message/delete_message_by_id.php]
	 */
	public static Object deleteMessage(Context context, int userId, String messageId){
		if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
		// As with deleteConversation, the token is read from User.user, so this call needs a
		// logged-in user.
		String path = HOST + "message/delete_message_by_id.php?UserId=" 
						+ userId + "&Token=" + User.user.getToken() + "&MessageId="
						+ messageId;
		Log.i("Server path = " + path);
		Object object = ConnectionManager.connectToServer(path, 300, 300);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			Log.i("Server Response = " + json);
			try {
				JSONObject jObj = new JSONObject(json);
				if (jObj.getString(RESULT).equals(RESULT_SUCCESS)) {
					return null;
				} else {
					return jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
	}
    
    /**
     * Returns a BroadcastingInfo, or null. A successful reply with no "Info" object also gives
     * null, so callers cannot tell it apart from a failure.
     */
    public static Object getBroadcastingStreamInfo(Context context, String mediaId){
    	BroadcastingInfo info = null;
    	if(!Tools.checkInternetConnection(context)) return null;
    	try {
			// The id goes into the query string, so it is URL-encoded first. If encoding throws,
			// the raw id is used unchanged.
			mediaId = java.net.URLEncoder.encode(mediaId, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		};
    	final String path = HOST + "broadcast/get_stream_info.php?Name=" + mediaId;
		Log.i("Server path = " + path);
		Object object = ConnectionManager.connectToServer(path, 120, 120);
		Log.i("response = " + object);
		if(object instanceof String){
			try {
				String json = (String) object;
				final JSONObject obj = new JSONObject(json);
				// Any result other than "Success" stops here with null, without reading the
				// reason.
				if(!obj.getString(RESULT).equals(RESULT_SUCCESS)) return null;
				
				if(obj.has("Info")){
					final JSONObject infoObj = obj.getJSONObject("Info");
					info = new BroadcastingInfo();
					// Bitrate and ViewCount are optional; a missing one keeps the BroadcastingInfo
					// default.
					if(infoObj.has("Bitrate")) info.setBitrate(infoObj.getInt("Bitrate")); 
					if(infoObj.has("ViewCount")) info.setViewCount(infoObj.getInt("ViewCount")); 
				}
			} catch (JSONException e) {
				e.printStackTrace();
				info = null;
			}
		}
    	return info;
    }
    
	/**
	 * convert a json string into a channel object
	 */
	public static Channel getChannel(Context context, String json){
		Channel channel = null;
		// A null string gives null without parsing. Malformed JSON is logged and also gives null,
		// so callers see one failure value for both.
		if(json != null){
			try {
				JSONObject obj = new JSONObject(json);
				channel = getChannel(context, obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return channel;
	}
   
	/**
	 * convert a json object into a channel object
	 * @return the channel, null if parsing failed
	 */
    public static Channel getChannel(Context context, JSONObject obj){
    	// Each field is set only when its key is present, so absent keys leave the Channel
    	// constructor's defaults in place.
    	Channel ret = new Channel();
    	try {
	    	 if(obj.has("SongId")) ret.setChannelID(obj.getInt("SongId"));
	    	 if(obj.has("Name")) ret.setName(obj.getString("Name"));
	    	 if(obj.has("ImageURL")) ret.setImageUrl(obj.getString("ImageURL"));
	    	 if(obj.has("UserId")) ret.setUserId(obj.getInt("UserId"));
	    	 if(obj.has("Description")) ret.setDescription(obj.getString("Description"));
	    	 if(obj.has("URL")) ret.setUrl(obj.getString("URL"));
	    	 if(obj.has("ArtistId")) ret.setArtistId(obj.getInt("ArtistId"));
	    	 if(obj.has("LikeCount")) ret.setLikeCount(obj.getInt("LikeCount"));
	    	 if(obj.has("PublishedDate")) ret.setPublishedDate(obj.getString("PublishedDate"));
	    	 if(obj.has("ArtistName")) ret.setArtistName(obj.getString("ArtistName"));
	    	 // "Order" and lowercase "order" both feed setOrder. The lowercase one is read later,
	    	 // so it wins when a reply carries both.
	    	 if(obj.has("Order")) ret.setOrder(obj.getInt("Order"));
	    	 if(obj.has("ViewByAll")) ret.setViewByAll(obj.getInt("ViewByAll"));
	    	 if(obj.has("UserName")) ret.setUserName(obj.getString("UserName"));
	    	 if(obj.has("Code")) ret.setCode(obj.getString("Code"));
	    	 if(obj.has("Privacy")) ret.setPrivacy(obj.getInt("Privacy"));
	    	 if(obj.has("LastOnline")) ret.setLastOnline(obj.getString("LastOnline"));
	    	 if(obj.has("order")) ret.setOrder(obj.getInt("order"));
	    	 // Only a Type of exactly 1 marks the channel as broadcasting. Other values leave the
	    	 // flag at its default and do not clear it.
	    	 if(obj.has("Type")){
	    		 if(obj.getInt("Type") == 1) ret.setbBroadcasting(true);
	    	 }
	    	 if(obj.has("Language")) ret.setLanguage(obj.getString("Language"));
	    	 if(obj.has("SubtilePath")) ret.setSubtitlePath(obj.getString("SubtilePath"));
	    	 // The integer "EncryptedPassword" field goes to setEncryptedURL, while the separate
	    	 // "Encrypted" field, read further down, controls URL decryption in getChannels.
	    	 if(obj.has("EncryptedPassword")) ret.setEncryptedURL(obj.getInt("EncryptedPassword"));
	    	 if(obj.has("AverageRating")) {
	    		 double averageRating = obj.getDouble("AverageRating");
	    		 // BigDecimal.valueOf goes through the double's decimal string before narrowing,
	    		 // so a value such as 4.3 converts to the nearest float of 4.3.
	    		 ret.setAverageRating(BigDecimal.valueOf(averageRating).floatValue());
	    	 }
	    	 if(obj.has("RateCount")) ret.setRateCount(obj.getInt("RateCount"));
	    	 if(obj.has("Password")) ret.setPassword(obj.getString("Password"));
	    	 if(obj.has("ShowURL")) ret.setShowFullURL(obj.getInt("ShowURL"));
	    	 if(obj.has("Encrypted")) ret.setEncrypted(obj.getInt("Encrypted"));
	    	 if(obj.has("CategoryName")) ret.setCategoryName(obj.getString("CategoryName"));
	    	 if(obj.has("CategoryImagePath")) ret.setCategoryImagePath(obj.getString("CategoryImagePath"));
	    	 if(obj.has("CategoryId")) ret.setCategoryId(obj.getInt("CategoryId"));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
    	return ret;
    }
    
    /**
     * Returns a Channel, the server reason, or an error message. A "Channel" field that fails to
     * parse gives a null Channel, because getString returns the nested object's JSON text and
     * getChannel(String) re-parses it.
     */
    public static Object getChannelById(Context context, String channelId){
    	if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
    	final String getChannelByIdPath = HOST + "channel_v2/get_channel_by_id.php?ChannelId=" +  channelId;
		Log.i("Server path = " + getChannelByIdPath);
		Object object = ConnectionManager.connectToServer(getChannelByIdPath, 300, 300);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			Log.i("Server Response = " + json);
            try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
		           return getChannel(context, jObj.getString("Channel"));
				}else{
					return jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
    }
    
	/**
	 * Returns an ArrayList of Channel on success. A success reply without "UserChannels" returns
	 * the literal RESULT_FAIL text, and a decryption failure returns the decrypt_failed message
	 * instead of a partial list.
	 */
	public static Object getChannelOfOtherUser(Context context, int userId, int startIndex, int maxResult){
		if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
		final String getChannelOfOtherUserPath = HOST + "channel_v2/get_channels_of_user.php?TargetId=" + userId
				+ "&StartIndex=" + startIndex
				+ "&MaxResult=" + maxResult;
		Log.i("Server path = " + getChannelOfOtherUserPath);
		Object object = ConnectionManager.connectToServer(getChannelOfOtherUserPath, 300, 300);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			Log.i("Server Response = " + json);
            try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					if(jObj.has("UserChannels")){
						try {
							// getChannels can return null if the array text does not parse, so
							// callers must handle a null list as well as a String.
							return getChannels(context, jObj.getString("UserChannels"));
						} catch (BadPaddingException | InvalidKeyException e) {
							e.printStackTrace();
							return context.getString(R.string.decrypt_failed);
						}
					}else{
						return RESULT_FAIL;
					}
				}else{
					return jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
	}
	
	/**
	 * Parses a JSON array into Channels and decrypts the URL of every channel whose Encrypted flag
	 * is 1. It returns null for null input or an unparsable array. Entries that fail to parse or
	 * produce a null channel are skipped, so the list can be shorter than the array.
	 */
	private static ArrayList<Channel> getChannels(Context context, String json) throws BadPaddingException, InvalidKeyException{
		if(json == null) return null;
		ArrayList<Channel> channels = null;
		try {
			JSONArray obj = new JSONArray(json);
			final int len = obj.length();
			channels = new ArrayList<>();
			// One CryptLib instance and all three keys are built before the loop and shared by
			// every channel, so the date is read only once per list.
			CryptLib cryptLib;
			try {
				boolean isDecrypted = true;
				cryptLib = new CryptLib();
				// Today's key is tried first, then the next day's, then the previous day's. A URL
				// encrypted under an adjacent GMT day, for example near midnight, still decrypts.
				String key = getDecryptKey();
				String prevKey = getDecryptKeyWithPreviousDate();
				String nextKey = getDecryptKeyWithNextDate();
				for(int i = 0; i < len; i++){
					try {
						Channel channel = getChannel(context, obj.getJSONObject(i));
						if(channel != null){
							if(channel.getEncrypted() == 1){
								// isDecrypted is reset for each encrypted channel so that an
								// earlier failure does not skip the fallbacks for this one.
								isDecrypted = true;
								String url = channel.getUrl();
								try {
									String decryptedURL = cryptLib.decrypt(url, key , "");
									channel.setUrl(decryptedURL);
								} catch (BadPaddingException | InvalidKeyException e) {
									e.printStackTrace();
									isDecrypted = false;
								}
								if(!isDecrypted){
									try {
										String decryptedURL = cryptLib.decrypt(url, nextKey, "");
										channel.setUrl(decryptedURL);
										isDecrypted = true;
									} catch (BadPaddingException | InvalidKeyException e1) {
										e1.printStackTrace();
										isDecrypted = false;
									}
									if(!isDecrypted){
										// The previous-day attempt is not wrapped. If all three
										// keys fail, its BadPaddingException or
										// InvalidKeyException leaves this method, and the callers
										// replace the whole list with the decrypt_failed message.
										String decryptedURL = cryptLib.decrypt(url, prevKey, "");
										channel.setUrl(decryptedURL);
									}
								}
							}
							// Channels with Encrypted other than 1 are added with their URL
							// exactly as received.
							channels.add(channel);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (NoSuchAlgorithmException | NoSuchPaddingException
					| IllegalBlockSizeException
					| InvalidAlgorithmParameterException
					| UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return channels;
	}
	
	/**
	 * Parses an already-built JSONArray with no decryption step. It returns ArrayList of Object so
	 * the result can be mixed with header and placeholder rows. An empty array gives an empty list
	 * and null gives null.
	 */
	public static ArrayList<Object> getChannels(Context context, JSONArray array){
		if(array == null) return null;
		ArrayList<Object> channels = null;
		final int len = array.length();
		channels = new ArrayList<>();
		for(int i = 0; i < len; i++){
			try {
				Channel channel = getChannel(context, array.getJSONObject(i));
				if(channel != null)
					channels.add(channel);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return channels;
	}
	
	/**
	 * Fetches channels for a pipe-separated list of codes and stores them as the recent-channel
	 * list through Channel.setRecentChannel. It returns Integer 0 on success, even when no
	 * channels came back and the recent list was left unchanged.
	 */
	public static Object getChannelsByCodes(Context context, String codes){
    	if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
		String getChannelsByCodesPath = HOST + "channel_v2/get_channels_by_codes.php?Codes=" + codes;
		// When the global flag is on, Encrypted=1 is added to the query. The matching decryption
		// happens in getChannels for channels whose reply carries Encrypted 1.
		if(Global.g_encryptedRequest)
			getChannelsByCodesPath += "&Encrypted=1";
		Log.i("Server path = " + getChannelsByCodesPath);
		Object object = ConnectionManager.connectToServer(getChannelsByCodesPath, 300, 300);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			Log.i("Server Response = " + json);
            try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					ArrayList<Channel> channels = new ArrayList<Channel>();
					if(jObj.has("Channels")){
						channels = getChannels(context, jObj.getString("Channels"));
						if(channels != null && channels.size() > 0){
							// put the channels in the order of the requested codes
							String[] listCodes = codes.split("\\|");
							// The reply is reordered only when it has exactly one channel per
							// requested code. Otherwise the server's order is kept.
							if(listCodes.length == channels.size()){
								// This is a selection sort by code. With distinct codes, position
								// i is swapped with the channel matching listCodes[i], found at or
								// after i. For example, codes "B|A" and reply [A,B]: at i=0, B is
								// found at j=1 and swapped, giving [B,A]; at i=1, A is already at
								// j=1.
								for(int i = 0; i < listCodes.length; i++){
									for(int j = 0; j < channels.size(); j++){
										if(listCodes[i].equals(channels.get(j).getCode())){
											Channel tmp = channels.get(j);
											channels.set(j, channels.get(i));
											channels.set(i, tmp);
											break;
										}
									}
								}
							}
							Channel.setRecentChannel(channels);
						}
					}
					return 0;
				}else{
					return jObj.getString(REASON);
				}
			} catch (BadPaddingException | InvalidKeyException e) {
				e.printStackTrace();
				return context.getString(R.string.decrypt_failed);
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
	}
	
	/**
	 * Returns the playlist's channels from the "Songs" array. A success reply without "Songs"
	 * makes getString throw, which ends as the parse-error message.
	 */
	public static Object getChannelsByPlaylist(Context context, int playlistId, int startIndex, int maxResult){
		Log.i("StartIndex = " + startIndex);
		if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
		final String getChannelByPlaylistPath = HOST + "channel_v2/get_channels_by_playlist.php?PlaylistId=" + playlistId
																+ "&StartIndex=" + startIndex + "&MaxResult=" + maxResult;
		Log.i("Server path = " + getChannelByPlaylistPath);
		Object object = ConnectionManager.connectToServer(getChannelByPlaylistPath, 300, 300);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			Log.i("Server Response = " + json);
            try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					try {
						return getChannels(context, jObj.getString("Songs"));
					} catch (BadPaddingException | InvalidKeyException e) {
						e.printStackTrace();
						return context.getString(R.string.decrypt_failed);
					}
				}else{
					return jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
	}
	
    /**
     * Fills the shared user and favourite channel lists instead of returning them, and returns
     * Integer 0 on success. A list whose key is absent is left untouched.
     */
    public static Object getChannelsByUser(Context context, int userId, String token, int targetId, int recentId){
    	if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
    	final String getChannelByUserPath = HOST + "channel_v2/get_channels.php?"
    			+ "UserId=" + userId
    			+ "&Token=" + token
    			+ "&TargetId=" + targetId
    			+ "&RecentId=" + recentId;
		Log.i("Server path = " + getChannelByUserPath);
		Object object = ConnectionManager.connectToServer(getChannelByUserPath, 300, 300);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			Log.i("Server Response = " + json);
            try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					try {
						if(jObj.has("UserChannels")){
	                		// The user list is stored before the favourite list is decrypted. If
	                		// the favourite list then fails with decrypt_failed, the user list has
	                		// already been replaced.
	                		Channel.setUserChannel(getChannels(context, jObj.getString("UserChannels")));
	                	}
						if(jObj.has("FavChannels")){
							Channel.setFavChannel(getChannels(context, jObj.getString("FavChannels")));
						}
					} catch (BadPaddingException | InvalidKeyException e1) {
						e1.printStackTrace();
						return context.getString(R.string.decrypt_failed);
					}
					return 0;
				}else{
					return jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
    }
    
    /**
     * key to decrypt channel urls: md5 of the GMT date (yyyyMMdd) followed by the server seed, reversed
     * @return the key, null if there is no seed
     */
    private static String getDecryptKey(){
    	// The steps below move the instant by the local offset so that the formatter, which still
    	// uses the default zone, prints the GMT wall-clock date. For example, at 02:00 on the 5th
    	// in a zone 7 hours ahead with no DST, subtracting 7 hours gives 19:00 on the 4th, so the
    	// date text is the 4th.
    	Calendar calendar = Calendar.getInstance();
    	TimeZone localZone = calendar.getTimeZone();
    	TimeZone gmtZone = TimeZone.getTimeZone("GMT+0");
    	calendar.setTimeZone(localZone);
    	// shift the local time to GMT
    	calendar.add(Calendar.MILLISECOND, localZone.getRawOffset() * -1);
    	// The DST test is made on the already-shifted time and removes the DST saving too, so
    	// daylight-saving zones land on GMT as well.
    	if(localZone.inDaylightTime(calendar.getTime()))
    		calendar.add(Calendar.MILLISECOND, calendar.getTimeZone().getDSTSavings() * -1);
    	// "GMT+0" has zero offset and no DST, so these two steps add nothing and the result stays
    	// on GMT.
    	calendar.add(Calendar.MILLISECOND, gmtZone.getRawOffset());
    	if(gmtZone.inDaylightTime(calendar.getTime()))
    		calendar.add(Calendar.MILLISECOND, gmtZone.getDSTSavings());
    	String date = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
    	// The seed is checked only after the date is formatted. With no seed the key is null, and
    	// getChannels then passes that null to decrypt.
    	if(ServerConfig.seed == null || ServerConfig.seed.length() == 0) return null;
    	String md5 = CryptLib.md5(date + ServerConfig.seed);
    	StringBuilder key = new StringBuilder(md5.length());
    	// Reverses the hash text character by character; for example "a1b2" becomes "2b1a".
    	for(int i = md5.length() - 1; i >= 0; i--)
    		key.append(md5.charAt(i));
    	return key.toString();
    }
    
    /**
     * same as getDecryptKey but with the local date
     */
    private static String getDecryptKeyWithLocalTime(){
    	Calendar calendar = Calendar.getInstance();
    	String date = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
    	if(ServerConfig.seed == null || ServerConfig.seed.length() == 0) return null;
    	String md5 = CryptLib.md5(date + ServerConfig.seed);
    	StringBuilder key = new StringBuilder(md5.length());
    	for(int i = md5.length() - 1; i >= 0; i--)
    		key.append(md5.charAt(i));
    	return key.toString();
    }
    
    /**
     * same as getDecryptKey but for the next day
     */
    private static String getDecryptKeyWithNextDate(){
    	Calendar calendar = Calendar.getInstance();
    	// Calendar is lenient by default, so adding one day rolls over month ends; for example day
    	// 31 of January plus one becomes 1 February.
    	calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
    	TimeZone localZone = calendar.getTimeZone();
    	TimeZone gmtZone = TimeZone.getTimeZone("GMT+0");
    	calendar.setTimeZone(localZone);
    	// shift the local time to GMT
    	calendar.add(Calendar.MILLISECOND, localZone.getRawOffset() * -1);
    	if(localZone.inDaylightTime(calendar.getTime()))
    		calendar.add(Calendar.MILLISECOND, calendar.getTimeZone().getDSTSavings() * -1);
    	calendar.add(Calendar.MILLISECOND, gmtZone.getRawOffset());
    	if(gmtZone.inDaylightTime(calendar.getTime()))
    		calendar.add(Calendar.MILLISECOND, gmtZone.getDSTSavings());
    	String date = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
    	if(ServerConfig.seed == null || ServerConfig.seed.length() == 0) return null;
    	String md5 = CryptLib.md5(date + ServerConfig.seed);
    	StringBuilder key = new StringBuilder(md5.length());
    	for(int i = md5.length() - 1; i >= 0; i--)
    		key.append(md5.charAt(i));
    	return key.toString();
    }
    
    /**
     * same as getDecryptKey but for the previous day
     */
    private static String getDecryptKeyWithPreviousDate(){
    	Calendar calendar = Calendar.getInstance();
    	// Setting DAY_OF_MONTH to 0 on the 1st rolls back to the last day of the previous month
    	// under the default lenient Calendar.
    	calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
    	TimeZone localZone = calendar.getTimeZone();
    	TimeZone gmtZone = TimeZone.getTimeZone("GMT+0");
    	calendar.setTimeZone(localZone);
    	// shift the local time to GMT
    	calendar.add(Calendar.MILLISECOND, localZone.getRawOffset() * -1);
    	if(localZone.inDaylightTime(calendar.getTime()))
    		calendar.add(Calendar.MILLISECOND, calendar.getTimeZone().getDSTSavings() * -1);
    	calendar.add(Calendar.MILLISECOND, gmtZone.getRawOffset());
    	if(gmtZone.inDaylightTime(calendar.getTime()))
    		calendar.add(Calendar.MILLISECOND, gmtZone.getDSTSavings());
    	String date = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
    	if(ServerConfig.seed == null || ServerConfig.seed.length() == 0) return null;
    	String md5 = CryptLib.md5(date + ServerConfig.seed);
    	StringBuilder key = new StringBuilder(md5.length());
    	for(int i = md5.length() - 1; i >= 0; i--)
    		key.append(md5.charAt(i));
    	return key.toString();
    }
    
    /**
     * Returns an ArrayList of Object for list display. When "Channels" parses to an empty or null
     * list, a single ShowMore "No result" row is returned instead, and a success reply without
     * "Channels" gives an empty list.
     */
    public static Object getFeatured(Context context, int type){
    	if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
		String getFeaturedPath = HOST + "channel_v2/featured.php?Type=" + type;
		if(Global.g_encryptedRequest)
			getFeaturedPath += "&Encrypted=1";
		Log.i("Server path = " + getFeaturedPath);
		Object object = ConnectionManager.connectToServer(getFeaturedPath, 300, 300);
		
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			Log.i("Server Response = " + json);
            try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					 ArrayList<Object> objs = new ArrayList<Object>();
					 if(jObj.has("Channels")){
						 ArrayList<Channel> channels = getChannels(context, jObj.getString("Channels"));
						 if(channels != null && !channels.isEmpty())
							 objs.addAll(channels);
						 else
							 objs.add(new ListAdapter.ShowMore("No result"));
					 }
	                return objs;
				}else{
					return jObj.getString(REASON);
				}
			} catch (BadPaddingException | InvalidKeyException e) {
					e.printStackTrace();
					return context.getString(R.string.decrypt_failed);
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
    }

	/**
	 * convert a json string into a playlist object
	 */
	private static Playlist getPlaylist(Context context, String json){
		Playlist object = null;
		if(json != null){
			try {
				JSONObject jObj = new JSONObject(json);
				object = getPlaylist(context, jObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
   
	/**
	 * convert a json object into a playlist object
	 * @param obj - json object
	 * @return the playlist object
	 */
    private static Playlist getPlaylist(Context context, JSONObject obj){
    	if(obj == null) return null;
    	Playlist playlist = new Playlist();
    	try {
	    	 if(obj.has("UserId")) playlist.setUserId(obj.getInt("UserId"));
	    	 if(obj.has("ArtistId")) playlist.setAritistId(obj.getInt("ArtistId"));
	    	 if(obj.has("PlaylistId")) playlist.setPlaylistId(obj.getInt("PlaylistId"));
	    	 if(obj.has("LikeCount")) playlist.setLikeCount(obj.getInt("LikeCount"));
	    	 if(obj.has("Thumbnail")) playlist.setThumbnail(obj.getString("Thumbnail"));
	    	 if(obj.has("ViewAllTime")) playlist.setViewAllTime(obj.getInt("ViewAllTime"));
	    	 if(obj.has("Privacy")) playlist.setPrivacy(obj.getInt("Privacy"));
	    	 if(obj.has("CountryCode")) playlist.setCountryCode(obj.getString("CountryCode"));
	    	 if(obj.has("Description")) playlist.setDescription(obj.getString("Description"));
	    	 if(obj.has("Name")) playlist.setName(obj.getString("Name"));
	    	 if(obj.has("URL")) playlist.setUrl(obj.getString("URL"));
	    	 if(obj.has("PublishedDate")) playlist.setPublishedDate(obj.getString("PublishedDate"));
	    	 if(obj.has("ChannelNumber")) playlist.setChannelNumber(obj.getInt("ChannelNumber"));
	    	 if(obj.has("UserName")) playlist.setUserName(obj.getString("UserName"));
	    	 // The server's "CountByWeek" value is stored as the playlist's view count for the
	    	 // week.
	    	 if(obj.has("CountByWeek")) playlist.setViewThisWeek(obj.getInt("CountByWeek"));

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
    	return playlist;
    }
   
    /**
     * Returns a ProVersionInfo built from the nested "Info" object, the server reason, or an error
     * message. A success reply without "Info" returns a fixed retry message.
     */
    public static Object getProVersionInfo(Context context, int orderId){
    	if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
		final String getAdsDirectInfoPath = HOST_SALES + "get_proversion_info.php?OrderId=" + orderId;
		Log.i("Server path = " + getAdsDirectInfoPath);
		Object object = ConnectionManager.connectToServer(getAdsDirectInfoPath, 120, 120);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			Log.i("Server Response = " + json);
			try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					if(jObj.has("Info")){
						// "Info" is read as text and parsed again, so the server may send it as a
						// nested object or as a JSON string.
						JSONObject infoObj = new JSONObject(jObj.getString("Info"));
						ProVersionInfo pInfo = new ProVersionInfo();
						if(infoObj.has("ExpiredDate")) {
							String expiredDate = infoObj.getString("ExpiredDate");
							// An all-zero date is shown as "Forever"; any other value is passed
							// through as received.
							if(expiredDate.equals("0000-00-00")){
								pInfo.setExpiredDate("Forever");
							}else{
								pInfo.setExpiredDate(expiredDate);
							}
						}
						if(infoObj.has("PurchaseDate")) pInfo.setPurchaseDate(infoObj.getString("PurchaseDate"));
						if(infoObj.has("PurchaseMethodStr")) pInfo.setPurchaseMethod(infoObj.getString("PurchaseMethodStr"));
						if(infoObj.has("PurchaseInfo")) pInfo.setPurchaseInfo(infoObj.getString("PurchaseInfo"));
						if(infoObj.has("DeviceNumber")) pInfo.setActiveDevice(infoObj.getInt("DeviceNumber"));
						// CustomerType is read through Tools.getIntFromJson instead of getInt,
						// unlike the other integer fields here.
						if(infoObj.has("CustomerType")) pInfo.setCustomerType(Tools.getIntFromJson(infoObj, "CustomerType"));
						return pInfo;
					}else{
						return "Get infomation failed. Try again!";
					}
				}else{
					return jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		
		}
	}
	
    /**
     * Posts the customer and device details and returns a ProKey on success. The key stays null
     * and the order id stays -1 when the reply lacks them, so callers must check both.
     */
    public static Object getProVersionKey(Context context, String customerName, String customerType, 
    										String appId, String imei, String appVersion){
    	if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
    	final String path = HOST_SALES + "get_proversion_key.php";
		Log.i("Server path = " + path);
		
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("CustomerName", customerName));
		pairs.add(new BasicNameValuePair("CustomerType", customerType));
		pairs.add(new BasicNameValuePair("ApplicationId", appId));
		// The device identifier is hashed with Utils.md5 before sending, so only its digest leaves
		// the device.
		pairs.add(new BasicNameValuePair("IMEI", Utils.md5(imei)));
		pairs.add(new BasicNameValuePair("ApplicationVersion", appVersion));
		Object object = ConnectionManager.connectToServer(path, pairs, 300, 300);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			Log.i("Server Response = " + json);
			try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					String key = null;
					int orderId = -1;
					if(jObj.has("Key")) {
						key = jObj.getString("Key");
					}
					if(jObj.has("OrderId")) {
						orderId = jObj.getInt("OrderId");
					}
					if(jObj.has("Info")){
						// The purchase "Info" is only logged and not returned to the caller.
						Log.i("Info Purchase = " + jObj.getString("Info"));
					}
					return new ProKey(key, orderId);
				}else{
					return jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		
		}
    }
    
	/**
	 * convert a rating in json format to a Rating object
	 * @param context - context to get resource
	 * @param obj - rating in json format
	 * @return rating object
	 */
	private static Rating getRating(Context context, JSONObject obj){
		if(obj == null) return null;
		Rating rating = new Rating();
		try {
			if(obj.has("UserId")) rating.setUserId(obj.getInt("UserId"));
			if(obj.has("SongId")) rating.setSongId(obj.getInt("SongId"));
			// The rate is narrowed to float through its decimal form, as with AverageRating in
			// getChannel.
			if(obj.has("Rate")) rating.setRating(BigDecimal.valueOf(obj.getDouble("Rate")).floatValue());
			if(obj.has("Comment")) rating.setComment(obj.getString("Comment"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return rating;
	}
	
	/**
	 * get rating of the logged in user for the channel
	 * @param context - context to get resource
	 * @param userId - user id
	 * @param channelId - channel id
	 * @return - Rating (or null) if success, String if failed
	 */
	public static Object getRating(Context context, int userId, int channelId){
		if(User.user == null)
			return context.getString(R.string.error_login_request);
		if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
		final String getChannelRatingPath = HOST + "channel_v2/get_rating_of_channel_by_user.php?"
												+ "UserId=" + User.user.getUserId()
												+ "&Token=" + User.user.getToken()
												+ "&SongId=" + channelId;
		Log.i("Server path = " + getChannelRatingPath);
		Object object = ConnectionManager.connectToServer(getChannelRatingPath, 120, 120);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			Log.i("Server Response = " + json);
            try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					Rating rating = null;
					if(jObj.has("Rating")){
						// "Rating" is read with getJSONObject, so it must be a real nested object;
						// a string value throws and gives the parse-error message.
						rating = getRating(context, jObj.getJSONObject("Rating"));
					}
					// A success with no "Rating" key returns null, meaning the user has not rated
					// this channel. This is distinct from a String error.
					return rating;
				}
				else{
					return jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
	}
	
	/**
	 * get user by user id
	 * @param context - context to get resource
	 * @param userId - user id
	 * @return User class if success, a String explains the error if failed
	 */
	public static Object getUserInfo(Context context, int userId){
		// This default message is returned when the reply succeeds but has no "User" key. If
		// userFromJSONObj fails, result becomes null instead.
		Object result = "Get infomation failed. Try again!";
		if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
		final String getUserPath = HOST + "user/get_user.php?TargetId=" + userId;
		Log.i("Server path = " + getUserPath);
		Object object = ConnectionManager.connectToServer(getUserPath, 120, 120);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			result = context.getString(R.string.error_connection);
		}else{
            try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					if(jObj.has("User")){
						User user = userFromJSONObj(context, new JSONObject(jObj.getString("User")));
						result =  user;
					}
				}else{
					result =  jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = context.getString(R.string.error_parse_json_obj);
			}
		}
		return result;
	}
	
	/**
	 * like/unlike a channel
	 * @param context - context to get String resource
	 * @param songId - channel id
	 * @param bLike - true to like, false to unlike 
	 * @return null if succesfully, a String explains the error if failed
	 */
	public static Object likeChannel(Context context, int songId, boolean bLike){
		if(User.user == null)
			return context.getString(R.string.error_login_request);
		if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
    	// Like is sent as 1 for true and 0 for false.
    	final String likeChannelPath = HOST + "channel_v2/like_channel.php?" 
    											+ "UserId=" + User.user.getUserId()
    											+ "&Token=" + User.user.getToken()
    											+ "&SongId=" + songId 
    											+ "&Like=" + (bLike ? 1 : 0);
		Log.i("Server path = " + likeChannelPath);
		Object object = ConnectionManager.connectToServer(likeChannelPath, 120, 120);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			Log.i("Server Response = " + json);
			try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					return null;
				}
				else{
					return jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
	}
	
	/**
	 * Sends purchase details for logging and does not report the result; the response is only
	 * logged.
	 */
	public static void logAmazonPurchase(Context context, String userKey, String sku, String purchaseToken){
		if(!Tools.checkInternetConnection(context)) return;
		
		// Here we do the URL encoding
	    try {
			// All three values are encoded in one try block. If one throws, the values already
			// encoded stay encoded and the rest are sent raw.
			userKey = java.net.URLEncoder.encode(userKey, "UTF-8");
			sku = java.net.URLEncoder.encode(sku, "UTF-8");
			purchaseToken = java.net.URLEncoder.encode(purchaseToken, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    
		final String path = HOST_SALES +  "amazonpurchase/log_purchase.php?"
				+ "UserId=" + userKey
				+ "&SKU=" + sku
				+ "&PurchaseToken=" + purchaseToken;
		Log.i("Server path = " + path);
		Object object = ConnectionManager.connectToServer(path, 120, 120);
		Log.i("Log purchase response = " + object);
	}
	
	
	/**
	 * login with a facebook id
	 * @param context - context to get resource
	 * @param facebookId - facebook id of the user
	 * @return User class if success, a String explains the error if failed
	 */
	public static Object loginFacebook(Context context, String facebookId){
		// Returns a User or an error String. A success reply without "User" throws in getString,
		// and a User that fails to parse is also reported as a parse error.
		if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
    	final String loginFacebookPath = HOST + "user/login.php?Type=1&FacebookId=" + facebookId;
		Log.i("Server path = " + loginFacebookPath);
		Object object = ConnectionManager.connectToServer(loginFacebookPath, 120, 120);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					User user = userFromJSONObj(context, new JSONObject(jObj.getString("User")));
					if(user == null){
						return context.getString(R.string.error_parse_json_obj);
					}
					return user;
				}else{
					return jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
	}
	
	/**
	 * login with email and password
	 * @param context - context to get resource
	 * @param email - email of the user
	 * @param password - password of the user, sent as md5
	 * @return User class if success, a String explains the error if failed
	 */
	public static Object loginMDC(Context context, String email, String password){
		if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
		
		try {
			email = java.net.URLEncoder.encode(email, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
    	// The password is sent only as its Utils.md5 digest, and the email is URL-encoded first
    	// because it goes into the query string.
    	final String loginMDCPath = HOST + "user/login.php?Type=0&Email=" + email + "&Password=" + Utils.md5(password);
		// The logged path leaves out the Password parameter, so the digest does not appear in the
		// log.
		Log.i("Server path = " + HOST + "user/login.php?Type=0&Email=" + email);
		Object object = ConnectionManager.connectToServer(loginMDCPath, 120, 120);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					User user = userFromJSONObj(context, new JSONObject(jObj.getString("User")));
					if(user == null){
						return context.getString(R.string.error_parse_json_obj);
					}
					return user;
				}else{
					return jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
	}
	
	/**
	 * rate and comment a channel
	 * @param context - context to get resource
	 * @param userId - user id
	 * @param channelId - channel id
	 * @param rating - rating score
	 * @param comment - user's comment
	 * @return null if successfully, a string explains the error if failed
	 */
	public static Object rateChannel(Context context, int userId, int channelId, float rating, String comment){
		if(User.user == null)
			return context.getString(R.string.error_login_request);
		if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
		try {
			// The comment is free text and is URL-encoded before it goes into the query. The login
			// check comes first because the request uses User.user's id and token.
			comment = java.net.URLEncoder.encode(comment, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
    	final String rateChannelPath = HOST + "channel_v2/rate_channel.php?" 
    											+ "UserId=" + User.user.getUserId()
    											+ "&Token=" + User.user.getToken()
    											+ "&SongId=" + channelId 
    											+ "&Rate=" + rating
    											+ "&Comment=" + comment;
		Log.i("Server path = " + rateChannelPath);
		Object object = ConnectionManager.connectToServer(rateChannelPath, 120, 120);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			Log.i("Server Response = " + json);
			try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					return null;
				}
				else{
					return jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
	}
	
	/**
	 * register by facebook id
	 * @param context - context to get resource
	 * @param facebookId - facebook id of the user
	 * @param userName - user name
	 * @return "Success" if successfully, a String explains the error if failed
	 */
	public static String registerFacebook(Context context, String facebookId, String userName){
		if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
		try {
			userName = java.net.URLEncoder.encode(userName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
    	final String registerFacebookPath = HOST + "user/register_user.php?"
    			+ "Nickname=" + userName
    			+ "&FacebookId=" + facebookId
    			+ "&Type=1";
		Log.i("Server path = " + registerFacebookPath);
		Object object = ConnectionManager.connectToServer(registerFacebookPath, 120, 120);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					return "Success";
				}else{
					return jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
	} 
	
	/**
	 * register by email
	 * @param context - context to get resource
	 * @param userName - user name
	 * @param email - email account to register
	 * @param password - password
	 * @return "Success" if successfully, a String explains the error if failed
	 */
	public static String registerMDC(Context context, String userName, String email, String password){
		if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
		try {
			userName = java.net.URLEncoder.encode(userName, "UTF-8");
			email = java.net.URLEncoder.encode(email, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	final String registerMDCPath = HOST + "user/register_user.php?"
    										+ "Nickname=" + userName
    										+ "&Email=" + email
    										+ "&Password=" + Utils.md5(password)
    										+ "&Type=0";
		Log.i("Server path = " + HOST + "user/register_user.php?Nickname=" + userName + "&Email=" + email + "&Type=0");
		Object object = ConnectionManager.connectToServer(registerMDCPath, 120, 120);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					return "Success";
				}else{
					return jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
	}
	
	/**
	 * search channels, broadcasts, playlists and channels by code
	 * @param context - context to get resource
	 * @param keyword - keyword used to search
	 * @param type - 0 to get all kinds grouped under category headers
	 * @param startIndex - index of the first result
	 * @param maxResult - number of result to get from server
	 * @return - a list of the results if success, a String explains the error if failed
	 */
	public static Object search(Context context, String keyword, int type, int startIndex, int maxResult){
		Log.i("startIndex = " + startIndex);
		if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
		// on Google devices only the user's own and favourite channels are searched
		if(Device.deviceVendor.equals(Constants.DEVICE_GOOGLE)){
			//must login to search
			if(User.user == null) return "Please Login";
			// This local branch ignores type, startIndex and maxResult. It does a case-insensitive
			// substring match on names, favourites first and then the user's own channels, so a
			// channel in both lists appears twice. An empty match returns the text "No Stream".
			ArrayList<Channel> results = new ArrayList<Channel>();
			if(Channel.favChannels != null){
				for(Channel channel : Channel.favChannels){
					if(channel.getName().toLowerCase().contains(keyword.toLowerCase())){
						results.add(channel);
					}
				}
			}
			if(Channel.userChannels != null){
				for(Channel channel : Channel.userChannels){
					if(channel.getName().toLowerCase().contains(keyword.toLowerCase())){
						results.add(channel);
					}
				}
			}
			if(results.isEmpty()) return "No Stream";
			return results;
		}
		
		try {
			// Encoding happens only after the local branch, so local matching uses the raw
			// keyword.
			keyword = java.net.URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String searchPath = HOST + "channel_v2/search_channels.php?"
													+ "Name=" + keyword
													+ "&StartIndex=" + startIndex 
													+ "&MaxResult=" + maxResult
													+ "&Type=" + type;
		
    	if(Global.g_encryptedRequest)
    		searchPath += "&Encrypted=1";
		
		Log.i("Server path = " + searchPath);
		Object object = ConnectionManager.connectToServer(searchPath, 300, 300);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			Log.i("Server Response = " + json);
            try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					ArrayList<Object> objects = new ArrayList<Object>();
					if(jObj.has("Channels")){
						ArrayList<Channel> channels = getChannels(context, jObj.getString("Channels"));
						// With type 0 each section becomes a Category header, its items, and then
						// a "More …" row when there are at least 5 items, or a "No result" row
						// when there are none. For example, 7 channels give a header, 7 rows and a
						// "More channels" row, 9 entries in all. Other types return a flat list
						// with no headers.
						if(type == 0){
							objects.add(new Category(-1, "Channels"));
							if(channels != null && !channels.isEmpty()){
								objects.addAll(channels);
								if(channels.size() >= 5)
									objects.add(new ListAdapter.ShowMore("More channels"));
							}
							else
								objects.add(new ListAdapter.ShowMore("No result"));
						}else{
							if(channels!=null)
								objects.addAll(channels);
						}
					}
					if(jObj.has("Broadcasts")){
						ArrayList<Channel> channels = getChannels(context, jObj.getString("Broadcasts"));
						if(type == 0){
							objects.add(new Category(-1, "Broadcasts"));
							if(channels != null && !channels.isEmpty()){
								objects.addAll(channels);
								if(channels.size() >= 5)
									objects.add(new ListAdapter.ShowMore("More broadcasts"));
							}
							else
								objects.add(new ListAdapter.ShowMore("No result"));
						}else{
							if(channels!=null)
								objects.addAll(channels);
						}
						
					}
					if(jObj.has("Playlists")){
						ArrayList<Playlist> playlists = new ArrayList<Playlist>();
						// Playlists are parsed directly and not decrypted. An entry that
						// getPlaylist rejects is skipped, but an element that is not an object
						// throws and fails the whole search.
						JSONArray jsonArr = new JSONArray(jObj.getString("Playlists"));
						int numItems = jsonArr.length();
						Playlist playlist;
						for(int i = 0; i < numItems; i ++) {
							playlist = getPlaylist(context, jsonArr.getJSONObject(i));
							if(playlist != null){
								playlists.add(playlist);
							}
						}
						if(type == 0){
							objects.add(new Category(-1, "Playlists"));
							if(playlists.isEmpty()) objects.add(new ListAdapter.ShowMore("No result"));
							else{
								objects.addAll(playlists);
								if(playlists.size() >= 5)
									objects.add(new ListAdapter.ShowMore("More playlists"));
							}
						}else{
							objects.addAll(playlists);
						}
					}
					// Sections are always appended in the order Channels, Broadcasts, Playlists,
					// Codes, and each appears only when its key is in the reply.
					if(jObj.has("Codes")){
						ArrayList<Channel> channels = getChannels(context, jObj.getString("Codes"));
						if(type == 0){
							objects.add(new Category(-1, "Channels by code"));
							if(channels != null && !channels.isEmpty()){
								objects.addAll(channels);
								if(channels.size() >= 5)
									objects.add(new ListAdapter.ShowMore("More channels by code"));
							}
							else
								objects.add(new ListAdapter.ShowMore("No result"));
						}else{
							if(channels!=null)
								objects.addAll(channels);
						}
					}
	                return objects;
				}
				else{
					return jObj.getString(REASON);
				}
			} catch (BadPaddingException | InvalidKeyException e) {
				e.printStackTrace();
				return context.getString(R.string.decrypt_failed);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
	}
	
	/**
	 * update ads lock
	 * @param context
	 * @param locked to set locked=true
	 */
	public static void updateAdsLockDetector(Context context, boolean locked){
		// Reports the lock state as 1 or 0 and does not report back; the reply is only logged.
		if(!Tools.checkInternetConnection(context)) return;
		
		int i_locked = locked ? 1 : 0;
		
    	// This call uses its own host literal instead of HOST_ADS, and sends the device identifier
    	// only as an md5 digest.
    	final String path = "http://streamhost.example/ads/update_adslock.php?"
    							+ "ApplicationId=" + Device.packageName 
    							+ "&Lock=" + i_locked
    							+ "&IMEI=" + Utils.md5(Utils.getImei_AndroidId(context));
    	
		Log.i("Server path = " + path);
		Object object = ConnectionManager.connectToServer(path, 120, 120);
		Log.i("json = " + object);
	}
	
	/**
	 * Sends the AdsManager counters as parallel lists, one entry per ADS_TYPE in the same order,
	 * so the server matches entries by position.
	 */
	public static void updateAdsTracking(Context context){
		if(!Tools.checkInternetConnection(context))
			return;

		String type = "";
		String error = "";
		String click = "";
		String request = "";
		String receiver = "";
		// For each type the map values are appended with a trailing space; a type missing from a
		// map appends the text "null".
		for(String adType:AdsManager.ADS_TYPE){
			type += adType + " ";
			error += AdsManager.adsErrors.get(adType) + " ";
			click += AdsManager.adsClicks.get(adType) + " ";
			request += AdsManager.adsRequests.get(adType) + " ";
			receiver += AdsManager.adsReceivers.get(adType) + " ";
		}

		// We trim all strings before sending to server
		String sType = type.trim();
		String sError = error.trim();
		String sClick = click.trim();
		String sRequest = request.trim();
		String sReceiver = receiver.trim();

		// We replace space character by _ character
		sType = sType.replaceAll(" ", "_");
		sError = sError.replaceAll(" ", "_");
		sClick = sClick.replaceAll(" ", "_");
		sRequest = sRequest.replaceAll(" ", "_");
		sReceiver = sReceiver.replaceAll(" ", "_");

		// We log these strings
		Log.i("Type=" + sType);
		Log.i("Click=" + sClick);
		Log.i("Receiver=" + sReceiver);
		Log.i("Request=" + sRequest);
		Log.i("Error=" + sError);

		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("Type", sType));
		// ApplicationId is a fixed name here, while other calls send Device.packageName.
		pairs.add(new BasicNameValuePair("ApplicationId", "Live Media Player"));
		pairs.add(new BasicNameValuePair("Error", sError));
		pairs.add(new BasicNameValuePair("Click", sClick));
		pairs.add(new BasicNameValuePair("Request", sRequest));
		pairs.add(new BasicNameValuePair("Receiver", sReceiver));

		final String updatePath = HOST_ADS + "update_ads_tracking.php";

		Log.i("Server path = " + updatePath);
		Object object = ConnectionManager.connectToServer(updatePath, pairs, 120, 120);
		Log.i("json = " + object);
	}
	
	
    /**
     * add a channel
     * @param context - application context
     * @param channelName - channel name
     * @param channelDescription - description of the channel
     * @param channelUrl - url of the channel
     * @param channelPrivacy - privacy of the channel
     * @param type - channel type, 1 for a broadcast
     * @param countryCode - language of the channel
     * @param password - password of the channel, not sent if empty
     * @param showFullURL - whether the url is shown
     * @param categoryId - category of the channel
     * @return - the new channel if success, a String explains the error if failed 
     */
    public static Object addChannel(Context context, String channelName, String channelDescription, String channelUrl, int channelPrivacy, int type, String countryCode, String password, int showFullURL, int categoryId){
		if(User.user == null)
			return context.getString(R.string.error_login_request);
    	if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
    	
    	// The trailing "?" is left on the path, but all parameters travel as POST pairs.
    	final String uploadChannelPath = HOST + "channel_v2/add_channel.php?";
		Log.i("Server path = " + uploadChannelPath);
		ArrayList<NameValuePair> opts = new ArrayList<>();
		opts.add(new BasicNameValuePair("Privacy", String.valueOf(channelPrivacy)));
		opts.add(new BasicNameValuePair("Name", channelName));
		opts.add(new BasicNameValuePair("Description", channelDescription));
		opts.add(new BasicNameValuePair("URL", channelUrl));
		opts.add(new BasicNameValuePair("UserId", String.valueOf(User.user.getUserId())));
		opts.add(new BasicNameValuePair("Token", User.user.getToken()));
		opts.add(new BasicNameValuePair("Type", String.valueOf(type)));
		opts.add(new BasicNameValuePair("Language", countryCode));
		opts.add(new BasicNameValuePair("ShowURL", String.valueOf(showFullURL)));
		opts.add(new BasicNameValuePair("CategoryId", String.valueOf(categoryId)));

		// Password is sent only when it is non-empty, so a channel created without one has no
		// password field at all.
		if(password != null && password.length() > 0)
			opts.add(new BasicNameValuePair("Password", password));
		Object object = ConnectionManager.connectToServer(uploadChannelPath, opts, 120, 120);
		if (object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if (json == null)
			return context.getString(R.string.error_connection);
		Log.i("Server Response = " + json);
		
		try {
			JSONObject jObj = new JSONObject(json);
			if (jObj.getString(RESULT).equals(RESULT_SUCCESS)) {
				// The returned Channel is built from the submitted values plus the server's "Code"
				// and "ChannelId". Privacy, language, category and the other local fields are not
				// set on it.
				Channel channel = new Channel();
				channel.setName(channelName);
				channel.setDescription(channelDescription);
				channel.setUrl(channelUrl);
				channel.setType(type);
				if (jObj.has("Code")) {
					String code = jObj.getString("Code");
					channel.setCode(code);
					// a broadcast is played from the edge server by its code
					if (type == 1) {
						channel.setUrl(ServerConfig.edgeServer + code);
					}
				}
				if (jObj.has("ChannelId")) {
					channel.setChannelID(jObj.getInt("ChannelId"));
				}
				return channel;
			}
			return jObj.getString(REASON);
		} catch (JSONException e) {
			e.printStackTrace();
			return context.getString(R.string.error_parse_json_obj);
		}
	}
    
	/**
	 * Returns null on success and an error String otherwise. Unlike addChannel, Password is always
	 * sent, even when null or empty.
	 */
	public static Object updateChannel(Context context, String channelName, String channelDescription, String channelUrl, int channelPrivacy, int channelId, String countryCode, String password, int showFullURL, int categoryId){
		if(User.user == null)
			return context.getString(R.string.error_login_request);
    	if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
    	
    	final String updateChannelPath = HOST + "channel_v2/update_channel.php";
		Log.i("Server path = " + updateChannelPath);
		
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("Privacy", String.valueOf(channelPrivacy)));
		pairs.add(new BasicNameValuePair("Name", channelName));
		pairs.add(new BasicNameValuePair("Description", channelDescription));
		pairs.add(new BasicNameValuePair("URL", channelUrl));
		pairs.add(new BasicNameValuePair("UserId", String.valueOf(User.user.getUserId())));
		pairs.add(new BasicNameValuePair("Token", User.user.getToken()));
		pairs.add(new BasicNameValuePair("ChannelId", String.valueOf(channelId)));	
		pairs.add(new BasicNameValuePair("Language", countryCode));	
		pairs.add(new BasicNameValuePair("Password", password));
		pairs.add(new BasicNameValuePair("ShowURL", String.valueOf(showFullURL)));	
		pairs.add(new BasicNameValuePair("CategoryId", String.valueOf(categoryId)));	
		Object object = ConnectionManager.connectToServer(updateChannelPath, pairs, 120, 120);
		
		
		
		if (object instanceof Integer)
			return "Http Error Code : " + object;
		
		String json = (String) object;
		if (json == null)
			return context.getString(R.string.error_connection);
		Log.i("Server Response = " + json);
		try {
			JSONObject jObj = new JSONObject(json);
			if (jObj.getString(RESULT).equals(RESULT_SUCCESS)) {
				return null;
			}
			return jObj.getString(REASON);
		} catch (JSONException e) {
			e.printStackTrace();
			return context.getString(R.string.error_parse_json_obj);
		}
	}
	
	/**
	 * Does not report back and returns silently when there is no user, no connection or no
	 * channels. The early empty check matters because the substring step below needs at least one
	 * id.
	 */
	public static void updateOrderChannel(Context context, ArrayList<Channel> channels){
		if(User.user == null) return;
    	if(!Tools.checkInternetConnection(context)) return;
    	if(channels == null || channels.isEmpty()) return;
    	
        // channel ID list separated by "-"
	    String newOrder = "";
        for(Channel channel : channels){
               // Builds the ids with a trailing separator; for ids 12, 7 and 30 the text is
               // "12-7-30-", and the substring then drops the last "-" to give "12-7-30".
               newOrder += channel.getChannelId() + "-";    
        }
        newOrder = newOrder.substring(0, newOrder.length() - 1);
	    	
    	final String updateOrderChannelPath = HOST + "channel_v2/update_channel_order.php?"
											    		+ "UserId=" + User.user.getUserId()
											    		+ "&Token=" + User.user.getToken()
											    		+ "&NewOrder=" + newOrder;
    	
		Log.i("Server path = " + updateOrderChannelPath);
		Object object = ConnectionManager.connectToServer(updateOrderChannelPath, 120, 120);
		Log.i("json = " + object);		
	}
	
    /**
     * update the number of watching time of client
     * @param context
     * @param channelId - id of the channel
     * @param online - online state sent to the server
     */
    public static void updateViewingChannel(Context context, int channelId, int online){
    	if(!Tools.checkInternetConnection(context)) return;
    	// The device is identified only by AndroidId.md5OfAndroidId; no user or token is sent, so
    	// this works without login.
    	final String updatePath = HOST + "channel_v2/update_viewing_channel.php?SongId=" + channelId + 
    											"&Online=" + online + 
    											"&MD5OfAndroidId=" + AndroidId.md5OfAndroidId(context);
		Log.i("Server path = " + updatePath);
		Object object = ConnectionManager.connectToServer(updatePath, 120, 120);
		Log.i("json = " + object);
	}
	
	/**
	 * Same flow and ProKey result as getProVersionKey, with the purchase info and duration added
	 * as POST fields. Here the info is sent to the server instead of being logged.
	 */
	public static Object upgradeProVersionByAmazon(Context context, String customerName, String customerType, String appId, String info, String imei, String appVersion, String duration){
    	if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
    	
    	final String path = HOST_SALES + "upgrade_livemedia_by_amazon.php";
		Log.i("Server path = " + path);
		
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("CustomerName", customerName));
		pairs.add(new BasicNameValuePair("CustomerType", customerType));
		pairs.add(new BasicNameValuePair("ApplicationId", appId));
		pairs.add(new BasicNameValuePair("Info", info));
		pairs.add(new BasicNameValuePair("Duration", duration));
		pairs.add(new BasicNameValuePair("IMEI", Utils.md5(imei)));
		pairs.add(new BasicNameValuePair("ApplicationVersion", appVersion));
		Object object = ConnectionManager.connectToServer(path, pairs, 300, 300);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			Log.i("Server Response = " + json);
			try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					String key = null;
					int orderId = -1;
					if(jObj.has("Key")) {
						key = jObj.getString("Key");
					}
					if(jObj.has("OrderId")) {
						orderId = jObj.getInt("OrderId");
					}
					
					return new ProKey(key, orderId);
				}else{
					return jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
    }
	
	/**
	 * Same flow and ProKey result as getProVersionKey, with the promo code sent as the "Code"
	 * field.
	 */
	public static Object upgradeProVersionByPromoCode(Context context, String customerName, String customerType, String appId, String code, String imei, String appVersion){
    	if(!Tools.checkInternetConnection(context)) return context.getString(R.string.error_connection);
    	
    	final String path = HOST_SALES + "upgrade_livemedia_by_code.php";
		Log.i("Server path = " + path);
		
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("CustomerName", customerName));
		pairs.add(new BasicNameValuePair("CustomerType", customerType));
		pairs.add(new BasicNameValuePair("ApplicationId", appId));
		pairs.add(new BasicNameValuePair("Code", code));
		pairs.add(new BasicNameValuePair("IMEI", Utils.md5(imei)));
		pairs.add(new BasicNameValuePair("ApplicationVersion", appVersion));
		Object object = ConnectionManager.connectToServer(path, pairs, 300, 300);
		if(object instanceof Integer)
			return "Http Error Code : " + object;
		String json = (String) object;
		if(json == null){
			return context.getString(R.string.error_connection);
		}else{
			Log.i("Server Response = " + json);
			try {
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString(RESULT).equals(RESULT_SUCCESS)){
					String key = null;
					int orderId = -1;
					if(jObj.has("Key")) {
						key = jObj.getString("Key");
					}
					if(jObj.has("OrderId")) {
						orderId = jObj.getInt("OrderId");
					}
					
					return new ProKey(key, orderId);
				}else{
					return jObj.getString(REASON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return context.getString(R.string.error_parse_json_obj);
			}
		}
    }
	
    /**
     * parse to User object
     * @param context
     * @param obj - user object in json format
     * @return the user
     */
     public static User userFromJSONObj(Context context, JSONObject obj){
    	 // Returns null for null input, and also for any type mismatch. The login calls turn that
    	 // null into the parse-error message.
    	 if(obj == null) return null;
    	 User user = null;
     	try {
 	    	 user = new User();
 	    	 if(obj.has("UserId"))
 	    		 user.setUserId(obj.getInt("UserId"));
 	    	 //we have 2 name 
 	    	 if(obj.has("UserName"))
 	    		 user.setNickName(obj.getString("UserName"));
 	    	 // Both "UserName" and "Nickname" feed setNickName. "Nickname" is read second, so it
 	    	 // wins when a reply carries both.
 	    	 if(obj.has("Nickname"))
 	    		 user.setNickName(obj.getString("Nickname"));
 	    	 if(obj.has("Fullname"))
 	    		 user.setFullName(obj.getString("Fullname"));
 	    	 if(obj.has("Email"))
 	    		 user.setEmail(obj.getString("Email"));
 	    	 if(obj.has("Avatar"))
 	    		 user.setAvatarUrl(obj.getString("Avatar"));
 	    	if(obj.has("FacebookId"))
	    		 user.setFacebookId(obj.getString("FacebookId"));
 	    	if(obj.has("Phone"))
	    		 user.setPhone(obj.getString("Phone"));
 	    	if(obj.has("YouTubeId"))
	    		 user.setYoutubeId(obj.getString("YouTubeId"));
 	    	if(obj.has("Type"))
	    		 user.setType(obj.getInt("Type"));
 	    	if(obj.has("Status"))
	    		 user.setStatus(obj.getInt("Status"));
 	    	if(obj.has("StatusMessage"))
	    		 user.setStatusMessage(obj.getString("StatusMessage"));
 	    	if(obj.has("Birthday"))
	    		 user.setBirthday(obj.getString("Birthday"));
 	    	if(obj.has("Sex"))
	    		 user.setSex(obj.getString("Sex"));
 	    	if(obj.has("NowPlayingSongId"))
	    		 user.setNowPlayingSongId(obj.getString("NowPlayingSongId"));
 	    	if(obj.has("NowPlayingPlaylistId"))
	    		 user.setNowPlayingPlaylistId(obj.getString("NowPlayingPlaylistId"));
 	    	if(obj.has("NowPlayingTime"))
	    		 user.setNowPlayingTime(obj.getString("NowPlayingTime"));
 	    	if(obj.has("Token"))
	    		 user.setToken(obj.getString("Token"));
 	    	if(obj.has("PlaylistNumber"))
	    		 user.setPlaylistNumber(obj.getInt("PlaylistNumber"));
 	    	if(obj.has("FriendNumber"))
	    		 user.setFriendNumber(obj.getInt("FriendNumber"));
 	    	if(obj.has("PinnedPlaylistNumber"))
	    		 user.setPinnedPlaylistNumber(obj.getInt("PinnedPlaylistNumber"));
 	    	if(obj.has("Role"))
	    		 user.setRole(obj.getInt("Role"));
 	    	if(obj.has("Password"))
	    		 user.setPassword(obj.getString("Password"));
 	    	if(obj.has("ChannelNumber"))
	    		 user.setChannelNumber(obj.getInt("ChannelNumber"));
 	    	
 		} catch (JSONException e) {
 			e.printStackTrace();
 			return null;
 		}
 		return user;
     }
     
     /**
      * Holds the key and order id returned by the purchase and upgrade calls. The key may be null
      * and the order id -1 when the server omitted them.
      */
     public static class ProKey {
    	  private String key;
    	  private int orderId;
    	  
    	  public ProKey(String key, int orderId){
    	    this.key = key;
    	    setOrderId(orderId);
    	  }
    	  
    	  public String getKey() {
			return key;
		  }

		  public void setKey(String key) {
			this.key = key;
		  }

		  public int getOrderId() {
			return orderId;
		  }

		  public void setOrderId(int orderId) {
			this.orderId = orderId;
		  }
    	}
}
