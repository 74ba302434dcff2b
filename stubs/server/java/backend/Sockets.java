package backend;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import backend.Store.Failure;
import backend.Store.Message;
import backend.Store.User;

/**
 * Stand-in for the websocket server (ws://edge.livemedia.example:8888, given to the app as the
 * config's websocket_url): per-stream chat, private messages with their states, playback
 * states and ping, in the packets WebSocketServer, ChatsLayout and MessagesLayout read. Every
 * packet sent has Command, Time and Data.
 */
public class Sockets extends WebSocketServer {
	static final int PING_SECONDS = 30;

	/** What the server knows of one connection. */
	static class Session {
		int userId;
		int streamId = -1;
	}

	private final Store store;
	private final CountDownLatch started = new CountDownLatch(1);
	private volatile Exception failure;

	Sockets(Store store, InetSocketAddress address) {
		super(address);
		this.store = store;
		setReuseAddr(true);
		setDaemon(true);
	}

	/** Starts listening and returns once it does. */
	void startAndWait() throws IOException {
		start();
		try {
			if (!started.await(10, TimeUnit.SECONDS))
				throw new IOException("websocket server did not start");
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		if (failure != null)
			throw new IOException("websocket server: " + failure, failure);
		ScheduledExecutorService ping = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "backend-ping");
			t.setDaemon(true);
			return t;
		});
		ping.scheduleAtFixedRate(() -> {
			for (WebSocket c : getConnections())
				send(c, "PING", Store.now(), null);
		}, PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS);
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		conn.setAttachment(new Session());
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception e) {
		if (conn == null) {
			failure = e;
			started.countDown();
		}
	}

	private static void send(WebSocket conn, String command, String time, Object data) {
		if (conn.isOpen())
			conn.send(Json.write(Store.map("Command", command, "Time", time, "Data", data == null ? "" : data)));
	}

	/** Sends to every connection logged in as the user. */
	private void sendToUser(int userId, String command, Object data) {
		for (WebSocket c : getConnections()) {
			Session s = c.getAttachment();
			if (s != null && s.userId == userId)
				send(c, command, Store.now(), data);
		}
	}

	@Override
	public void onMessage(WebSocket conn, String text) {
		Session session = conn.getAttachment();
		Map<String, Object> packet;
		try {
			packet = Json.object(Json.parse(text));
		} catch (RuntimeException e) {
			send(conn, "ERROR", Store.now(), Api.failed("Bad packet"));
			return;
		}
		String command = Store.str(packet, "Command", "");
		String time = Store.str(packet, "Time", Store.now());
		Map<String, Object> data = Json.object(packet.get("Data"));
		Map<String, Object> user = Json.object(packet.get("User"));
		synchronized (store) {
			try {
				switch (command) {
				case "PING":
					return;
				case "LOGOUT":
					session.userId = 0;
					session.streamId = -1;
					return;
				case "PLAYBACK_STATE": {
					String device = Store.str(data, "DeviceId", null), code = Store.str(data, "StreamCode", null);
					if (device == null)
						return;
					boolean stopped = "STOPPING".equals(data.get("State"));
					store.setViewing(device, stopped ? null : code);
					User u = store.users.get(Store.num(data, "UserId", -1));
					if (u != null && !stopped) {
						u.nowPlayingSongId = Store.str(data, "StreamId", "");
						u.nowPlayingTime = Store.now();
					}
					return;
				}
				case "GET_CHATS": {
					int stream = Store.num(data, "StreamId", -1);
					session.streamId = stream;
					List<Map<String, Object>> all = store.chats.get(stream);
					List<Object> newest = new ArrayList<Object>();
					int start = Math.max(0, Store.num(data, "StartIndex", 0)), max = Store.num(data, "MaxResult", 20);
					if (all != null)
						for (int i = all.size() - 1 - start; i >= 0 && newest.size() < max; i--)
							newest.add(all.get(i));
					send(conn, command, time, Api.ok("Chats", newest));
					return;
				}
				default:
					break;
				}
				// the commands below need the user of the packet's token
				User u;
				try {
					u = store.auth(Store.str(user, "UserId", null), Store.str(user, "Token", null));
				} catch (Failure f) {
					if (command.equals("SEND_MESSAGE")) {
						Map<String, Object> refused = Api.failed(f.getMessage());
						refused.put("Tag", data.get("Tag"));
						refused.put("State", -1);
						send(conn, "UPDATE_MESSAGE_STATE", time, refused);
					} else {
						send(conn, command.equals("GET_MESSAGES") || command.equals("LOGIN") ? command : "ERROR", time,
								Api.failed(f.getMessage()));
					}
					return;
				}
				session.userId = u.id;
				handle(conn, session, u, command, time, data);
			} catch (RuntimeException e) {
				e.printStackTrace();
				send(conn, "ERROR", time, Api.failed("Bad packet: " + e));
			}
		}
	}

	private void handle(WebSocket conn, Session session, User u, String command, String time, Map<String, Object> data) {
		switch (command) {
		case "LOGIN":
			send(conn, command, time, Api.ok("UserId", u.id));
			return;
		case "UPDATE_STREAM":
			session.streamId = Store.num(data, "StreamId", -1);
			return;
		case "SEND_MESSAGE_BROADCAST": {
			int stream = Store.num(data, "StreamId", -1);
			String text = Store.str(data, "Message", "").trim();
			if (text.isEmpty()) {
				send(conn, "ERROR", time, Api.failed("Empty message"));
				return;
			}
			session.streamId = stream;
			Map<String, Object> chat = store.addChat(stream, u, text, Store.now());
			String now = Store.now();
			for (WebSocket c : getConnections()) {
				Session s = c.getAttachment();
				if (c == conn)
					send(c, command, time, chat); // the sender's echo keeps its tag
				else if (s != null && s.streamId == stream)
					send(c, command, now, chat);
			}
			return;
		}
		case "GET_MESSAGES": {
			List<Object> list = new ArrayList<Object>();
			for (Message m : store.messages)
				if ((m.from == u.id || m.to == u.id) && !m.hiddenFor.contains(u.id))
					list.add(store.messageJson(m));
			send(conn, command, time, Api.ok("Messages", list));
			return;
		}
		case "SEND_MESSAGE": {
			int to = Store.num(data, "ToUserId", -1);
			String text = Store.str(data, "Message", "");
			Object tag = data.get("Tag");
			if (!store.users.containsKey(to) || to == u.id || text.trim().isEmpty()) {
				Map<String, Object> refused = Api.failed(to == u.id ? "Could not send a message to yourself"
						: store.users.containsKey(to) ? "Empty message" : "User not found");
				refused.put("Tag", tag);
				refused.put("State", -1);
				send(conn, "UPDATE_MESSAGE_STATE", time, refused);
				return;
			}
			Message m = new Message();
			m.id = store.messages.size() + 1;
			m.from = u.id;
			m.to = to;
			m.text = text;
			m.state = 1;
			m.time = Store.now();
			m.tag = tag == null ? m.time : String.valueOf(tag);
			store.messages.add(m);
			send(conn, "UPDATE_MESSAGE_STATE", time, store.messageJson(m));
			sendToUser(to, command, Store.map("Message", store.messageJson(m)));
			return;
		}
		case "UPDATE_MESSAGE_STATE": {
			int id = Store.num(data, "MessageId", -1), state = Store.num(data, "State", -1);
			for (Message m : store.messages)
				if (m.id == id && m.to == u.id && state > m.state && state <= 3) {
					m.state = state;
					sendToUser(m.from, command, store.messageJson(m));
				}
			return;
		}
		case "UPDATE_WATCHED_STATE": {
			int from = Store.num(data, "FromUserId", -1);
			for (Message m : store.messages)
				if (m.from == from && m.to == u.id && m.state < 3) {
					m.state = 3;
					sendToUser(m.from, "UPDATE_MESSAGE_STATE", store.messageJson(m));
				}
			return;
		}
		default:
			send(conn, "ERROR", time, Api.failed("Unknown command " + command));
		}
	}
}
