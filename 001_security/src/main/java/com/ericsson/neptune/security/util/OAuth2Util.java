package com.ericsson.neptune.security.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.log4j.Logger;

/**
 * The OAuth2 state parameter carries the random state and the URL to return to, as URL-safe base64
 * of "state|url", so it can go in a query string as it is.
 */
public class OAuth2Util {

	private final static Logger LOG = Logger.getLogger(OAuth2Util.class);
	private static final String SEPARATOR = "|";

	private OAuth2Util() {
	}

	public static String encodeStateWithCallbackURL(String state, String callbackUrl) {
		// Without padding the output holds only letters, digits, - and _, so it needs no further
		// URL-encoding.
		return Base64.getUrlEncoder().withoutPadding()
				.encodeToString((state + SEPARATOR + callbackUrl).getBytes(StandardCharsets.UTF_8));
	}

	public static String getCallbackURLFromStateParameter(String encodedState, String defaultUrl) {
		try {
			String decoded = new String(Base64.getUrlDecoder().decode(encodedState), StandardCharsets.UTF_8);
			// The first | ends the state; any later | belongs to the URL.
			int index = decoded.indexOf(SEPARATOR);
			// No separator, or nothing after it, gives the default.
			if (index >= 0 && index + 1 < decoded.length())
				return decoded.substring(index + 1);
		} catch (IllegalArgumentException e) {
			// Text that is not URL-safe base64 also gives the default.
			LOG.warn("Invalid state parameter");
		}
		return defaultUrl;
	}
}
