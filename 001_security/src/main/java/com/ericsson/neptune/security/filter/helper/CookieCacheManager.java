package com.ericsson.neptune.security.filter.helper;

import com.ericsson.neptune.security.NeptunePrincipal;
import com.ericsson.neptune.security.authprovider.AuthProviderClient;
import com.ericsson.neptune.security.authprovider.TokenInfo;
import com.ericsson.neptune.security.util.EncodingUtils;
import com.ericsson.neptune.security.util.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Single sign-out. A component (filter without "Neptune") that signs a user in with a token posts
 * the token, its logout URL and, as Cookie headers, the cookies of its session to Neptune's web service URL;
 * the post body is the URL-encoded JSON, so the JSON is the form's only parameter name.
 * Neptune's filter keeps them under the token's user, which a refresh of either side's token leaves
 * unchanged, and, when that user logs out, calls each component's logout URL with its cookies.
 */
public class CookieCacheManager {

	private final static Logger LOG = Logger.getLogger(CookieCacheManager.class);

	private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";
	private static final String TOKEN = "token";
	private static final String COMPONENT_NAME = "componentName";
	private static final String LOGOUT_URL = "logoutUrl";
	private static final String LOGOUT_QUERY = "?logoutsrc=logoutbutton";

	private final AuthProviderClient providerClient;
	private final boolean isNeptune;
	private final String webserviceUrl;
	private final String componentName;

	// Neptune only: user name -> component name -> logout URL and cookies of the component
	private final Map<String, Map<String, ComponentLogout>> cache = new ConcurrentHashMap<>();

	public CookieCacheManager(AuthProviderClient providerClient, boolean isNeptune, String webserviceUrl,
			String componentName) {
		this.providerClient = providerClient;
		this.isNeptune = isNeptune;
		this.webserviceUrl = webserviceUrl;
		this.componentName = componentName;
	}

	/**
	 * In Neptune's filter: true for a component's store call, which is then cached.
	 */
	public boolean storeCookieInCache(HttpServletRequest request) {
		// Components never cache, and only a POST can carry a store call; anything else goes on to
		// normal handling.
		if (!isNeptune || !"POST".equalsIgnoreCase(request.getMethod()))
			return false;
		String json = providerClient.readRequest(request);
		// A body that does not start with a brace is not a store call and is left for normal
		// handling.
		if (!json.startsWith("{"))
			return false;
		Map<String, Object> data = JsonUtil.jsonToMap(json);
		Object logoutUrl = data.get(LOGOUT_URL);
		// A missing token becomes null, not the text "null", so validation fails rather than
		// checking that string.
		TokenInfo tokenInfo = providerClient.validateToken(Objects.toString(data.get(TOKEN), null));
		// The entry is keyed by the validated token's user, so a poster can add logouts only for
		// the user of a token it holds.
		if (!tokenInfo.isValid() || tokenInfo.getUser_name() == null || logoutUrl == null)
			return false;
		// A second store from the same component for the same user replaces the first; a missing
		// component name is stored under "null".
		cache.computeIfAbsent(tokenInfo.getUser_name(), k -> new ConcurrentHashMap<>()).put(String.valueOf(data.get(COMPONENT_NAME)),
				new ComponentLogout(logoutUrl.toString(), request.getCookies()));
		LOG.debug("Stored logout of component " + data.get(COMPONENT_NAME));
		return true;
	}

	/**
	 * In a component's filter, after a sign-in with a token: tells Neptune how to end this session.
	 */
	public void sendCookieJsonToNeptune(HttpServletRequest request) {
		// false: reporting never creates a session.
		HttpSession session = request.getSession(false);
		// Neptune has nothing to report to itself, and without a session or target URL nothing can
		// be sent.
		if (isNeptune || session == null || StringUtils.isBlank(webserviceUrl))
			return;
		NeptunePrincipal principal = (NeptunePrincipal) session.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
		if (principal == null || StringUtils.isBlank(principal.getToken()))
			return;
		Map<String, String> data = new HashMap<>();
		data.put(TOKEN, principal.getToken());
		data.put(COMPONENT_NAME, componentName);
		// getRequestURL leaves out the query, so the stored URL is this page plus the logout
		// query, and Neptune's later call arrives here as a logout.
		data.put(LOGOUT_URL, request.getRequestURL() + LOGOUT_QUERY);
		// The whole JSON goes as one encoded value, e.g. {"a":"b"} becomes
		// %7B%22a%22%3A%22b%22%7D.
		String postData = EncodingUtils.encodeURL(JsonUtil.convertOjecctToJson(data), StandardCharsets.UTF_8.name());
		int status = providerClient.sendPostRequest(webserviceUrl, postData, sessionCookies(request, session));
		LOG.debug("Sent cookies of component " + componentName + " to Neptune, status " + status);
	}

	/**
	 * The request's cookies; a session made by this request has no cookie in it yet, so its cookie is added.
	 */
	private Cookie[] sessionCookies(HttpServletRequest request, HttpSession session) {
		// getCookies gives null when the request has none; an empty array lets the copy below work
		// the same way.
		Cookie[] cookies = request.getCookies() == null ? new Cookie[0] : request.getCookies();
		// An existing session's cookie already came with the request.
		if (!session.isNew())
			return cookies;
		// Uses the configured session cookie name, else the servlet default JSESSIONID; e.g. 2
		// request cookies give an array of 3.
		String name = request.getServletContext().getSessionCookieConfig().getName();
		Cookie[] result = Arrays.copyOf(cookies, cookies.length + 1);
		result[cookies.length] = new Cookie(name == null ? "JSESSIONID" : name, session.getId());
		return result;
	}

	/**
	 * In Neptune's filter, on logout: logs the user of the session's principal out of every component
	 * stored for that user; the token is not the key, since it changes on a refresh.
	 */
	public void sendLogoutRequest(String token, HttpSession session) {
		NeptunePrincipal principal = (NeptunePrincipal) session.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
		// remove, not get: each stored logout is called once, and a second logout of the same user
		// finds nothing.
		Map<String, ComponentLogout> components = principal == null || principal.getUserName() == null ? null
				: cache.remove(principal.getUserName());
		if (components == null)
			return;
		for (Map.Entry<String, ComponentLogout> entry : components.entrySet()) {
			// Each component gets the cookies it stored, so its own session ends; the status is
			// only logged, a failed call is not retried.
			int status = providerClient.logoutUser(entry.getValue().logoutUrl, entry.getValue().cookies);
			LOG.debug("Logout of component " + entry.getKey() + " for session " + session.getId() + ", status " + status);
		}
	}

	/**
	 * cookies is the array from store time, null when the component's request had none.
	 */
	private static final class ComponentLogout {
		private final String logoutUrl;
		private final Cookie[] cookies;

		private ComponentLogout(String logoutUrl, Cookie[] cookies) {
			this.logoutUrl = logoutUrl;
			this.cookies = cookies;
		}
	}
}
