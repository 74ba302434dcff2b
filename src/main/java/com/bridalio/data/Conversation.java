/*
 * equals and hashCode depend on the friend alone, so a conversation can be looked up in a
 * collection by friend. compareTo reverses the Message order to put the newest first. Unread
 * checks and marking as read touch only the messages whose sender equals the friend.
 */
package com.bridalio.data;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * The private messages between the current user and one friend, in the order they arrived. Two
 * conversations are equal when they have the same friend; the one with the newest last message
 * sorts first.
 */
public class Conversation implements Comparable<Conversation> {
	private User friend;
	/**
	 * Starts empty and becomes null only if setMessages is passed null.
	 */
	private ArrayList<Message> messages = new ArrayList<Message>();

	@Override
	public int compareTo(@NonNull Conversation another) {
		// Both conversations must hold at least one message, because getLastMessage is
		// dereferenced on each side.
		return another.getLastMessage().compareTo(getLastMessage());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Conversation) {
			User other = ((Conversation) o).getFriend();
			return friend == null ? other == null : friend.equals(other);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes by the friend's user id; a null friend hashes to 0, which matches equals treating
		// two null friends as equal.
		return friend == null ? 0 : friend.getUserId();
	}

	public User getFriend() {
		return friend;
	}

	/**
	 * @return the newest message, null when there is none
	 */
	public Message getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public ArrayList<Message> getMessages() {
		return messages;
	}

	/**
	 * True when a message from the friend has not been read yet.
	 */
	public boolean isMessageUnread() {
		for (Message message : messages) {
			if (message.getFrom() != null && message.getFrom().equals(friend)
					&& message.getState() != Message.STATE_READ) {
				return true;
			}
		}
		return false;
	}

	public void setFriend(User friend) {
		this.friend = friend;
	}

	public void setMessages(ArrayList<Message> messages) {
		// Stores the given list itself, so later changes the caller makes to it show up here.
		this.messages = messages;
	}

	/**
	 * Marks every message from the friend as read.
	 */
	public void setWatchedAll() {
		for (Message message : messages) {
			if (message.getFrom() != null && message.getFrom().equals(friend)) {
				message.setState(Message.STATE_READ);
			}
		}
	}
}
