/*
 * Drives OAuthAuthenticationFilter through whole sign-in, refresh, logout and rejection flows,
 * using mock requests and sessions and following the provider's redirects with TestSupport
 * helpers. Each test builds its own filter with init, either from the portal parameters or from
 * explicit name/value pairs. It then checks redirect URLs, response headers, the session principal
 * and served. TestSupport.start must run before any test, which the BeforeAll hook does once for
 * the class.
 */
package com.ericsson.neptune.security;

import static com.ericsson.neptune.security.TestSupport.BASE;
import static com.ericsson.neptune.security.TestSupport.call;
import static com.ericsson.neptune.security.TestSupport.enc;
import static com.ericsson.neptune.security.TestSupport.foreignJwt;
import static com.ericsson.neptune.security.TestSupport.init;
import static com.ericsson.neptune.security.TestSupport.jwt;
import static com.ericsson.neptune.security.TestSupport.location;
import static com.ericsson.neptune.security.TestSupport.param;
import static com.ericsson.neptune.security.TestSupport.principal;
import static com.ericsson.neptune.security.TestSupport.req;
import static com.ericsson.neptune.security.TestSupport.served;
import static com.ericsson.neptune.security.TestSupport.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ericsson.neptune.security.filter.OAuthAuthenticationFilter;
import com.ericsson.neptune.security.util.JwtTokenValidator;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** Jobs 1-4 and 8 of 001_security: OAuthAuthenticationFilter against the sign-in provider stand-in. */
class OAuthFilterTest {

	/**
	 * The original page; after sign-in the browser must come back to exactly this URL, query
	 * included.
	 */
	private static final String PAGE = BASE + "/portal/page.html";

	@BeforeAll
	static void start() throws Exception {
		TestSupport.start();
	}

	/**
	 * Portal configuration from portalParams; the tests expect from it client_id portal, scope
	 * "read write" and, for AAD users, client aad-client.
	 */
	private static OAuthAuthenticationFilter portal() throws Exception {
		return init(new OAuthAuthenticationFilter(), TestSupport.portalParams());
	}

	@Test
	void browserSignInPutsPrincipalInSessionAndReturnsToOriginalUrl() throws Exception {
		OAuthAuthenticationFilter filter = portal();
		MockHttpSession session = new MockHttpSession();
		// First request without a principal: redirect to the provider's authorize URL, with the
		// portal client, response_type code and the context root as redirect_uri.
		String login = call(req(PAGE + "?tab=2", session), filter).getRedirectedUrl();
		assertTrue(login.startsWith(BASE + "/provider/oauth/authorize?"), login);
		assertEquals("portal", param(login, "client_id"));
		assertEquals(BASE + "/portal/", param(login, "redirect_uri"));
		assertEquals("code", param(login, "response_type"));
		assertEquals("read write", param(login, "scope"));

		// location follows the authorize URL, with a username added, and returns the provider's
		// redirect, which carries a grant code to the context root.
		String back = location(login + "&username=alice");
		assertTrue(back.startsWith(BASE + "/portal/?code="), back);
		// The filter exchanges the code and redirects to the original page, keeping tab=2, with
		// the token appended; no principal is stored yet.
		String withToken = call(req(back, session), filter).getRedirectedUrl();
		assertTrue(withToken.startsWith(PAGE + "?tab=2&access_token="), withToken);
		assertNull(principal(session));

		// The token in the query signs in: the principal gets the token's user and the token
		// itself, and the browser is sent on to the URL without access_token.
		MockHttpServletResponse response = call(req(withToken, session), filter);
		assertEquals(PAGE + "?tab=2", response.getRedirectedUrl());
		assertEquals("alice", principal(session).getUserName());
		assertEquals(param(withToken, "access_token"), principal(session).getToken());

		MockHttpServletRequest later = req(PAGE + "?tab=2", session);
		// Once signed in, the session's requests pass through with no redirect.
		assertNull(call(later, filter).getRedirectedUrl());
		assertTrue(served(later));

		// an application at the root context
		session = new MockHttpSession();
		MockHttpServletRequest root = req(BASE + "/page.html?access_token=" + jwt("alice", 600), session);
		root.setContextPath("");
		call(root, filter);
		// With an empty context path, REST_BASE_URL is BASE with nothing after it.
		assertEquals(BASE, session.getAttribute("REST_BASE_URL"));
	}

	@Test
	void grantCodeExchangeSendsTheConfiguredClientAndTheBrowserNoSecret() throws Exception {
		List<String> sent = new CopyOnWriteArrayList<>();
		// Records each raw query it receives and answers 400, so every token exchange fails and
		// sent holds exactly what the filter posted.
		HttpServer endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		endpoint.createContext("/", exchange -> {
			sent.add(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
		});
		endpoint.start();
		// Points the token endpoint at the recording server, while the authorize URL stays the
		// provider's path.
		Path urls = Files.writeString(Files.createTempFile("token", ".properties"), "neptune_sso_oauth2_provider_login_url=/provider/oauth/authorize\n"
				+ "neptune_sso_token_endpoint_url=http://127.0.0.1:" + endpoint.getAddress().getPort() + "/token");
		OAuthAuthenticationFilter filter = init(new OAuthAuthenticationFilter(), "Neptune", "true", "neptune_sso_oauth2_client_id", "portal",
				"neptune_sso_oauth2_client_secret", "portal-secret", "neptune_sso_oauth2_provider_urls_properties", urls.toString(),
				"neptune_sso_oauth2_provider_urls_properties_aad", TestSupport.aadProps);
		String login = call(req(PAGE, null), filter).getRedirectedUrl();
		assertEquals("portal", param(login, "client_id"));
		// The browser redirect carries the client id but never the client secret.
		assertNull(param(login, "client_secret"));

		call(req(BASE + "/portal/?code=c1", new MockHttpSession()), filter);
		// the AAD return without a code: the exchange fails and the user is signed out
		String out = call(req(BASE + "/portal/sso_aad", new MockHttpSession()), filter).getRedirectedUrl();
		endpoint.stop(0);
		assertTrue(out.startsWith(BASE + "/provider/logout?"), out);
		// Both returns, the one with code c1 and the AAD one, reached the endpoint; the first
		// carries the configured client, the secret and the code.
		assertEquals(2, sent.size());
		// A dummy scheme and host make the raw query parsable by param.
		String exchange = "http://x/?" + sent.get(0);
		assertEquals("portal", param(exchange, "client_id"));
		assertEquals("portal-secret", param(exchange, "client_secret"));
		assertEquals("c1", param(exchange, "code"));
	}

	@Test
	void expiredPrincipalIsRefreshedAtProvider() throws Exception {
		// jwt's second argument is the validity in seconds, so this token expired 60 s ago.
		String old = jwt("alice", -60);
		MockHttpSession session = session(old, 1);
		// The sleep lets more than the 1 passed to session go by before the request is made.
		Thread.sleep(1100);
		MockHttpServletResponse response = call(req(PAGE, session), portal());
		// The refresh is reported by the isRefreshToken header and the new token in access_token;
		// the session principal then holds the new token, keeps the same user and is no longer
		// expired.
		assertEquals("yes", response.getHeader("isRefreshToken"));
		String fresh = response.getHeader("access_token");
		assertNotEquals(old, fresh);
		assertTrue(new JwtTokenValidator().validateToken(fresh).isValid());
		assertEquals(fresh, principal(session).getToken());
		assertEquals("alice", principal(session).getUserName());
		assertFalse(principal(session).isExpired());
	}

	@Test
	void logoutRemovesPrincipalAndNeptuneGoesToProviderLogout() throws Exception {
		MockHttpSession session = session(jwt("alice", 600), 600);
		// logoutsrc=logoutbutton triggers logout; CookieCacheManager appends the same query to the
		// logout URLs it registers.
		MockHttpServletRequest request = req(PAGE + "?logoutsrc=logoutbutton", session);
		String out = call(request, portal()).getRedirectedUrl();
		assertNull(principal(session));
		assertTrue(out.startsWith(BASE + "/provider/logout?"), out);
		// Neptune's logout sends the browser to the provider's logout, which returns to the
		// context root.
		assertEquals(BASE + "/portal/", param(out, "redirect_uri"));

		// a component (no "Neptune"): principal removed, no redirect, the request goes on
		session = session(jwt("alice", 600), 600);
		request = req(BASE + "/comp/page.html?logoutsrc=logoutbutton", session);
		// Without the Neptune parameter the filter acts as a component: logout only drops the
		// principal and the request reaches the chain.
		OAuthAuthenticationFilter component = init(new OAuthAuthenticationFilter(), "neptune_sso_oauth2_client_id", "comp",
				"component_name", "comp", "neptune_sso_oauth2_provider_urls_properties", TestSupport.providerProps);
		assertNull(call(request, component).getRedirectedUrl());
		assertNull(principal(session));
		assertTrue(served(request));
	}

	@Test
	void aadSignInSetsSourceAndCookieAndLogsOutAtAad() throws Exception {
		OAuthAuthenticationFilter filter = portal();
		MockHttpSession session = new MockHttpSession();
		MockHttpServletRequest first = req(PAGE, session);
		// The userType cookie SSO_AAD selects the AAD login: the AAD client, the openid scopes and
		// a provider callback ending in sso_aad.
		first.setCookies(new Cookie("userType", "SSO_AAD"));
		String login = call(first, filter).getRedirectedUrl();
		assertTrue(login.startsWith(BASE + "/provider/aad/authorize?"), login);
		assertEquals("aad-client", param(login, "client_id"));
		assertEquals("openid user.read email", param(login, "scope"));
		assertEquals(BASE + "/provider/callback/sso_aad", param(login, "redirect_uri"));

		// location is applied twice, following two redirects before reaching the portal's sso_aad
		// path.
		String back = location(location(login + "&username=bob"));
		assertTrue(back.startsWith(BASE + "/portal/sso_aad?"), back);
		String withToken = call(req(back, session), filter).getRedirectedUrl();
		assertTrue(withToken.startsWith(PAGE + "?access_token="), withToken);
		// The AAD user name travels next to the token as aad_user_name.
		assertEquals("bob", param(withToken, "aad_user_name"));

		MockHttpServletResponse response = call(req(withToken, session), filter);
		assertEquals(PAGE, response.getRedirectedUrl());
		assertEquals("bob", principal(session).getUserName());
		assertEquals("AAD", principal(session).getExternalUserSource());
		// The principal records AAD as its source, and the answer sets the userType cookie to
		// SSO_AAD.
		assertEquals("SSO_AAD", response.getCookie("userType").getValue());

		String out = call(req(PAGE + "?logoutsrc=logoutbutton", session), filter).getRedirectedUrl();
		// Logout is nested: the provider logout's redirect_uri is the AAD logout URL, whose own
		// post_logout_redirect_uri is the encoded context root.
		assertEquals(BASE + "/provider/aad/logout?post_logout_redirect_uri=" + enc(BASE + "/portal/"), param(out, "redirect_uri"));
	}

	@Test
	void concurrentUsersGetTheLoginOfTheirOwnUserType() throws Exception {
		// The latches hold the AAD request inside buildProviderLoginUrl until the internal request
		// has got its login, so the two builds overlap on one filter.
		CountDownLatch aadBuilding = new CountDownLatch(1), internalDone = new CountDownLatch(1);
		OAuthAuthenticationFilter filter = init(new OAuthAuthenticationFilter() {
			@Override
			protected String buildProviderLoginUrl(HttpServletRequest request) {
				// Only the AAD request has cookies, so only it blocks.
				if (request.getCookies() != null) {
					aadBuilding.countDown();
					try {
						internalDone.await();
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
				}
				return super.buildProviderLoginUrl(request);
			}
		}, TestSupport.portalParams());
		MockHttpServletRequest aad = req(PAGE, new MockHttpSession());
		aad.setCookies(new Cookie("userType", "SSO_AAD"));
		CompletableFuture<String> aadLogin = CompletableFuture.supplyAsync(() -> {
			try {
				return call(aad, filter).getRedirectedUrl();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		aadBuilding.await();
		String internalLogin = call(req(PAGE, new MockHttpSession()), filter).getRedirectedUrl();
		internalDone.countDown();
		// Each request gets the client of its own userType, even though the two builds ran at the
		// same time.
		assertTrue(internalLogin.startsWith(BASE + "/provider/oauth/authorize?client_id=portal&"), internalLogin);
		assertTrue(aadLogin.get().startsWith(BASE + "/provider/aad/authorize?client_id=aad-client&"), aadLogin.get());
	}

	@Test
	void excludedUrlsAndMethodsPassAndMissingPropertiesFileGivesDefaults() throws Exception {
		OAuthAuthenticationFilter filter = init(new OAuthAuthenticationFilter(), "Neptune", "true", "neptune_sso_oauth2_client_id", "portal",
				"neptune_sso_oauth2_provider_urls_properties", "/nonexistent/provider.properties",
				"exclude_url", "/services/, /static/", "exclude_methods", "OPTIONS");
		MockHttpServletRequest excluded = req(BASE + "/portal/services/users", null);
		// /portal/services/users passes: exclude_url paths are matched after the context path.
		assertNull(call(excluded, filter).getRedirectedUrl());
		assertTrue(served(excluded));
		MockHttpServletRequest options = req(PAGE, null);
		// OPTIONS is in exclude_methods, so it passes without a principal.
		options.setMethod("OPTIONS");
		call(options, filter);
		assertTrue(served(options));

		MockHttpServletRequest page = req(PAGE, null);
		// With the properties file missing, the default authorize path /provider/oauth/authorize
		// is still used and the page is not served.
		String login = call(page, filter).getRedirectedUrl();
		assertTrue(login.startsWith(BASE + "/provider/oauth/authorize?client_id=portal"), login);
		assertFalse(served(page));
		MockHttpServletRequest deeper = req(BASE + "/portal/reports/services/page.html", null);
		// /services/ further down the path, after /reports, is not excluded, so matching starts at
		// the beginning of the path inside the context.
		assertTrue(call(deeper, filter).getRedirectedUrl().startsWith(BASE + "/provider/oauth/authorize?"));
		assertFalse(served(deeper));

		// no provider URL properties at all: the filter starts, and a token still signs in
		MockHttpSession session = new MockHttpSession();
		MockHttpServletRequest request = req(BASE + "/comp/page.html?access_token=" + jwt("alice", 600), session);
		call(request, init(new OAuthAuthenticationFilter(), "neptune_sso_oauth2_client_id", "comp", "component_name", "comp"));
		assertTrue(served(request));
		assertEquals("alice", principal(session).getUserName());
	}

	@Test
	void failedGrantCodeExchangeAndInvalidTokensSignOut() throws Exception {
		OAuthAuthenticationFilter filter = portal();
		MockHttpSession session = new MockHttpSession();
		// An unknown grant code fails the exchange and ends in the provider logout.
		String out = call(req(BASE + "/portal/?code=unknown&state=x", session), filter).getRedirectedUrl();
		assertTrue(out.startsWith(BASE + "/provider/logout?"), out);

		// foreignJwt gives a token the validator rejects, which also ends in logout and leaves no
		// principal.
		out = call(req(PAGE + "?access_token=" + foreignJwt("mallory"), session), filter).getRedirectedUrl();
		assertTrue(out.startsWith(BASE + "/provider/logout?"), out);
		assertNull(principal(session));

		session = session(foreignJwt("mallory"), 1);
		Thread.sleep(1100);
		MockHttpServletRequest request = req(PAGE, session);
		// After the 1 passed to session has gone by, a principal holding a rejected token also
		// ends in logout, and the request is not served.
		out = call(request, filter).getRedirectedUrl();
		assertTrue(out.startsWith(BASE + "/provider/logout?"), out);
		assertNull(principal(session));
		assertFalse(served(request));
	}
}
