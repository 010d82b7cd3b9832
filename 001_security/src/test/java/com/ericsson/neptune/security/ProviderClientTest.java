/*
 * Checks the provider client against the test provider: a token from the authorization-code grant,
 * the signed-in user from the users web service, the users cache, and the JWT key pair and
 * validator. TestSupport.start runs once before the tests.
 */
package com.ericsson.neptune.security;

import static com.ericsson.neptune.security.TestSupport.BASE;
import static com.ericsson.neptune.security.TestSupport.ISSUER;
import static com.ericsson.neptune.security.TestSupport.enc;
import static com.ericsson.neptune.security.TestSupport.foreignJwt;
import static com.ericsson.neptune.security.TestSupport.jwt;
import static com.ericsson.neptune.security.TestSupport.location;
import static com.ericsson.neptune.security.TestSupport.param;
import static com.ericsson.neptune.security.TestSupport.req;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ericsson.neptune.security.authprovider.AuthProviderClient;
import com.ericsson.neptune.security.authprovider.TokenInfo;
import com.ericsson.neptune.security.filter.helper.UsersCacheManager;
import com.ericsson.neptune.security.util.JwtKeyFile;
import com.ericsson.neptune.security.util.JwtKeyUtil;
import com.ericsson.neptune.security.util.JwtTokenValidator;

import java.security.KeyPair;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** Jobs 9-11 of 001_security: users web service, the users cache, JWT keys and validation. */
class ProviderClientTest {

	private static final String USERS = BASE + "/cms/services/users/self";

	@BeforeAll
	static void start() throws Exception {
		TestSupport.start();
	}

	@Test
	void usersWebServiceGivesUserAndRoles() throws Exception {
		AuthProviderClient client = new AuthProviderClient();
		// The authorize URL takes a username and roles, and location returns the provider's
		// redirect carrying the grant code.
		String back = location(BASE + "/provider/oauth/authorize?response_type=code&state=s&username=dave&roles=ops,admin&redirect_uri="
				+ enc(BASE + "/portal/"));
		// requestAccessToken posts the code grant and answers a map, from which access_token is
		// taken.
		String token = (String) client.requestAccessToken(BASE + "/provider/oauth/token", Map.of("grant_type", "authorization_code",
				"code", param(back, "code"), "client_id", "watchpoint", "client_secret", "secret", "redirect_uri", BASE + "/portal/"))
				.get("access_token");
		NeptunePrincipal principal = new NeptunePrincipal("dave");
		principal.setToken(token);

		// getUser takes the token from the principal; roles come back as a set, so their order is
		// not checked.
		User user = client.getUser(USERS, req(BASE + "/portal/services/x", null), principal);
		assertEquals("dave", user.getUserName());
		assertEquals(Set.of("ops", "admin"), user.getRoleSets());
		MockHttpServletRequest request = req(BASE + "/portal/services/x", null);
		request.addHeader("Authorization", "Bearer " + token);
		// With a null principal, the Bearer header of the request gives the same user id.
		assertEquals(user.getId(), client.getUser(USERS, request, null).getId());

		// getSSLUser takes only the URL and answers with the services user.
		assertEquals("services", client.getSSLUser(USERS).getUserName());
	}

	@Test
	void usersCacheManagerCachesTheServicesUser() {
		UsersCacheManager cache = UsersCacheManager.getInstance();
		assertEquals("services", cache.getUser("services").getUserName());
		// The cache answers the services user, and null for dave.
		assertNull(cache.getUser("dave"));
	}

	@Test
	void jwtKeysValidateTokensAndGiveKidAndIssuer() throws Exception {
		KeyPair keys = JwtKeyUtil.getKeyPair(new JwtKeyFile());
		assertNotNull(keys);
		// The public key read from the CA equals the one in the key pair.
		assertEquals(keys.getPublic(), JwtKeyUtil.getPublicKeyFromCA(new JwtKeyFile()));

		JwtTokenValidator validator = new JwtTokenValidator();
		TokenInfo info = validator.validateToken(jwt("erin", 600));
		assertTrue(info.isValid());
		assertEquals("erin", info.getUser_name());
		// expires_in counts the seconds left, so a 600 s token reads as just under or at 600.
		assertTrue(info.getExpires_in() > 590 && info.getExpires_in() <= 600, info.toString());
		// parseToken fills kid and issuer, which are read afterwards from the same validator.
		validator.parseToken(jwt("erin", 600));
		assertEquals("jwt", validator.getKid());
		assertEquals(ISSUER, validator.getIssuer());

		info = validator.validateToken(foreignJwt("mallory"));
		// A foreign token is rejected as invalid, not as expired, while one that expired 60 s ago
		// is reported as expired.
		assertFalse(info.isValid() || info.isExpired());
		assertTrue(validator.validateToken(jwt("erin", -60)).isExpired());
	}
}
