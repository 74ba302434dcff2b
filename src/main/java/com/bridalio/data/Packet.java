/*
 * Plain holder for a command id, a JSON data payload, a time string and an integer type, each with
 * a getter and a setter and no checks.
 */
package com.bridalio.data;

import org.json.JSONObject;

public class Packet {
	private String commandId;
	private JSONObject data;
	private String time;
	private int type;

	public String getCommandId() {
		return commandId;
	}

	public JSONObject getData() {
		return data;
	}

	public String getTime() {
		return time;
	}

	public int getType() {
		return type;
	}

	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setType(int type) {
		this.type = type;
	}
}
