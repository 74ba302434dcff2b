/* Stand-in for codebutler's android-websockets client: hands on to Java-WebSocket (org.java_websocket). */
package com.codebutler.android_websockets;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A websocket client that tells its Listener of each event, on the connection's own thread. Every
 * connect opens a new connection; events of a connection that was since closed by disconnect or
 * replaced are not passed on. A send without an open connection is reported through onError.
 */
public class WebSocketClient {

	public interface Listener {

		void onConnect();

		void onMessage(String message);

		void onMessage(byte[] data);

		void onDisconnect(int code, String reason);

		void onError(Exception error);
	}

	private final URI uri;
	private final Listener listener;
	private final Map<String, String> headers = new HashMap<String, String>();
	private volatile Connection connection;

	public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
		this.uri = uri;
		this.listener = listener;
		if (extraHeaders != null) {
			for (BasicNameValuePair header : extraHeaders) {
				headers.put(header.getName(), header.getValue());
			}
		}
	}

	public void connect() {
		disconnect();
		connection = new Connection(uri, headers);
		connection.connect();
	}

	public void disconnect() {
		Connection old = connection;
		connection = null;
		if (old != null) {
			old.close();
		}
	}

	public boolean isConnected() {
		Connection current = connection;
		return current != null && current.isOpen();
	}

	public void send(String message) {
		Connection current = connection;
		try {
			if (current == null) {
				throw new WebsocketNotConnectedException();
			}
			current.send(message);
		} catch (WebsocketNotConnectedException e) {
			listener.onError(e);
		}
	}

	private class Connection extends org.java_websocket.client.WebSocketClient {

		Connection(URI uri, Map<String, String> headers) {
			super(uri, headers);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			if (connection == this) {
				listener.onConnect();
			}
		}

		@Override
		public void onMessage(String message) {
			if (connection == this) {
				listener.onMessage(message);
			}
		}

		@Override
		public void onMessage(ByteBuffer bytes) {
			if (connection == this) {
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				listener.onMessage(data);
			}
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			if (connection == this) {
				listener.onDisconnect(code, reason);
			}
		}

		@Override
		public void onError(Exception error) {
			if (connection == this) {
				listener.onError(error);
			}
		}
	}
}
