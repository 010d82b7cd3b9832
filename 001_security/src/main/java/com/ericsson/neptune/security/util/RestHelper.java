/*
 * Sends one POST through HttpConnUtil and reads the answer as text, decoded with the charset
 * EncodingUtils finds, or UTF-8 when none is named.
 */
package com.ericsson.neptune.security.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class RestHelper {

	private final static Logger LOG = Logger.getLogger(RestHelper.class);

	/**
	 * POSTs the body (none for null) and returns the answer's body, "" on failure or an error status.
	 */
	public String makePostRequest(String uri, String body) {
		try {
			HttpURLConnection conn = HttpConnUtil.openHttpConnection(uri);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// The body is written and its stream closed before reading, because reading the answer
			// is what completes the request.
			try (OutputStream out = conn.getOutputStream()) {
				if (body != null)
					out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			String encoding = EncodingUtils.findResponseEncoding(conn);
			// getInputStream throws for an error status, and the catch turns that into "", so an
			// error answer's body is never returned.
			try (InputStream in = conn.getInputStream()) {
				return IOUtils.toString(in, encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			LOG.warn("POST request failed: " + e);
			return "";
		}
	}
}
