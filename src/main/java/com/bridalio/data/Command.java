/*
 * Pairs a command id with an untyped payload, so whoever consumes it must cast content according
 * to commandId.
 */
package com.bridalio.data;

/**
 * A request queued until the websocket has logged in: its command id and what it needs.
 */
public class Command {
	private int commandId;
	private Object content;

	public int getCommandId() {
		return commandId;
	}

	public Object getContent() {
		return content;
	}

	public void setCommandId(int commandId) {
		this.commandId = commandId;
	}

	public void setContent(Object content) {
		this.content = content;
	}
}
