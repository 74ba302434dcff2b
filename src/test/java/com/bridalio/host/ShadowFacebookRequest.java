package com.bridalio.host;

import com.facebook.Request;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * The host's part of a device's HttpURLConnection: the Facebook SDK asks each connection for
 * chunked streaming (Request.createConnection), which a device's connection ignores for a GET and
 * the JDK's turns into a write that fails. Here the connection is made as the SDK makes it, without
 * that mode; a POST's body then goes whole, with its length.
 */
@Implements(className = "com.facebook.Request", isInAndroidSdk = false)
public class ShadowFacebookRequest {
	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException {
		// openConnection does not connect yet, so the caller can still set the method and headers.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// getUserAgent is called through reflection rather than directly, so the call does not
		// depend on its visibility.
		connection.setRequestProperty("User-Agent", ReflectionHelpers.<String> callStaticMethod(Request.class, "getUserAgent"));
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return connection;
	}
}
