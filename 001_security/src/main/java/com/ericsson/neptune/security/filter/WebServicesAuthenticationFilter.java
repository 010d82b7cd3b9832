/*
 * Authenticates web-service requests and stores the resulting NeptunePrincipal in a request
 * attribute for later filters before continuing the chain. With an SSL fingerprint header, a
 * principal already in that attribute is reused. Otherwise a Basic header builds the principal
 * from its user name and password, optionally gated by a second JWT header whose issuer and key id
 * are checked against external properties and a fetched key list. A Bearer token is validated
 * through AuthProviderClient. Failures throw AuthenticationException, which the base class turns
 * into 401, except a provider server error, which sends 500 and stops the chain.
 */
package com.ericsson.neptune.security.filter;

import com.ericsson.neptune.security.NeptunePrincipal;
import com.ericsson.neptune.security.authprovider.AuthProviderClient;
import com.ericsson.neptune.security.authprovider.TokenInfo;
import com.ericsson.neptune.security.util.JwtTokenValidator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.mirovio.neptune.common.http.AuthorizationMethod;
import com.mirovio.neptune.common.http.CommonHttpClient;
import com.mirovio.neptune.common.http.ResponseEntity;
import com.mirovio.neptune.common.http.util.HttpMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

public class WebServicesAuthenticationFilter extends BaseSecurityFilter {

	private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";
	protected static final String NEPTUNE_SSO_OAUTH2_PROVIDER_VALIDATE_URL = "neptune_sso_oauth2_provider_validate_url";
	protected static final String DEFAULT_PROVIDER_REFRESH_TOKEN_URL = "https://app:8443/provider/refreshtoken";
	protected static final String NEPTUNE_EXTERNAL_PROPERTIES = "neptune_external_properties";

	/**
	 * Set in loadConfiguration, after which providerRefreshUrl is never null.
	 */
	protected String providerRefreshUrl;
	protected AuthProviderClient providerClient;
	protected Properties externalProperties;

	/**
	 * A decoded value of "alice:s3cret" gives user "alice" with token "s3cret". A value with no
	 * colon makes substring(0, -1) throw, which is caught and rethrown as a 401 through
	 * doError401, so the final return runs only on success.
	 */
	private NeptunePrincipal doBasic(String header, NeptunePrincipal nsp) {
		try {
			String base64Val = header.substring(6); //Basic = 5 chars + space = 6 total
			String decodedVal = new String(Base64.decodeBase64(base64Val.getBytes()));
			int colonIndex = decodedVal.indexOf(':');
			String username = decodedVal.substring(0, colonIndex);
			String password = decodedVal.substring(colonIndex + 1);
			nsp = new NeptunePrincipal(username);
			nsp.setToken(password);
		} catch (Exception ex) {
			logger.warn("Invalid Basic Authorization header", ex);
			doError401();
		}
		return nsp;
	}

	private NeptunePrincipal doBearer(String header, HttpServletRequest request,
			HttpServletResponse response, NeptunePrincipal principal) throws IOException {
		// Remove "Bearer", the first 6 characters of the string and the following space
		String accessToken =  header.substring(7);
		// The response is passed in as well, since the provider client may use it while validating
		// and refreshing.
		TokenInfo tokenInfo = providerClient.validateAndRefreshToken(request, response, accessToken, providerRefreshUrl);
		// A server error sends 500 and returns null, and applyFilter then ends without calling the
		// chain. An invalid token throws instead, so it becomes a 401.
		if (tokenInfo.isServerError()) {
			logger.error("Internal server error, could not proceed. Please check previous exception.");
			doError500(response);
			return null;
		} else {
			if (!tokenInfo.isValid()) {
				logger.error("Invalid token found: " + tokenInfo);
				doError401("Invalid bearer token");
				return null;
			}
			logger.debug("Login succeeded at provider, caching user info");
			return new NeptunePrincipal(tokenInfo, tokenInfo.getAccessToken());
		}
	}

	@Override
	public void applyFilter(HttpServletRequest request,
			HttpServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {

		NeptunePrincipal nsp = null;

		// Fingerprinted requests reuse a principal that an earlier step already set on the
		// request; without one, they fall through to the header checks below.
		if (request.getHeader(SSL_FINGERPRINT_HEADER)!=null) {
			if (request.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL) != null){
				nsp = (NeptunePrincipal) request.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
			}
		}
		if (nsp == null) {
			String authHeader = request.getHeader("Authorization");
			logger.debug("authHeader present:" + (authHeader != null));
			if (authHeader == null || authHeader.isEmpty()) {
				String err = "Authorization header was absent. Could not proceed";
				logger.error(err);
				doError401(err);
				return;
			}

			if (authHeader.startsWith("Basic")) {
				nsp = doBasic(authHeader, nsp);
				// The extra token check runs only when external properties were loaded and the
				// request carries the header they name; otherwise Basic credentials alone are
				// accepted.
				if (externalProperties != null) {
					String mkioToken = request.getHeader(externalProperties.getProperty("token_header_name"));
					if (mkioToken != null && !mkioToken.isEmpty()) {
						logger.debug("x-mkio-token received");
						JwtTokenValidator jwtTokenValidator = new JwtTokenValidator();
						jwtTokenValidator.parseToken(mkioToken);
						String issuer = jwtTokenValidator.getIssuer();
						String kid = jwtTokenValidator.getKid();
						logger.debug("issuer = " + issuer + " kid = " + kid);
						// check issuer name
						if (issuer != null && issuer.equals(externalProperties.getProperty("token_issuer"))) {
							// The issuer must equal token_issuer exactly, and the token's kid must
							// appear in the key list. A null list, from any fetch failure, counts
							// as not found. doError401 throws, so neither failure falls through.
							List<String> kidList = getKeyIDs(mkioToken);
							if (kidList != null && kidList.contains(kid)) {
								logger.debug("KID " + kid + " found in list");
							} else {
								logger.debug("KID not found");
								doError401("Token was invalid. Could not proceed");
							}
						} else {
							String err = "Token was invalid. Could not proceed";
							logger.error(err);
							doError401(err);
							return;
						}
					}
				}
			} else if (authHeader.startsWith("Bearer")) {
				nsp = doBearer(authHeader, request, response, nsp);
			} else {
				String err = "Authorization header was invalid. Could not proceed";
				logger.error(err);
				doError401(err);
				return;
			}
		}
		// nsp is null here only after doBearer has already sent a 500, because every other failure
		// has thrown.
		if (nsp != null){
			logger.debug("Continuing with rest of the filters in the filter chain");
			// Stored under the attribute name that JBossJAASWebServiceAuthenticationFilter reads,
			// so a filter placed after this one can log the same user in.
			request.setAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL, nsp);
			filterChain.doFilter(request, response);
		} else {
			logger.debug("In applyFilter neptune principal is null");
		}
	}

	/**
	 * Sends the token itself as the Authorization header in a GET to token_validation_url and
	 * collects each "kid" under "keys". A body of {"keys":[{"kid":"a"},{"kid":"b"}]} gives
	 * ["a","b"]. A missing "keys" or "kid", or any request or parse failure, is caught and gives
	 * null.
	 */
	public List<String> getKeyIDs(String token) {
		try {
			logger.debug("In getKIDs");

			CommonHttpClient httpClient = new CommonHttpClient.CommonHttpClientBuilder()
					.authorizationMethod(AuthorizationMethod.BASIC)
					.build();

			Map<String, String> headers = Maps.newHashMap();
			headers.put("Content-Type", "application/json");
			headers.put("Authorization", token);

			if (externalProperties == null) {
				return null;
			}
			ResponseEntity entity = httpClient.sendHttpRequest(
					externalProperties.getProperty("token_validation_url"), null, HttpMethod.GET, headers);
			String responseJson = entity.getBody();
			logger.debug("Response = " + responseJson);

			ObjectMapper mapper = new ObjectMapper();
			JsonNode root = mapper.readTree(responseJson);
			JsonNode keys = root.get("keys");
			List<String> kidList = new ArrayList<>();
			for (JsonNode key : keys) {
				String kid = key.get("kid").asText();
				kidList.add(kid);
			}
			logger.debug("KID values: " + kidList);
			return kidList;
		} catch (Exception e){
			logger.debug("Exception = " + e);
			return null;
		}
	}

	private void doError401() {
		doError401(INVALID_CREDENTIALS_MSG);
	}

	private void doError500(HttpServletResponse response) throws IOException {
		response.sendError(500, "Internal server error");
	}

	/**
	 * Never returns normally. The unchecked exception unwinds applyFilter, and the base doFilter
	 * writes the 401 reply.
	 */
	private void doError401(String msg) {
		throw new AuthenticationException(msg);
	}
	
	/**
	 * providerUrls is already filled by the base init at this point. A missing or blank refresh
	 * URL falls back to the default. The external properties stay null when their init parameter
	 * is absent, which turns the extra token check off.
	 */
	@Override
	public void loadConfiguration(FilterConfig filterConfig) throws ServletException {
		providerClient = new AuthProviderClient();

		providerRefreshUrl = providerUrls == null ? null : providerUrls.getProperty(NEPTUNE_SSO_OAUTH2_PROVIDER_REFRESH_TOKEN_URL);
		if (isEmpty(providerRefreshUrl)) {
			logger.debug(NEPTUNE_SSO_OAUTH2_PROVIDER_REFRESH_TOKEN_URL + " is not set. Set it to the default value: " + DEFAULT_PROVIDER_REFRESH_TOKEN_URL);
			providerRefreshUrl = DEFAULT_PROVIDER_REFRESH_TOKEN_URL;
		}

		externalProperties = readProperties(filterConfig.getInitParameter(NEPTUNE_EXTERNAL_PROPERTIES));
		if (externalProperties != null) {
			logger.debug("token header name = " + externalProperties.getProperty("token_header_name"));
			logger.debug("token issuer name = " + externalProperties.getProperty("token_issuer"));
			logger.debug("token url name = " + externalProperties.getProperty("token_validation_url"));
		}
	}

	/**
	 * Whitespace-only counts as empty, so a blank property value also gets the default.
	 */
	private boolean isEmpty(String str) {
		return str == null || str.trim().length()==0;
	}
}
