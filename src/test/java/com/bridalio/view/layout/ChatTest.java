/*
 * Runs the stream chat end to end under Robolectric against a backend started before each test.
 * start() builds MainActivity and waits until the config points the websocket at the local host
 * and reports it connected. Each test then plays a channel, opens the chat popup and polls the
 * chat adapter for lines. register, packet and Other are static so MessagesTest can reuse them:
 * they create fresh accounts and act as a second user sending raw JSON commands. stop clears the
 * user and waits for the engine to go idle, so the next test starts without a user or a playing
 * stream.
 */
package com.bridalio.view.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;

import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.controller.WebSocketServer;
import com.bridalio.data.Chat;
import com.bridalio.data.ServerConfig;
import com.bridalio.data.User;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	MainActivity main;

	@Before
	public void startBackend() throws Exception {
		HostBackend.start();
	}

	@After
	public void stop() throws Exception {
		// main is null if start() failed before assigning it; stop(MainActivity) checks for that.
		stop(main);
	}

	@Test
	public void chatOfThePlayingStreamShowsHistorySendsAndReceives() throws Exception {
		main = start();
		// register appends nanoTime to the nickname, so the typed text below is unique and
		// waitForLine cannot match a line left from an earlier run.
		User me = register(main, "chat");
		// Hands the user to the activity directly instead of going through the login form.
		main.onLoginDone(me);
		ChatsLayout chats = playBlueNewsAndOpenChat();
		// Waiting for this history line first shows the chat is loaded before anything is sent.
		waitForLine(chats, "Hello everyone");

		String text = "hi from " + me.getNickName();
		chats.etInput.setText(text);
		chats.tvSend.performClick();
		// While the button's send is still pending, the keyboard's send action returns false and
		// is not taken as a second send.
		assertFalse("the keyboard's send waits for the pending one", chats.onEditorAction(chats.etInput, EditorInfo.IME_ACTION_SEND, null));
		// The line only appears once the server echoes it back, and that echo is what empties the
		// input.
		Chat mine = waitForLine(chats, text);
		assertEquals("the echo clears the input", "", chats.etInput.getText().toString());
		assertEquals(me.getUserId(), mine.getUserId());
		// Builds the row view for the last adapter entry, the echoed line, to check what is
		// rendered and not only the data.
		ChatRow row = (ChatRow) chats.adapterChats.getView(chats.adapterChats.getCount() - 1, null, chats.lvChats);
		assertEquals(me.getNickName(), row.tvUserName.getText().toString());
		assertEquals(text, row.tvContent.getText().toString());

		// A second account on its own websocket plays another viewer of the same stream.
		User other = register(main, "chatother");
		Other client = Other.connect(other);
		// StreamId 1 matches the SongId of the channel that playBlueNewsAndOpenChat plays, so the
		// broadcast must reach this chat.
		client.send(packet(other, "SEND_MESSAGE_BROADCAST", new JSONObject().put("StreamId", 1).put("Owner", 0)
				.put("Message", "hello from " + other.getNickName())));
		waitForLine(chats, "hello from " + other.getNickName());
		client.closeBlocking();
	}

	@Test
	public void withoutLoginSendAndRateAskToLogIn() throws Exception {
		main = start();
		// Clears any user so the chat is used as a guest.
		User.setUser(null);
		ChatsLayout chats = playBlueNewsAndOpenChat();
		waitForLine(chats, "Hello everyone");
		chats.etInput.setText("anyone?");
		chats.tvSend.performClick();
		// A guest's send brings up the login form instead of sending.
		assertTrue(main.findViewById(com.lsp.player.R.id.login_text_email).isShown());
		// The chat popup is dismissed along with it.
		assertTrue("the chat closes", !shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		// Going home and reopening the chat gives a fresh popup for the rate check.
		main.showNextLayout(MainActivity.LAYOUT_HOME, null);
		chats = openChat();
		chats.ivQuickRate.performClick();
		assertTrue(main.findViewById(com.lsp.player.R.id.login_text_email).isShown());
	}

	@Test
	public void aLinesAuthorOpensAConversationAndTheRateIconTheRating() throws Exception {
		main = start();
		main.onLoginDone(register(main, "chatauthor"));
		ChatsLayout chats = playBlueNewsAndOpenChat();
		Chat line = waitForLine(chats, "Hello everyone");
		// Clicking the greeting line opens a conversation with its author, whom the backend gives
		// as "alice" with user id 2.
		chats.adapterChats.setClickItem(chats.adapterChats.getContents().indexOf(line));
		MessagesLayout messages = MessagesTest.find(main, MessagesLayout.class);
		assertTrue(messages.isShown());
		assertEquals("alice", messages.newMessageLayout.tvUserName.getText().toString());
		assertEquals(2, messages.newMessageLayout.conversation.getFriend().getUserId());

		main.showNextLayout(MainActivity.LAYOUT_HOME, null);
		// For a logged-in user the quick-rate icon opens a dialog and not the login form.
		openChat().ivQuickRate.performClick();
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	private ChatsLayout playBlueNewsAndOpenChat() {
		// Builds the channel from the same JSON fields a server listing carries, with its URL on
		// the configured edge server.
		main.playWithChannel(ServerManager.getChannel(main, "{\"SongId\":1,\"Name\":\"Blue News\",\"Code\":\"BLUE01\",\"URL\":\""
				+ ServerConfig.edgeServer + "BLUE01\"}"));
		return openChat();
	}

	private ChatsLayout openChat() {
		main.onShowChat(null, null);
		// onShowChat shows the chat as a popup window, so the latest popup's content view is the
		// ChatsLayout.
		return (ChatsLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/**
	 * Polls with a limit of 20 and returns the last Chat in adapter order whose message equals
	 * text, skipping non-Chat entries. found is an array so the anonymous Callable can write to
	 * it.
	 */
	private Chat waitForLine(final ChatsLayout chats, final String text) throws Exception {
		final Chat[] found = new Chat[1];
		Wait.until(text, 20, new Callable<Boolean>() {
			public Boolean call() {
				for (Object o : chats.adapterChats.getContents())
					if (o instanceof Chat && text.equals(((Chat) o).getMessage()))
						found[0] = (Chat) o;
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** The app started, with the server's config and its websocket. */
	static MainActivity start() throws Exception {
		// setup() takes the activity through create, start and resume.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.until("the websocket", 30, new Callable<Boolean>() {
			public Boolean call() {
				// The URL check ensures the config has already switched the websocket to the local
				// backend, so a connection to any other address does not count.
				return ServerConfig.sWebsocketUrl != null && ServerConfig.sWebsocketUrl.startsWith("ws://127.0.0.1")
						&& WebSocketServer.isConnected();
			}
		});
		return main;
	}

	static void stop(MainActivity main) throws Exception {
		// Clearing the static user first keeps a login from leaking into the next test, even when
		// main is null.
		User.setUser(null);
		if (main != null) {
			main.stopCurrentStream();
			Wait.forIdleEngine();
		}
	}

	/** A new account, logged in on the backend. */
	static User register(MainActivity main, String name) throws Exception {
		// The nanoTime suffix makes the nickname and email unique per call, so registration never
		// meets an existing account; anything but "Success" fails at once.
		String nick = name + System.nanoTime();
		assertEquals("Success", ServerManager.registerMDC(main, nick, nick + "@example.com", "secret1"));
		return (User) ServerManager.loginMDC(main, nick + "@example.com", "secret1");
	}

	static String packet(User user, String command, JSONObject data) throws Exception {
		// Builds a websocket command envelope with Command, a unique Time, the user's id and
		// token, Data and ServerVersion 2.0, for example
		// {"Command":"LOGIN","Time":"t…","User":{"UserId":…,"Token":…},"Data":{},"ServerVersion":2.0}.
		return new JSONObject().put("Command", command).put("Time", "t" + System.nanoTime())
				.put("User", new JSONObject().put("UserId", user.getUserId()).put("Token", user.getToken()))
				.put("Data", data).put("ServerVersion", 2.0).toString();
	}

	/** Another user's websocket; keeps the packets it gets. */
	static class Other extends WebSocketClient {
		/**
		 * Copy-on-write because onMessage adds from the client's socket thread while await
		 * iterates on the test thread.
		 */
		final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();

		Other() {
			// Uses the websocket URL the app received from the config, so start() must have run
			// first.
			super(URI.create(ServerConfig.sWebsocketUrl));
		}

		static Other connect(User user) throws Exception {
			Other other = new Other();
			// Blocks until the handshake completes so the LOGIN packet is not sent on an unopened
			// socket.
			other.connectBlocking();
			other.send(packet(user, "LOGIN", new JSONObject()));
			return other;
		}

		/** The Data of the first packet of this command that holds the text. */
		JSONObject await(final String command, final String text) throws Exception {
			final JSONObject[] found = new JSONObject[1];
			Wait.until(command + " with " + text, 20, new Callable<Boolean>() {
				public Boolean call() throws Exception {
					for (JSONObject p : received)
						if (found[0] == null && p.getString("Command").equals(command) && p.toString().contains(text))
							found[0] = p.getJSONObject("Data");
					return found[0] != null;
				}
			});
			return found[0];
		}

		public void onOpen(ServerHandshake handshake) {
		}

		public void onMessage(String message) {
			try {
				received.add(new JSONObject(message));
			} catch (Exception e) {
				// A message that is not a JSON object is not stored; the parse error is rethrown
				// unchecked on the socket thread.
				throw new IllegalStateException(e);
			}
		}

		public void onClose(int code, String reason, boolean remote) {
		}

		public void onError(Exception ex) {
		}
	}
}
