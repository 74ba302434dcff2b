/*
 * Runs a NanoHTTPD server that answers every request with an inner NanoHTTPD SimpleWebServer built
 * on the same host, port and folder. main parses the flags, builds the server and starts it.
 */
package com.example.lib.nanohttpserver;

import java.io.File;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Local HTTP file server for casting: serves one folder with NanoHTTPD's file server, started from
 * command-line style arguments ("-h" host, "-p" port, 0 for any free one, "-d" folder).
 */
public class SimpleWebServer extends NanoHTTPD {
	final fi.iki.elonen.SimpleWebServer files;

	public SimpleWebServer(String host, int port, File root) {
		super(host, port);
		files = new fi.iki.elonen.SimpleWebServer(host, port, root, true);
	}

	@Override
	public Response serve(IHTTPSession session) {
		return files.serve(session);
	}

	/**
	 * Starts a server from the arguments and returns it, or null when it could not start.
	 */
	public static SimpleWebServer main(String[] args) {
		String host = null;
		int port = 8080;
		File root = new File(".");
		// Each flag takes the next argument, so the loop stops one short of the end and a flag
		// given last, without a value, is ignored.
		for (int i = 0; i + 1 < args.length; i++) {
			if ("-h".equals(args[i])) {
				host = args[++i];
			} else if ("-p".equals(args[i])) {
				// A non-numeric port makes parseInt throw NumberFormatException out of main,
				// because only the IOException from start is caught.
				port = Integer.parseInt(args[++i]);
			} else if ("-d".equals(args[i])) {
				root = new File(args[++i]);
			}
		}
		SimpleWebServer server = new SimpleWebServer(host, port, root);
		try {
			server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return server;
	}
}
