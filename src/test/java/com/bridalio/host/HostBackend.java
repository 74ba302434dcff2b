package com.bridalio.host;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The host part of the tests and the start: runs the backend stand-in (stubs/server, backend.Backend)
 * in a process of its own on this machine, once per run, and points the app's HTTP and HTTPS at it
 * through Java's proxy properties, which the app's HttpURLConnection honours.
 */
public class HostBackend {
	/**
	 * Read from the backend.port system property, or 8090 when that is unset; the child gets it as
	 * its argument and the proxy properties point at it.
	 */
	public static final int PORT = Integer.getInteger("backend.port", 8090);
	private static Process process;

	public static synchronized void start() throws Exception {
		if (process == null) {
			String java = System.getProperty("java.home") + "/bin/java";
			// The child's output and errors both go to target/backend.log, and it receives this
			// JVM's process id as backend.parent.
			process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
					"-Dbackend.parent=" + ProcessHandle.current().pid(), "backend.Backend", String.valueOf(PORT)).redirectErrorStream(true)
					.redirectOutput(new File("target/backend.log")).start();
			final Process started = process;
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					started.destroy();
				}
			});
			// Readiness is judged by PORT + 1 accepting a connection, e.g. 8091 with the default
			// port, not by PORT itself.
			waitForPort(PORT + 1);
		}
		// These are set on every call, not only the first, so each test that calls start
		// re-applies them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(PORT));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(PORT));
		// the stand-in answers HTTPS to Facebook's Graph with the certificate of this store
		System.setProperty("javax.net.ssl.trustStore", "stubs/server/graph.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "graphstub");
	}

	/**
	 * Tries at most 200 times. A connect may wait up to 100 ms and each failure then sleeps 100
	 * ms, so the wait lasts roughly 20 to 40 seconds before it fails.
	 */
	private static void waitForPort(int port) throws Exception {
		for (int i = 0; i < 200; i++) {
			try {
				new Socket().connect(new InetSocketAddress("127.0.0.1", port), 100);
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the backend stand-in did not start: see target/backend.log");
	}
}
