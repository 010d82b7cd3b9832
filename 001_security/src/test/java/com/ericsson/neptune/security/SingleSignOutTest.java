/*
 * Signs a cookie-keeping client in through the portal's redirects and opens the component with the
 * token those redirects hand out. It then logs out at the portal and checks that the component
 * asks for sign-in again. Both tests use the single server that TestSupport.start brings up. The
 * second test builds a short-lived token itself, so the portal must refresh it before the logout.
 */
package com.ericsson.neptune.security;

import static com.ericsson.neptune.security.TestSupport.BASE;
import static com.ericsson.neptune.security.TestSupport.get;
import static com.ericsson.neptune.security.TestSupport.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 5 of 001_security: a browser against the portal (/portal, filter with Neptune) and a component
 * (/comp) hosted in Jetty; the portal's logout ends the component's session (CookieCacheManager),
 * also when the portal's token was refreshed in between.
 */
class SingleSignOutTest {

	@BeforeAll
	static void start() throws Exception {
		TestSupport.start();
	}

	@Test
	void portalLogoutEndsTheComponentSession() throws Exception {
		HttpClient browser = TestSupport.browser();
		String url = BASE + "/portal/page.html";
		String token = null;
		HttpResponse<String> response = get(browser, url);
		// The client never follows redirects, so up to six are walked by hand. Each Location
		// becomes the next URL, and the last one carrying access_token= supplies the token used
		// for the component below.
		for (int hops = 0; response.statusCode() == 302 && hops < 6; hops++) {
			url = response.headers().firstValue("Location").get();
			if (url.contains("access_token="))
				token = param(url, "access_token");
			// Requests to the authorize path get a username parameter appended, and that is the
			// user the page body below must name.
			response = get(browser, url.contains("/oauth/authorize?") ? url + "&username=carol" : url);
		}
		assertEquals("page of carol", response.body());

		String component = BASE + "/comp/page.html";
		assertEquals("page of carol", get(browser, component + "?access_token=" + token).body());
		// This request carries no token, so the page shows that the component kept the user in its
		// own session. The portal logout must end that session.
		assertEquals("page of carol", get(browser, component).body());

		response = get(browser, BASE + "/portal/page.html?logoutsrc=logoutbutton");
		assertTrue(response.headers().firstValue("Location").get().startsWith(BASE + "/provider/logout?"));
		response = get(browser, component);
		assertEquals(302, response.statusCode());
		assertTrue(response.headers().firstValue("Location").get().startsWith(BASE + "/provider/oauth/authorize?"));
	}

	@Test
	void portalLogoutEndsTheComponentSessionAfterARefresh() throws Exception {
		HttpClient browser = TestSupport.browser();
		// The token lasts three seconds and the 3.5 s sleep lets it lapse, so the next portal
		// request has to refresh it; the isRefreshToken header confirms the refresh.
		String token = TestSupport.jwt("dora", 3);
		get(browser, BASE + "/portal/page.html?access_token=" + token);
		String component = BASE + "/comp/page.html";
		assertEquals("page of dora", get(browser, component + "?access_token=" + token).body());

		Thread.sleep(3500);
		HttpResponse<String> response = get(browser, BASE + "/portal/page.html");
		assertEquals("yes", response.headers().firstValue("isRefreshToken").orElse(null));
		get(browser, BASE + "/portal/page.html?logoutsrc=logoutbutton");
		response = get(browser, component);
		assertEquals(302, response.statusCode());
		assertTrue(response.headers().firstValue("Location").get().startsWith(BASE + "/provider/oauth/authorize?"));
	}
}
