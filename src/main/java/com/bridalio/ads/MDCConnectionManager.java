/*
 * Static pass-through to ConnectionManager with identical arguments and result, so callers must
 * test the returned Object's type (String, Integer or null) before using it.
 */
package com.bridalio.ads;

import com.bridalio.utils.ConnectionManager;

import org.apache.http.NameValuePair;

import java.util.ArrayList;

/**
 * The ads server's HTTP: a form POST, answered as ConnectionManager answers (the body as a
 * String, an Integer status other than 200, null when the connection fails).
 */
public class MDCConnectionManager {

	public static Object connectToServer(String url, ArrayList<NameValuePair> params, int connectTimeout, int readTimeout) {
		return ConnectionManager.connectToServer(url, params, connectTimeout, readTimeout);
	}
}
