/*
 * getMessageFromJson builds a Chat from a server JSON object. userId and time come only from that
 * JSON and have no setters, while timeTag is set only on the client and is never read from JSON.
 */
package com.bridalio.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat line of a stream. Sent with StreamId, Owner (1 when the sender owns the channel) and
 * Message, tagged with the send time; the server's broadcast adds the sender (UserId, UserName,
 * Avatar) and its own Time.
 */
public class Chat {
	private String avatarUrl;
	private String message;
	/**
	 * 1 when the sender owns the channel; 0 when the key is absent.
	 */
	private int owner;
	private int streamId;
	private String time;
	/**
	 * Client-side tag for the send time, so a chat parsed from a broadcast has it null unless it
	 * is set afterwards.
	 */
	private String timeTag;
	private int userId;
	private String userName;

	/**
	 * Absent keys keep their defaults.
	 */
	public static Chat getMessageFromJson(JSONObject jsonObject) throws JSONException {
		// has() only skips missing keys; a key that is present with an unconvertible value still
		// makes getInt or getString throw JSONException, and no Chat is returned.
		Chat chat = new Chat();
		if (jsonObject.has("StreamId")) {
			chat.setStreamId(jsonObject.getInt("StreamId"));
		}

		if (jsonObject.has("Owner")) {
			chat.setOwner(jsonObject.getInt("Owner"));
		}

		if (jsonObject.has("Message")) {
			chat.setMessage(jsonObject.getString("Message"));
		}

		if (jsonObject.has("UserId")) {
			// Assigned directly because there is no setter; it stays 0 when the key is absent.
			chat.userId = jsonObject.getInt("UserId");
		}

		if (jsonObject.has("UserName")) {
			chat.setUserName(jsonObject.getString("UserName"));
		}

		if (jsonObject.has("Avatar")) {
			chat.setAvatarUrl(jsonObject.getString("Avatar"));
		}

		if (jsonObject.has("Time")) {
			// Kept as the server's string, never parsed.
			chat.time = jsonObject.getString("Time");
		}
		return chat;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getMessage() {
		return message;
	}

	public int getOwner() {
		return owner;
	}

	public int getStreamId() {
		return streamId;
	}

	public String getTime() {
		return time;
	}

	public String getTimeTag() {
		return timeTag;
	}

	public int getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setOwner(int owner) {
		this.owner = owner;
	}

	public void setStreamId(int streamId) {
		this.streamId = streamId;
	}

	public void setTimeTag(String timeTag) {
		this.timeTag = timeTag;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
