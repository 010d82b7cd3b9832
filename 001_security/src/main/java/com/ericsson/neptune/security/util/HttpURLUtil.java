package com.ericsson.neptune.security.util;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public class HttpURLUtil {

	private HttpURLUtil() {
	}

	/**
	 * name=value pairs joined by &amp;, values as given (callers encode them).
	 */
	public static String buildQueryString(Map<String, String> parameters) {
		StringJoiner query = new StringJoiner("&");
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			// Keys and values go in raw, in map order; e.g. a=1 and b=x y give a=1&b=x y.
			query.add(entry.getKey() + "=" + entry.getValue());
		}
		return query.toString();
	}

	/**
	 * The raw (still encoded) pairs of a query string, in order, in a mutable map; empty for null.
	 */
	public static Map<String, String> parseQueryString(String query) {
		Map<String, String> result = new LinkedHashMap<>();
		if (query == null)
			return result;
		for (String pair : query.split("&")) {
			// Empty pieces from && or a trailing & are skipped; a repeated name keeps its first
			// position but the last value, e.g. a=1&b&a=2 gives a=2, b="".
			if (pair.isEmpty())
				continue;
			// Splits at the first =, so a=b=c gives a with value b=c.
			int eq = pair.indexOf('=');
			if (eq < 0)
				result.put(pair, "");
			else
				result.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return result;
	}

	/**
	 * scheme://host[:port] of a URL, or null when it is no URL.
	 */
	public static String buildBaseURL(String url) {
		try {
			URL u = new URL(url);
			return u.getProtocol() + "://" + u.getHost() + (u.getPort() == -1 ? "" : ":" + u.getPort());
		} catch (MalformedURLException | NullPointerException e) {
			return null;
		}
	}

	public static boolean isValidURL(String url) {
		return buildBaseURL(url) != null;
	}

	public static boolean isAbsoluteURL(String url) {
		try {
			// Absolute means having a scheme: /portal/x gives false, as does text URI cannot
			// parse.
			return url != null && new URI(url).isAbsolute();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Adds name=value (value URL-encoded) to the URL's query; null for a null URL.
	 */
	public static String appendParameterToRequestUrl(String url, String name, String value) {
		if (url == null)
			return null;
		String encoded = EncodingUtils.encodeURL(value == null ? "" : value, StandardCharsets.UTF_8.name());
		return url + (url.contains("?") ? "&" : "?") + name + "=" + encoded;
	}
}
