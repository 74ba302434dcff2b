/*
 * Runs a loopback HTTP server that answers each proxied request by its Host and path through Api,
 * and runs a websocket server through Sockets on the next port. start loads seed.json into Store,
 * builds Api and the TLS context, binds the HTTP socket, then waits for Sockets before publishing
 * the port. A daemon accept thread hands every connection to a cached daemon pool. There, serve
 * parses a Request, either tunnels a CONNECT or asks Api for a Reply, and writes the reply. start
 * is synchronized, and once serverSocket is set, later calls return the same port.
 */
package backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the app's servers, which these machines can't reach: the backend
 * (ServerManager.HOST and its sales and ads hosts), the config server, the themes server, the
 * house-ads server, push registration, the websocket server and Facebook's Graph. One small program
 * on 127.0.0.1: HTTP on the port (system property backend.port or the first argument, 8090 by
 * default), the websocket on the port + 1. The app reaches it through Java's
 * http.proxyHost/http.proxyPort and https.proxyHost/https.proxyPort, so each request is answered by
 * its Host and path; an HTTPS tunnel to graph.facebook.com ends here, in TLS with the certificate of
 * graph.p12 (a self-signed one for that name, made with keytool, which the app's trust store
 * holds). This class is the start and the HTTP transport; Api answers the requests, Sockets the
 * websocket, Store keeps the data, loaded from stubs/server/seed.json (system property backend.dir
 * for another folder).
 * <p>
 * The placeholder video stubs/server/placeholder.mp4 (5 s of blue, H.264 and silent AAC) was
 * made with: ffmpeg -f lavfi -i color=c=blue:s=320x240:r=10:d=5 -f lavfi -i
 * anullsrc=r=22050:cl=mono -t 5 -c:v libx264 -pix_fmt yuv420p -g 10 -c:a aac -b:a 16k -movflags
 * +faststart placeholder.mp4
 */
public class Backend {
	public static final int DEFAULT_PORT = 8090;
	static final char[] STORE_PASSWORD = "graphstub".toCharArray();

	private static int port;
	private static Store store;
	private static Api api;
	private static Sockets sockets;
	private static ServerSocket serverSocket;
	private static SSLContext graphTls;

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", DEFAULT_PORT));
		System.out.println("Backend stand-in: http://127.0.0.1:" + port + "/ (proxy and edge), ws://127.0.0.1:" + (port + 1) + "/");
		// a test run's stand-in (HostBackend) ends with that run's JVM, also with one that crashed
		Long parent = Long.getLong("backend.parent");
		if (parent != null)
			ProcessHandle.of(parent).ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
		Thread.currentThread().join();
	}

	/**
	 * Starts the stand-in on the port of the system property backend.port (8090 by default).
	 */
	public static int start() throws IOException {
		return start(Integer.getInteger("backend.port", DEFAULT_PORT));
	}

	/**
	 * Returns once both servers listen. A second call in the same JVM returns the running port.
	 */
	public static synchronized int start(int httpPort) throws IOException {
		if (serverSocket != null)
			return port;
		File dir = new File(System.getProperty("backend.dir", "stubs/server"));
		String server = "http://127.0.0.1:" + httpPort;
		store = new Store(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8),
				server, "ws://127.0.0.1:" + (httpPort + 1));
		api = new Api(store, new File(dir, "placeholder.mp4"), server);
		graphTls = tls(new File(dir, "graph.p12"));
		InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(loopback, httpPort), 50);
		sockets = new Sockets(store, new InetSocketAddress(loopback, httpPort + 1));
		try {
			sockets.startAndWait();
		} catch (IOException e) {
			ss.close();
			throw e;
		}
		serverSocket = ss;
		port = httpPort;
		final ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-http");
			t.setDaemon(true);
			return t;
		});
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					final Socket s = ss.accept();
					pool.execute(() -> serve(s));
				} catch (IOException e) {
					return;
				}
			}
		}, "backend-accept");
		accept.setDaemon(true);
		accept.start();
		return port;
	}

	/** One HTTP request on a connection, answered with Connection: close. */
	static void serve(Socket s) {
		// Each connection carries only one request and is closed after its reply. HTTP/1.1 instead
		// keeps a connection open for further requests unless a side sends Connection: close, so a
		// client here reconnects for every request.
		try (Socket socket = s) {
			socket.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			Request r = Request.read(in);
			if (r == null)
				return;
			if (r.method.equals("CONNECT")) {
				tunnel(socket, r);
				return;
			}
			Reply reply;
			try {
				reply = api.handle(r);
			} catch (RuntimeException e) {
				e.printStackTrace();
				reply = Reply.text(500, "text/plain", "Server error: " + e);
			}
			reply.write(out, r);
			out.flush();
		} catch (IOException | RuntimeException e) {
			// the client went away, or sent what is not HTTP
		}
	}

	/**
	 * The HTTPS proxy: a tunnel to Facebook's Graph is answered here in TLS, its request as any
	 * other; a tunnel to any other host is refused.
	 */
	static void tunnel(Socket socket, Request r) throws IOException {
		OutputStream out = socket.getOutputStream();
		// A real HTTPS proxy relays a CONNECT tunnel's bytes to the named host. Here, only
		// graph.facebook.com:443 is accepted, and that tunnel is never forwarded: TLS ends in this
		// process with the graph.p12 key, and the decrypted request goes through serve and Api
		// like any plain one. Every other target gets a 403.
		if (!r.path.equals("graph.facebook.com:443")) {
			Reply.text(403, "text/plain", "No tunnel to " + r.path).write(out, r);
			return;
		}
		out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		SSLSocket tls = (SSLSocket) graphTls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
		tls.setUseClientMode(false);
		serve(tls);
	}

	static SSLContext tls(File store) throws IOException {
		try (InputStream in = new FileInputStream(store)) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, STORE_PASSWORD);
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, STORE_PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** A parsed request: host without port ("local" when sent to this machine), path and parameters. */
	static class Request {
		String method;
		String host;
		String path;
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		InputStream body;

		String get(String name) {
			return params.get(name);
		}

		int getInt(String name, int def) {
			try {
				return Integer.parseInt(params.get(name).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}

		static Request read(InputStream in) throws IOException {
			String line = readLine(in);
			if (line == null || line.isEmpty())
				return null;
			Request r = new Request();
			// the target is everything between the method and the version, so raw spaces and "|"
			// that the app leaves unencoded stay in it
			int a = line.indexOf(' ');
			int b = line.lastIndexOf(' ');
			if (a < 0 || b <= a)
				return null;
			r.method = line.substring(0, a);
			String target = line.substring(a + 1, b);
			for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
				int c = h.indexOf(':');
				if (c > 0)
					r.headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
			}
			String host = r.headers.get("host");
			if (target.startsWith("http://") || target.startsWith("https://")) {
				int start = target.indexOf("//") + 2;
				int end = target.indexOf('/', start);
				host = target.substring(start, end < 0 ? target.length() : end);
				target = end < 0 ? "/" : target.substring(end);
			}
			if (host == null)
				host = "local";
			host = host.toLowerCase();
			if (host.indexOf(':') >= 0)
				host = host.substring(0, host.indexOf(':'));
			if (host.equals("127.0.0.1") || host.equals("localhost"))
				host = "local";
			r.host = host;
			int q = target.indexOf('?');
			r.path = q < 0 ? target : target.substring(0, q);
			if (q >= 0)
				parse(target.substring(q + 1), r.params);
			r.body = in;
			// a form body adds to the query's parameters; a body without a type is a form unless it
			// is sent to this machine (a broadcast upload)
			String type = r.headers.get("content-type");
			if (type != null ? type.startsWith("application/x-www-form-urlencoded")
					: !host.equals("local") && (r.method.equals("POST") || r.method.equals("PUT")))
				parse(new String(readBody(r), StandardCharsets.UTF_8), r.params);
			return r;
		}

		private static void parse(String query, Map<String, String> into) {
			for (String pair : query.split("&")) {
				if (pair.isEmpty())
					continue;
				int e = pair.indexOf('=');
				into.put(decode(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : decode(pair.substring(e + 1)));
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (RuntimeException | java.io.UnsupportedEncodingException e) {
				return s;
			}
		}

		private static byte[] readBody(Request r) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
				for (byte[] chunk; (chunk = readChunk(r.body)) != null;)
					bytes.write(chunk);
			} else {
				long length = Long.parseLong(r.headers.getOrDefault("content-length", "0"));
				for (long i = 0; i < length; i++) {
					int c = r.body.read();
					if (c < 0)
						break;
					bytes.write(c);
				}
			}
			// the Facebook SDK gzips its form bodies (and names gzip for a GET's empty one too)
			if ("gzip".equalsIgnoreCase(r.headers.get("content-encoding")) && bytes.size() > 0)
				return new GZIPInputStream(new ByteArrayInputStream(bytes.toByteArray())).readAllBytes();
			return bytes.toByteArray();
		}

		/**
		 * Reads the next chunk of a chunked body; null at the end of the body.
		 */
		static byte[] readChunk(InputStream in) throws IOException {
			String size = readLine(in);
			if (size == null)
				return null;
			int semi = size.indexOf(';');
			int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
			if (n == 0) {
				for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in))
					;
				return null;
			}
			byte[] chunk = new byte[n];
			int got = 0;
			while (got < n) {
				int k = in.read(chunk, got, n - got);
				if (k < 0)
					return null;
				got += k;
			}
			readLine(in);
			return chunk;
		}

		static String readLine(InputStream in) throws IOException {
			StringBuilder b = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0 && c != '\n')
				b.append((char) c);
			if (c < 0 && b.length() == 0)
				return null;
			int len = b.length();
			if (len > 0 && b.charAt(len - 1) == '\r')
				b.setLength(len - 1);
			return new String(b.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		}
	}

	/** A reply: a body in memory, or a file sent whole or by its Range. */
	static class Reply {
		int status = 200;
		String type = "application/json";
		byte[] body = new byte[0];
		File file;

		static Reply text(int status, String type, String text) {
			Reply r = new Reply();
			r.status = status;
			r.type = type + "; charset=utf-8";
			r.body = text.getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Reply json(Object value) {
			return text(200, "application/json", Json.write(value));
		}

		void write(OutputStream out, Request r) throws IOException {
			long start = 0, length = body.length, total = body.length;
			StringBuilder h = new StringBuilder();
			if (file != null) {
				total = file.length();
				length = total;
				h.append("Accept-Ranges: bytes\r\n");
				String range = r.headers.get("range");
				// A Range header is honoured only for file replies with status 200, and only its
				// first range is served; a start past the end or after the end gives 416 with no
				// body.
				if (range != null && range.startsWith("bytes=") && status == 200) {
					String[] se = range.substring(6).split(",")[0].split("-", 2);
					long end = total - 1;
					try {
						if (se[0].trim().isEmpty()) {
							start = Math.max(0, total - Long.parseLong(se[1].trim()));
						} else {
							start = Long.parseLong(se[0].trim());
							if (se.length > 1 && !se[1].trim().isEmpty())
								end = Math.min(end, Long.parseLong(se[1].trim()));
						}
					} catch (NumberFormatException e) {
						start = 0;
					}
					if (start >= total || start > end) {
						status = 416;
						h.append("Content-Range: bytes */").append(total).append("\r\n");
						length = 0;
					} else {
						status = 206;
						length = end - start + 1;
						h.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(total).append("\r\n");
					}
				}
			}
			String head = "HTTP/1.1 " + status + " " + reason(status) + "\r\nContent-Type: " + type + "\r\nContent-Length: "
					+ length + "\r\n" + h + "Connection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			if (r.method.equals("HEAD") || length == 0)
				return;
			if (file == null) {
				out.write(body);
				return;
			}
			try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
				f.seek(start);
				byte[] buffer = new byte[16384];
				while (length > 0) {
					int n = f.read(buffer, 0, (int) Math.min(buffer.length, length));
					if (n < 0)
						break;
					out.write(buffer, 0, n);
					length -= n;
				}
			}
		}

		private static String reason(int status) {
			switch (status) {
			case 200: return "OK";
			case 206: return "Partial Content";
			case 400: return "Bad Request";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 416: return "Range Not Satisfiable";
			default: return "Error";
			}
		}
	}
}
