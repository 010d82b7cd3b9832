/*
 * Opens a URL connection and casts it, so the URL must use an http or https scheme, or the cast
 * fails.
 */
package com.ericsson.neptune.security.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * Opens HTTP(S) connections; HTTPS trusts the JVM's trust store (javax.net.ssl.trustStore).
 */
public class HttpConnUtil {

	private HttpConnUtil() {
	}

	public static HttpURLConnection openHttpConnection(String url)
			throws IOException, KeyManagementException, NoSuchAlgorithmException {
		return (HttpURLConnection) new URL(url).openConnection();
	}
}
