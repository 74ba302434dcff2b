/*
 * Holds one chat message with its sender and recipient users, a state code, and time and tag
 * strings. getMessageFromJson builds one from a server JSON object and resolves both users through
 * ServerManager, and toJson writes the fields back under the same keys plus a Type key. Sorting
 * relies on compareTo, which parses time strings and falls back to tags.
 */
package com.bridalio.data;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bridalio.controller.ServerManager;
import com.bridalio.utils.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orders messages by send time. compareTo returns 0 for equal times and when a time string fails
 * to parse.
 */
public class Message implements Comparable<Message> {
	/**
	 * State codes run from pending 0 up to read 3, with -1 for error; getMessageFromJson stores
	 * the incoming State integer without checking it against these values.
	 */
	public static final int STATE_DELIVERED = 2;
	public static final int STATE_ERROR = -1;
	public static final int STATE_PENDING = 0;
	public static final int STATE_READ = 3;
	public static final int STATE_SENT = 1;
	private User from;
	private String message;
	private int messageId;
	private int state;
	private String tag, time;
	private User to;
	private int type;

	@Override
	public int compareTo(@NonNull Message another) {
		// Building the formatter on each call keeps SimpleDateFormat, which is not thread-safe,
		// from being shared between threads.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String anotherTime = another.getTime();
		String myTime = time;
		// If either side lacks a time, both sides switch to their tags converted by
		// Tools.formatTimezoneBack. A null tag leaves that side's original value in place. When
		// both times are present, the tags are ignored.
		if (myTime == null || anotherTime == null) {
			if (tag != null) {
				myTime = Tools.formatTimezoneBack(tag);
			}
			if (another.getTag() != null) {
				anotherTime = Tools.formatTimezoneBack(another.getTag());
			}
		}

		try {
			return formatter.parse(myTime).compareTo(formatter.parse(anotherTime));
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Only keys that are present are copied, so absent ones leave fields null or 0. A key whose
	 * value has the wrong type makes getString or getInt throw JSONException, and no message is
	 * returned.
	 */
	public static Message getMessageFromJson(Context c, JSONObject jsonObject) throws JSONException {
		Message message = new Message();
		if (jsonObject.has("Message")) {
			message.setMessage(jsonObject.getString("Message"));
		}

		if (jsonObject.has("FromUser")) {
			message.setFrom(ServerManager.userFromJSONObj(c, jsonObject.getJSONObject("FromUser")));
		}

		if (jsonObject.has("ToUser")) {
			message.setTo(ServerManager.userFromJSONObj(c, jsonObject.getJSONObject("ToUser")));
		}

		if (jsonObject.has("State")) {
			message.setState(jsonObject.getInt("State"));
		}

		if (jsonObject.has("Time")) {
			message.setTime(jsonObject.getString("Time"));
		}

		if (jsonObject.has("MessageId")) {
			message.setMessageId(jsonObject.getInt("MessageId"));
		}

		if (jsonObject.has("Tag")) {
			message.setTag(jsonObject.getString("Tag"));
		}
		return message;
	}

	public int getMessageId() {
		return messageId;
	}

	public User getFrom() {
		return from;
	}

	public String getMessage() {
		return message;
	}

	public int getState() {
		return state;
	}

	public String getTag() {
		return tag;
	}

	public String getTime() {
		return time;
	}

	public User getTo() {
		return to;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public void setFrom(User from) {
		this.from = from;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setTo(User to) {
		this.to = to;
	}

	/**
	 * MessageId, State and Type are always written. With org.json, putting a null value drops the
	 * key, so a null message, time or tag produces no key at all.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("MessageId", messageId);

		jsonObject.put("State", state);

		if (from != null) {
			jsonObject.put("FromUser", (from.toJson()));
		}

		if (to != null) {
			jsonObject.put("ToUser", to.toJson());
		}

		jsonObject.put("Message", message);

		jsonObject.put("Time", time);

		jsonObject.put("Tag", tag);

		jsonObject.put("Type", type);

		return jsonObject;

	}
}
