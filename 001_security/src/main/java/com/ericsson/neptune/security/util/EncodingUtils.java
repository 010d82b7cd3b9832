/*
 * Static charset helpers: reading the charset from an HTTP answer's Content-Type, and URL-encoding
 * a value, which falls back to the unchanged value when the charset name is unknown.
 */
package com.ericsson.neptune.security.util;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

public class EncodingUtils {

	private final static Logger LOG = Logger.getLogger(EncodingUtils.class);

	private EncodingUtils() {
	}

	/**
	 * The charset named in the answer's Content-Type, or null.
	 */
	public static String findResponseEncoding(HttpURLConnection conn) {
		String contentType = conn.getContentType();
		if (contentType == null)
			return null;
		// For text/html; charset="UTF-8" the part after the semicolon gives UTF-8 once quotes are
		// removed; the prefix test ignores case.
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("charset="))
				return part.substring("charset=".length()).replace("\"", "").trim();
		}
		return null;
	}

	public static String encodeURL(String value, String encoding) {
		try {
			return URLEncoder.encode(value, encoding);
		} catch (UnsupportedEncodingException e) {
			LOG.warn("Unsupported encoding " + encoding, e);
			return value;
		}
	}
}
