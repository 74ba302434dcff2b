/*
 * Exercises private messages between the app's user "me" and a "friend" account driven over a raw
 * websocket with ChatTest.Other. @Before starts the backend and activity, registers both accounts
 * and connects the friend. @After closes that socket, logs out through the menu and stops the
 * stream. The friend's messages go through send(), which waits for the server's state update
 * carrying the message's tag. Read, delivered and deleted states are observed by polling the
 * static MessagesLayout.messages list. The static find and findText helpers locate views by type
 * or exact text and are also used by ChatTest and HelpTest.
 */
package com.bridalio.view.layout;

import static com.bridalio.view.layout.ChatTest.packet;
import static com.bridalio.view.layout.ChatTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.Conversation;
import com.bridalio.data.Message;
import com.bridalio.data.User;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Views;
import com.bridalio.host.Wait;
import com.bridalio.menudrawer.Item;
import com.bridalio.menudrawer.LeftMenuDrawerView;
import com.bridalio.menudrawer.LeftMenuTest;
import com.bridalio.view.layout.ChatTest.Other;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	MainActivity main;
	User me, friend;
	Other other;

	@Before
	public void start() throws Exception {
		HostBackend.start();
		main = ChatTest.start();
		me = register(main, "msg");
		friend = register(main, "friend");
		other = Other.connect(friend);
	}

	@After
	public void stop() throws Exception {
		other.closeBlocking();
		main.onItemMenuClick(null, new Item(LeftMenuDrawerView.ITEM_LOGOUT, "Log out", 0));
		ChatTest.stop(main);
	}

	@Test
	public void aMessageIsReadAndAnsweredAndTheAnswerDeliveredAndRead() throws Exception {
		// Sent before me logs in, so the message is waiting unread when the app fetches the inbox.
		send("hi there");
		main.onLoginDone(me);
		waitFor("one unread", new Callable<Boolean>() {
			public Boolean call() {
				return MessagesLayout.getMessageUnreadCount() == 1;
			}
		});
		// Opens the drawer and idles a second so the messages row shows its badge.
		main.showNavigationDrawer(Gravity.LEFT);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		LinearLayout item = (LinearLayout) LeftMenuTest.row((LeftMenuDrawerView) ReflectionHelpers.getField(main, "leftMenu"),
				LeftMenuDrawerView.ITEM_MESSAGES);
		// The row's second child holds the unread count.
		assertEquals("1", ((TextView) item.getChildAt(1)).getText().toString());
		item.performClick();

		final MessagesLayout messages = find(main, MessagesLayout.class);
		waitFor("the conversation", new Callable<Boolean>() {
			public Boolean call() {
				// The adapter's first entry becomes a Conversation once the list has loaded.
				return messages.adapterConversaction.getContents().get(0) instanceof Conversation;
			}
		});
		messages.adapterConversaction.getView(0, null, null).performClick();
		// Opening the conversation makes the app report state 3 to the sender, and the unread
		// count drops to 0.
		other.await("UPDATE_MESSAGE_STATE", "\"State\":3");
		assertEquals(0, MessagesLayout.getMessageUnreadCount());

		NewMessagesLayout chat = messages.newMessageLayout;
		chat.etInput.setText("hello back");
		chat.tvSend.performClick();
		// The friend's copy carries the server's MessageId, used below to report delivery.
		JSONObject got = other.await("SEND_MESSAGE", "hello back").getJSONObject("Message");
		final Message answer = find("hello back");
		waitForState(answer, Message.STATE_SENT);
		// A draft is typed before the state update to check the update leaves the input alone.
		chat.etInput.setText("a draft");
		// Reporting state 2 for that id is expected to move the message to STATE_DELIVERED.
		other.send(packet(friend, "UPDATE_MESSAGE_STATE", new JSONObject().put("MessageId", got.getInt("MessageId"))
				.put("State", 2)));
		waitForState(answer, Message.STATE_DELIVERED);
		assertEquals("the state update keeps the draft", "a draft", chat.etInput.getText().toString());
		View row = chat.adapterMessage.getView(chat.adapterMessage.getContents().indexOf(answer), null, null);
		assertTrue(((MessageSentRow) row).tvTime.getText().toString().endsWith("Delivered"));
		// UPDATE_WATCHED_STATE naming me as the sender is expected to mark the message STATE_READ.
		other.send(packet(friend, "UPDATE_WATCHED_STATE", new JSONObject().put("FromUserId", me.getUserId())));
		waitForState(answer, Message.STATE_READ);
	}

	@Test
	public void aMessageWhileTheInboxIsClosedShowsANoticeThatOpensIt() throws Exception {
		main.onLoginDone(me);
		waitFor("the websocket login", new Callable<Boolean>() {
			public Boolean call() {
				return MessagesLayout.messages != null;
			}
		});
		send("are you there?");
		// The app is logged in when this one arrives, so it reports state 2, not 3, and the unread
		// count stays 1.
		other.await("UPDATE_MESSAGE_STATE", "\"State\":2");
		assertEquals(1, MessagesLayout.getMessageUnreadCount());
		View root = main.findViewById(android.R.id.content);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The notice reads "<nickname> : <text>"; its "Show" opens the inbox.
		assertTrue(findText(root, friend.getNickName() + " : are you there?").isShown());
		findText(root, "Show").performClick();
		assertTrue(find(main, MessagesLayout.class).isShown());
	}

	@Test
	public void aMessageAndThenTheConversationAreDeleted() throws Exception {
		send("one");
		send("two");
		main.onLoginDone(me);
		main.showNextLayout(MainActivity.LAYOUT_MESSAGES, null);
		final MessagesLayout messages = find(main, MessagesLayout.class);
		waitFor("the conversation", new Callable<Boolean>() {
			public Boolean call() {
				return messages.adapterConversaction.getContents().get(0) instanceof Conversation;
			}
		});
		messages.adapterConversaction.getView(0, null, null).performClick();
		final NewMessagesLayout chat = messages.newMessageLayout;
		// A long click on message "one" opens the options dialog, whose first item deletes it.
		chat.adapterMessage.getView(chat.adapterMessage.getContents().indexOf(find("one")), null, null).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("message one deleted", new Callable<Boolean>() {
			public Boolean call() {
				// Both the static list and the open conversation must drop from two messages to
				// one.
				return MessagesLayout.messages.size() == 1 && chat.conversation.getMessages().size() == 1;
			}
		});

		// Back on the conversation list, the first conversation is deleted the same way.
		messages.onBackPressed();
		messages.adapterConversaction.getView(0, null, null).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("the conversation deleted on the server", new Callable<Boolean>() {
			public Boolean call() {
				// With nothing left, position 0 holds a String instead of a Conversation.
				return MessagesLayout.messages.isEmpty() && messages.adapterConversaction.getContents().get(0) instanceof String;
			}
		});
	}

	/**
	 * Two messages of the same second compare equal both ways, so the inbox keeps their order; a
	 * message not yet timed goes by its tag, and a tag that is no time compares equal.
	 */
	@Test
	public void messagesOfTheSameSecondCompareEqual() {
		Message a = message("2026-12-14 10:00:00", null), b = message("2026-12-14 10:00:00", null);
		assertEquals(0, a.compareTo(b));
		assertEquals(0, b.compareTo(a));
		// A message with only a tag, no time, also compares 0 against a timed one.
		assertEquals(0, message(null, "tag1").compareTo(b));
	}

	private static Message message(String time, String tag) {
		Message m = new Message();
		m.setTime(time);
		m.setTag(tag);
		return m;
	}

	@Test
	public void aRefreshThatTheServerRefusesEnds() throws Exception {
		main.onLoginDone(me);
		main.showNextLayout(MainActivity.LAYOUT_MESSAGES, null);
		MessagesLayout messages = find(main, MessagesLayout.class);
		waitFor("the first list", new Callable<Boolean>() {
			public Boolean call() {
				return MessagesLayout.messages != null;
			}
		});
		// the account signs in elsewhere, so this session's token has expired
		ServerManager.loginMDC(main, me.getEmail(), "secret1");
		// Pulling with the stale token starts a refresh that must end when the server refuses.
		PullToRefreshListView list = messages.lvConversaction;
		Views.pull(list);
		assertTrue(list.isRefreshing());
		waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				// timeGetMessages going back to null marks the request as finished.
				return MessagesLayout.timeGetMessages == null;
			}
		});
		assertTrue(!list.isRefreshing());
		// offline, a pull ends at once
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, the pull ends as soon as the looper is idled.
		Views.pull(list);
		ShadowLooper.idleMainLooper();
		assertTrue(!list.isRefreshing());
	}

	private void send(String text) throws Exception {
		// A nanoTime tag lets await match this message's state update and not one for an earlier
		// send.
		String tag = "tag" + System.nanoTime();
		other.send(packet(friend, "SEND_MESSAGE", new JSONObject().put("Message", text).put("Tag", tag)
				.put("ToUserId", me.getUserId())));
		// The server's state update carrying the tag confirms it stored the message before the
		// test goes on.
		other.await("UPDATE_MESSAGE_STATE", tag);
	}

	private static Message find(String text) {
		// Returns the first message in MessagesLayout.messages with exactly this text, or throws
		// AssertionError.
		for (Message m : MessagesLayout.messages)
			if (text.equals(m.getMessage()))
				return m;
		throw new AssertionError("no message " + text);
	}

	private static void waitForState(final Message message, final int state) throws Exception {
		waitFor("state " + state, new Callable<Boolean>() {
			public Boolean call() {
				return message.getState() == state;
			}
		});
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// All waits here use the same limit of 20.
		Wait.until(what, 20, condition);
	}

	/**
	 * Throws AssertionError instead of returning null, so callers can use the result directly.
	 */
	static <T extends View> T find(MainActivity main, Class<T> type) {
		T found = Views.find(main.getWindow().getDecorView(), type);
		if (found == null)
			throw new AssertionError("no " + type.getSimpleName());
		return found;
	}

	/**
	 * Same depth-first exact-text search as HelpTest.findText, but it returns the TextView type.
	 */
	private static TextView findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
