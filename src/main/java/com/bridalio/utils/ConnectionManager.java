/*
 * Every request goes through open, which escapes spaces and sets timeouts; readResponse or copy
 * then reads the body. Each public method disconnects in finally and turns an IOException into
 * null or false, so callers never see one thrown. copy streams the body in 8 KB chunks, checks the
 * thread's interrupt flag after each chunk and passes whole-percent progress to an AsyncTask.
 */
package com.bridalio.utils;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP over java.net.HttpURLConnection, so the standard proxy properties apply. Timeouts are in
 * seconds, -1 keeping the default. connectToServer returns the body as a String on status 200,
 * the status as an Integer otherwise, and null when the connection fails.
 */
public class ConnectionManager {

	/**
	 * Size of each read chunk, and so also the step between interrupt checks.
	 */
	private static final int BUFFER_SIZE = 8192;

	/**
	 * GET.
	 */
	public static Object connectToServer(String url, int connectTimeout, int readTimeout) {
		// A null header map adds no headers.
		return connectToServer(url, connectTimeout, readTimeout, null);
	}

	/**
	 * GET with the given request headers.
	 */
	public static Object connectToServer(String url, int connectTimeout, int readTimeout, HashMap<String, String> header) {
		HttpURLConnection con = null;
		try {
			con = open(url, connectTimeout, readTimeout);
			if (header != null) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					// setRequestProperty replaces any earlier value under the same name.
					con.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			// A 404 comes back as the Integer 404, so callers must check the result's type before
			// they cast it.
			return readResponse(con);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) con.disconnect();
		}
	}

	/**
	 * POST of the pairs as a UTF-8 form.
	 */
	public static Object connectToServer(String url, ArrayList<NameValuePair> params, int connectTimeout, int readTimeout) {
		HttpURLConnection con = null;
		try {
			// The body is built first, so its byte length is known for fixed-length streaming.
			byte[] body = formEncode(params).getBytes("UTF-8");
			con = open(url, connectTimeout, readTimeout);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Sends a Content-Length and streams the body without buffering it; the number of
			// bytes written must equal body.length.
			con.setFixedLengthStreamingMode(body.length);
			OutputStream out = con.getOutputStream();
			try {
				out.write(body);
			} finally {
				// The output is closed before the response is read.
				out.close();
			}
			return readResponse(con);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) con.disconnect();
		}
	}

	/**
	 * @return the body, or null when the status isn't 200 or the connection fails
	 */
	public static byte[] downloadFile(String url) {
		HttpURLConnection con = null;
		try {
			con = open(url, -1, -1);
			// A status other than 200 gives null, the same as a connection failure.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole body is held in memory; the path variants write to a file instead.
			copy(con, out, null);
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) con.disconnect();
		}
	}

	/**
	 * Saves the body to localPath.
	 * @return true when the whole file was saved
	 */
	public static boolean downloadFile(String url, String localPath) {
		return downloadFile(url, localPath, null);
	}

	/**
	 * Saves the body to localPath, reporting the percentage done to the task's progress dialog.
	 * Stopping the task (which interrupts its worker) ends the download. A partial file is
	 * deleted.
	 * @return true when the whole file was saved
	 */
	public static boolean downloadFile(String url, String localPath, AsyncTask progress) {
		HttpURLConnection con = null;
		File file = new File(localPath);
		try {
			con = open(url, -1, -1);
			// Returns before the file is created, so a bad status leaves no empty file.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
			File parent = file.getParentFile();
			// If the folders cannot be made, FileOutputStream throws below, and the outer catch
			// returns false.
			if (parent != null && !parent.exists()) parent.mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				copy(con, out, progress);
			} catch (IOException e) {
				// The stream is closed before the delete, and the exception is rethrown so that
				// the outer catch returns false.
				out.close();
				file.delete();
				throw e;
			}
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (con != null) con.disconnect();
		}
	}

	private static HttpURLConnection open(String url, int connectTimeout, int readTimeout) throws IOException {
		// Only spaces are escaped, as in Utils.connectToILiveToServer.
		HttpURLConnection con = (HttpURLConnection) new URL(url.replaceAll(" ", "%20")).openConnection();
		// Seconds become milliseconds: 15 becomes 15000.
		if (connectTimeout != -1) con.setConnectTimeout(connectTimeout * 1000);
		if (readTimeout != -1) con.setReadTimeout(readTimeout * 1000);
		return con;
	}

	private static Object readResponse(HttpURLConnection con) throws IOException {
		int status = con.getResponseCode();
		// The status is autoboxed to an Integer, which is how callers tell it apart from a String
		// body.
		if (status != HttpURLConnection.HTTP_OK) return status;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(con, out, null);
		// Always decoded as UTF-8, whatever charset the response declares.
		return out.toString("UTF-8");
	}

	/**
	 * Stops with an InterruptedIOException when the worker is interrupted.
	 */
	private static void copy(HttpURLConnection con, OutputStream out, AsyncTask progress) throws IOException {
		// The length is -1 when the server sends none; then total > 0 fails and no progress is
		// reported.
		long total = con.getContentLength();
		long read = 0;
		int lastPercent = -1;
		InputStream in = con.getInputStream();
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) != -1) {
				// Checked only after a read returns, so an interrupt is noticed between chunks,
				// not inside a blocking read.
				if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("download stopped");
				out.write(buffer, 0, n);
				read += n;
				if (progress != null && total > 0) {
					// Long arithmetic keeps read * 100 from overflowing on large files; for
					// example, 4096 of 8192 bytes gives 50.
					int percent = (int) (read * 100 / total);
					// Only changes are posted, so a download causes at most 101 progress posts.
					if (percent != lastPercent) {
						lastPercent = percent;
						progress.updateProgress(percent);
					}
				}
			}
		} finally {
			in.close();
		}
	}

	private static String formEncode(ArrayList<NameValuePair> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		// A null list gives an empty body.
		if (params != null) {
			for (NameValuePair pair : params) {
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
				// Names and values are form-encoded, so [a=1, b="x y"] becomes "a=1&b=x+y"; a null
				// value is sent as "b=".
				if (pair.getValue() != null) sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
