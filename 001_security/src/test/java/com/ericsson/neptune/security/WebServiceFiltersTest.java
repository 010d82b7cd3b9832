/*
 * Calls the web service filters directly through TestSupport.call on mock requests, with no
 * container in between, and checks which credentials let a request reach the end of the chain.
 * WebServicesAuthenticationFilter turns a Basic header, a bearer token or an extra external token
 * into a principal kept as a request attribute. The JBoss filter behind it then logs a user into
 * the container through request.login, which here is checked against REALM. Refusals are 401s
 * whose body format follows the Accept header. TestSupport.start runs first so that the provider's
 * token and key list endpoints are reachable.
 */
package com.ericsson.neptune.security;

import static com.ericsson.neptune.security.TestSupport.BASE;
import static com.ericsson.neptune.security.TestSupport.ISSUER;
import static com.ericsson.neptune.security.TestSupport.PRINCIPAL;
import static com.ericsson.neptune.security.TestSupport.call;
import static com.ericsson.neptune.security.TestSupport.foreignJwt;
import static com.ericsson.neptune.security.TestSupport.init;
import static com.ericsson.neptune.security.TestSupport.jwt;
import static com.ericsson.neptune.security.TestSupport.served;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ericsson.neptune.security.filter.JBossJAASWebServiceAuthenticationFilter;
import com.ericsson.neptune.security.filter.WebServicesAuthenticationFilter;
import com.ericsson.neptune.security.util.JwtKeyFile;
import com.ericsson.neptune.security.util.JwtKeyUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Jwts;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Jobs 6 and 7 of 001_security: WebServicesAuthenticationFilter, then JBossJAASWebServiceAuthenticationFilter. */
class WebServiceFiltersTest {

	/** The container's realm behind request.login. */
	private static final Map<String, String> REALM = Map.of("alice", "pw", "services", "<SERVICES_USER_PASSWORD>");

	@BeforeAll
	static void start() throws Exception {
		TestSupport.start();
	}

	/**
	 * Each call returns a newly initialised filter with the provider and external token files. A
	 * test that needs one instance across calls keeps the result.
	 */
	private static WebServicesAuthenticationFilter ws() throws Exception {
		return init(new WebServicesAuthenticationFilter(), "neptune_sso_oauth2_provider_urls_properties", TestSupport.providerProps,
				"neptune_external_properties", TestSupport.externalProps);
	}

	private static JBossJAASWebServiceAuthenticationFilter jboss(String... params) throws Exception {
		return init(new JBossJAASWebServiceAuthenticationFilter(), params);
	}

	private static MockHttpServletRequest request(String authorization, String accept) {
		// The anonymous subclass plays the container: login succeeds only when the password equals
		// REALM's entry for the user, and then sets the user principal. An unknown user gets null
		// from the map and is refused.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/portal/services/users") {
			@Override
			public void login(String user, String password) throws ServletException {
				if (!password.equals(REALM.get(user)))
					throw new ServletException("login refused");
				setUserPrincipal(() -> user);
			}
		};
		if (authorization != null)
			request.addHeader("Authorization", authorization);
		if (accept != null)
			request.addHeader("Accept", accept);
		return request;
	}

	private static String basic(String credentials) {
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	private static NeptunePrincipal principal(MockHttpServletRequest request) {
		return (NeptunePrincipal) request.getAttribute(PRINCIPAL);
	}

	/**
	 * Checks the 401 JSON shape and returns the text at errors.error, or an empty string when that
	 * path is missing.
	 */
	private static String error(MockHttpServletResponse response) throws Exception {
		assertEquals(401, response.getStatus());
		assertEquals("application/json", response.getContentType());
		return new ObjectMapper().readTree(response.getContentAsString()).path("errors").path("error").asText();
	}

	@Test
	void basicHeaderGivesPrincipalAndContainerLogin() throws Exception {
		MockHttpServletRequest request = request(basic("alice:pw"), null);
		// Both filters run in one chain: the first should leave the principal attribute and the
		// second the container user, and each assertion below checks one of them.
		call(request, ws(), jboss());
		assertTrue(served(request));
		assertEquals("alice", principal(request).getUserName());
		assertEquals("alice", request.getUserPrincipal().getName());

		request = request(basic("alice:wrong"), "application/json");
		assertEquals("Invalid user credentials", error(call(request, ws(), jboss())));
		assertFalse(served(request));

		request = request(basic("alice:pw"), null);
		// A filter initialised without properties still accepts a Basic header, so Basic handling
		// does not depend on the provider or external files.
		call(request, init(new WebServicesAuthenticationFilter()), jboss());
		assertTrue(served(request));
	}

	@Test
	void bearerTokenIsValidatedOrRefreshed() throws Exception {
		String token = jwt("alice", 600);
		MockHttpServletRequest request = request("Bearer " + token, null);
		MockHttpServletResponse response = call(request, ws());
		assertTrue(served(request));
		assertEquals("alice", principal(request).getUserName());
		assertEquals(token, principal(request).getToken());
		assertNull(response.getHeader("isRefreshToken"));

		// This token expired a minute before it was issued. The filter is expected to get a new
		// one rather than refuse, return it in the access_token header and store it in the
		// principal.
		String expired = jwt("alice", -60);
		request = request("Bearer " + expired, null);
		response = call(request, ws());
		assertTrue(served(request));
		assertEquals("yes", response.getHeader("isRefreshToken"));
		assertNotEquals(expired, response.getHeader("access_token"));
		assertEquals(response.getHeader("access_token"), principal(request).getToken());
		assertEquals("alice", principal(request).getUserName());
	}

	@Test
	void missingUnknownAndBadHeadersGive401WithJsonOrXmlBody() throws Exception {
		assertEquals("Authorization header was absent. Could not proceed", error(call(request(null, "application/json"), ws())));
		MockHttpServletResponse xml = call(request(null, "application/xml"), ws());
		assertEquals(401, xml.getStatus());
		assertEquals("application/xml", xml.getContentType());
		assertTrue(xml.getContentAsString().matches("(?s)<\\?xml.*<errors>\\s*<error>Authorization header was absent. Could not proceed</error>\\s*</errors>\\s*"),
				xml.getContentAsString());
		assertEquals("Authorization header was invalid. Could not proceed", error(call(request("Digest abc", "application/json"), ws())));
		// A Basic value without a colon cannot be split into user and password, and it is reported
		// in the same way as wrong credentials.
		assertEquals("Invalid user credentials", error(call(request(basic("nocolon"), "application/json"), ws())));
		MockHttpServletRequest request = request("Bearer " + foreignJwt("mallory"), "application/json");
		assertEquals("Invalid bearer token", error(call(request, ws())));
		assertFalse(served(request));
	}

	@Test
	void externalTokenIssuerIsCheckedAndItsKidLookedUp() throws Exception {
		WebServicesAuthenticationFilter filter = ws();
		String external = jwt("ext", 600);
		MockHttpServletRequest request = request(basic("alice:pw"), "application/json");
		// The external token travels in the header named by token_header_name in the external
		// file, alongside the Basic credentials.
		request.addHeader("x-mkio-token", external);
		call(request, filter);
		assertTrue(served(request));
		// The key IDs come from the key list at token_validation_url. Here that list yields the
		// single kid "jwt" that TestSupport.jwt sets.
		assertEquals(List.of("jwt"), filter.getKeyIDs(external));

		Key key = JwtKeyUtil.getKeyPair(new JwtKeyFile()).getPrivate();
		// Each token fails one check: a different issuer, an issuer that only starts with ISSUER,
		// no issuer at all, and an unsigned token whose kid is not "jwt".
		for (String token : List.of(jwt("ext", 600, "https://elsewhere", key), jwt("ext", 600, ISSUER + ".elsewhere", key),
				jwt("ext", 600, null, key), Jwts.builder().setHeaderParam("kid", "other").setIssuer(ISSUER).compact())) {
			request = request(basic("alice:pw"), "application/json");
			request.addHeader("x-mkio-token", token);
			assertEquals("Token was invalid. Could not proceed", error(call(request, filter)), token);
			assertFalse(served(request));
		}

		// a key list server whose certificate does not name the host asked
		Path byAddress = Files.writeString(Files.createTempFile("external", ".properties"),
				"token_validation_url=" + BASE.replace("app", "127.0.0.1") + "/provider/token_keys");
		// The same filter built against that URL gets no key list, and getKeyIDs returns null
		// rather than throwing.
		assertNull(init(new WebServicesAuthenticationFilter(), "neptune_external_properties", byAddress.toString()).getKeyIDs(external));
	}

	@Test
	void containerLoginForSslServicesUserAndItsRefusals() throws Exception {
		MockHttpServletRequest request = request(null, null);
		// A client fingerprint header together with a principal already on the request leads to a
		// container login as the REALM services user rather than as the principal's own name.
		request.addHeader("X-SSL-Client-FINGERPRINT", "AB:CD:EF");
		request.setAttribute(PRINCIPAL, new NeptunePrincipal("app"));
		call(request, ws(), jboss());
		assertTrue(served(request));
		assertEquals("services", request.getUserPrincipal().getName());

		request = request("Bearer " + jwt("alice", 600), "application/json");
		// A bearer token alone, with no principal attribute from the first filter, is refused by
		// the JBoss filter.
		assertEquals("Principal not found in request", error(call(request, jboss())));
		assertEquals("Authorization header was absent. Could not proceed", error(call(request(null, "application/json"), jboss())));

		request = request(basic("alice:pw"), null);
		// Given the same first pair as portalParams, the JBoss filter answers 417 and stops the
		// chain, even for valid Basic credentials.
		assertEquals(417, call(request, ws(), jboss("Neptune", "true")).getStatus());
		assertFalse(served(request));
	}
}
