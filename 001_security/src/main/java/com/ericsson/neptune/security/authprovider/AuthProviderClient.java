/*
 * Connects servlet requests to an OAuth token provider and a users web service over
 * HttpURLConnection. In validateAndRefreshToken, the token comes from the access_token request
 * parameter or a default. It is checked locally by JwtTokenValidator and, if expired, refreshed by
 * a GET to the provider that carries the caller's cookies. A valid refreshed token is written to a
 * response header and a request attribute, and after every refresh attempt any principal cached in
 * the session or request is removed. getUser and getSSLUser fetch a users JSON document and return
 * its first user. The other methods request an access token, log out, and post form data, each
 * reporting failure as an empty map, null or -1 instead of throwing.
 */
package com.ericsson.neptune.security.authprovider;

import com.ericsson.neptune.security.NeptunePrincipal;
import com.ericsson.neptune.security.OauthConstant;
import com.ericsson.neptune.security.User;
import com.ericsson.neptune.security.util.EncodingUtils;
import com.ericsson.neptune.security.util.HttpConnUtil;
import com.ericsson.neptune.security.util.HttpURLUtil;
import com.ericsson.neptune.security.util.JsonUtil;
import com.ericsson.neptune.security.util.JwtTokenValidator;
import com.ericsson.neptune.security.util.RestHelper;
import com.ericsson.neptune.security.util.SSLUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AuthProviderClient {
	
	/**
	 * Used as the incoming request parameter, and also as the request attribute and response
	 * header names for a refreshed token.
	 */
	private static final String OAUTH2_ACCESS_TOKEN = "access_token";
	/**
	 * Key of the cached principal; removePrincipal clears it from both the session and the request
	 * after each refresh attempt, whether it succeeds or not.
	 */
	private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";
	/**
	 * Connect and read timeout in milliseconds (15 seconds), applied by makeRequest and
	 * postRequest but not by makeUsersRequest.
	 */
	private static int CONNECTION_TIMEOUT =15000;

    private static final Logger LOG = Logger.getLogger(AuthProviderClient.class);

	/**
	 * Both arguments must be non-null or a NullPointerException is thrown. The parameters go into
	 * the query string of a POST with no body, so the URI is tokenUri, then "?", then the encoded
	 * parameters.
	 */
	public Map<String, Object> requestAccessToken(final String tokenUri, final Map<String, String> parameters) {
		Objects.requireNonNull(tokenUri);
		Objects.requireNonNull(parameters);

		String queryStr  = HttpURLUtil.buildQueryString(parameters);
		String requestUri = String.format("%s?%s", tokenUri, queryStr);
		final RestHelper helper = new RestHelper();
		final String rawResponse = helper.makePostRequest(requestUri, null);
        final Optional<Map<String, Object>> response = JsonUtil.convertJsonToMap(rawResponse);

        // A reply that does not parse to a map is logged and replaced by an empty map, so callers
        // never get null.
        if (!response.isPresent()) {
            LOG.warn("Failed to request access token: " + rawResponse);
        	return Collections.emptyMap();
		}

		return response.get();
	}

	/**
     * This would refresh the token and set the appropriate response headers and request attribute
     *
     * @param request
     * @param response
     * @param defaultToken
     * @param refreshUrl
     * @return
     */
    public TokenInfo refreshTokenWithProvider(final HttpServletRequest request, final HttpServletResponse response, final String defaultToken, final String refreshUrl) {
        // The token is resolved again through getAccessToken, so an access_token request parameter
        // overrides defaultToken. A null refresh reply or any exception gives error code 4.
        LOG.debug("Going to validate and refresh token with provider");
        String token = getAccessToken(request, defaultToken);
        TokenInfo tokenInfo = new TokenInfo();
        LOG.debug("access_token present:" + !Strings.isNullOrEmpty(token));

        String newToken;
        try {
            // An empty token makes refreshToken throw IllegalArgumentException; the catch below
            // turns that into error code 4.
            newToken = refreshToken(refreshUrl, token, request);
            if (newToken != null) {
            	tokenInfo = TokenInfo.parse(newToken);
            	// Only a valid parsed token is pushed to the response and request; an invalid one
            	// is returned as parsed, with no error set here.
            	if(tokenInfo.isValid()) {
	                LOG.debug("newToken received");
	                setRefreshedRespone(response, tokenInfo.getAccessToken());
	                setRefreshedRequest(request, tokenInfo.getAccessToken());
            	}
            } else {
            	tokenInfo.setError_code(4);
	            tokenInfo.setError_message("Refresh token error");
            }
        } catch (Exception e) {
            LOG.error(e);
            tokenInfo.setError_code(4);
            tokenInfo.setError_message("Refresh token error");
        }

        // Runs on every outcome, so a principal cached for the old token is never reused after a
        // refresh attempt.
        removePrincipal(request);
        return tokenInfo;
    }

    public void setRefreshedRequest(final HttpServletRequest request, final String accessToken) {
        request.setAttribute(OAUTH2_ACCESS_TOKEN, accessToken);
    }

    /**
     * The isRefreshToken=yes header tells the client that the access_token header holds a
     * replacement token.
     */
    public void setRefreshedRespone(final HttpServletResponse response, final String accessToken) {
        response.setHeader(OauthConstant.REFRESH_TOKEN_FLAG, "yes");
        response.setHeader(OAUTH2_ACCESS_TOKEN, accessToken);
    }

    public void removePrincipal(final HttpServletRequest request) {
        // Under the servlet API, getSession() creates a session when none exists, so this call can
        // start a new session.
        if (request.getSession() != null) {
            request.getSession().removeAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
        }

        request.removeAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
    }

    /**
     * A non-empty access_token request parameter wins; a null or empty one falls back to
     * defaultToken, which may itself be null or empty.
     */
    public String getAccessToken(final HttpServletRequest request, final  String defaultToken) {
        String token = request.getParameter(OAUTH2_ACCESS_TOKEN);
        if (Strings.isNullOrEmpty(token)){
            LOG.debug("set defaultToken");
            token = defaultToken;
        }
        return token;
    }

    /**
     * An empty token returns error 3 without any network call. A token that is not expired is
     * returned with the raw token attached. Only an expired token leads to a refresh, with the
     * resolved token passed on as the default.
     */
    public TokenInfo validateAndRefreshToken(final HttpServletRequest request, final HttpServletResponse response, final String defaultToken, final String refreshUrl) {
        final String token = getAccessToken(request, defaultToken);
        if(Strings.isNullOrEmpty(token)) {
        	return tokenEmptyInfo();
        }

        final TokenInfo tokenInfo= validateToken(token);
        if(!tokenInfo.isExpired()) {
        	tokenInfo.setAccessToken(token);
        	return tokenInfo;
        }

        /* Token expired so refresh */
        return refreshTokenWithProvider(request, response, token, refreshUrl);
    }

    /**
     * Error code 3 marks a missing token; refresh failures use code 4.
     */
    public TokenInfo tokenEmptyInfo() {
    	TokenInfo tokenInfo = new TokenInfo();
    	tokenInfo.setError_code(3);
    	tokenInfo.setError_message("Token are required");
    	return tokenInfo;
    }

	/**
	 * Validation is local, through JwtTokenValidator; this method makes no HTTP request.
	 */
	public TokenInfo validateToken(String token) {
        LOG.debug("Validating token with provider");

        if (Strings.isNullOrEmpty(token)) {
            return tokenEmptyInfo();
        }

        LOG.debug("validateToken");

        return new JwtTokenValidator().validateToken(token);
    }

	/**
	 * Makes a GET to url?access_token=token, forwarding the original request's cookies. The body
	 * is returned only for status 200 with a non-empty body. Every other result, including
	 * timeouts and errors, gives null, and only the argument check throws.
	 */
	public String refreshToken(final String url, final String token, final HttpServletRequest originalRequest) {
        LOG.debug("refresh token with provider");

        if (Strings.isNullOrEmpty(token) || originalRequest == null) {
            LOG.debug("Token is empty or null");
            throw new IllegalArgumentException("Token and original request are required");
        }

        try {
            HttpURLConnection conn = makeRequest(buildUrl(url, token), originalRequest.getCookies());
            String validationResponse = readRequestResponse(conn);
            // readRequestResponse returns an empty string instead of null on a read failure, so
            // length() here never sees null.
            LOG.debug("Response length: " + validationResponse.length());
            if (conn.getResponseCode() == 200 && StringUtils.isNotEmpty(validationResponse)) {
                return validationResponse;
            }

            LOG.warn("Got refresh response with status " + conn.getResponseCode() + " and response: " + validationResponse);
            return null;
        } catch (SocketTimeoutException e) {
            LOG.error("Connection timed out. ", e);
            return null;
        } catch (Exception e) {
            LOG.error("Could not refresh token with Provider. ", e);
            LOG.debug(e);
            return null;
        }
    }

	/**
	 * <p>Checks the current request, and attempts to get user information from the users web service.</p>
	 * <p>Assembles a look up request with the headers of the current request. If there is neither an SSL
	 * fingerprint nor an Authorization header, the principal's token is sent as a bearer token.
	 * </p>
	 * @param usersWebServiceUrl
	 * @param request
	 * @param principal
	 * @return a user or null
	 */
	public User getUser(final String usersWebServiceUrl, final HttpServletRequest request, final NeptunePrincipal principal) {
		// All incoming headers are copied first. The principal's token is added as a Bearer
		// Authorization header only when there is no SSL fingerprint and no Authorization header
		// in any letter case. For example, an incoming "authorization: Basic x" header is kept and
		// no bearer token is added.
		final HashMap<String, String> headers = getRequestHeaders(request);
		boolean authorizationHeaderNotExist=(!SSLUtil.hasSSLFingerPrint(request) && !authorizationHeaderIsPresent(headers));
		boolean tokenNotNull = (principal != null && principal.getToken() != null);

		if (authorizationHeaderNotExist && tokenNotNull) {
			headers.put("Authorization", "Bearer " + principal.getToken());
		}

        try {
            // With an SSL fingerprint present, an HTTPS connection uses SSLUtil's socket factory.
            HttpURLConnection conn = makeUsersRequest(usersWebServiceUrl, headers, SSLUtil.hasSSLFingerPrint(request));
            String validationResponse = readRequestResponse(conn);
            if (conn.getResponseCode() == 200 && !Strings.isNullOrEmpty(validationResponse)) {
            	final Set<User> users= parseUsers(validationResponse);
            	// parseUsers gives an empty set for bad JSON and null when the usersAndRoles key
            	// is missing; both lead to a null user.
            	if(Objects.isNull(users) || users.isEmpty()) {
            		return null;
            	}
                // Jackson deserialises a Set as a HashSet by default, so when several users come
                // back, which one is first is not fixed.
                return users.iterator().next();
            } else {
                LOG.error("Got invalid response from neptune with status "
                        + conn.getResponseCode() + " and response "
                        + validationResponse);
                return null;
            }
        } catch (Exception e) {
            LOG.error(
                    "Could get roles from neptune. ",
                    e);
            return null;
        }
    }

	/**
     * <p>Obtains user information from the users web service over an SSL connection</p>
     * @param usersWebServiceUrl
     * @return a user
     */
    public User getSSLUser(final String usersWebServiceUrl) {

        try {
            // No caller headers are sent, only Content-Type, and the SSL socket factory applies
            // only if the URL yields an HTTPS connection.
            HttpURLConnection conn = makeUsersRequest(usersWebServiceUrl, null, true);
            String validationResponse = readRequestResponse(conn);

            if (conn.getResponseCode() == 200 && !Strings.isNullOrEmpty(validationResponse)) {
            	final Set<User> users= parseUsers(validationResponse);
            	if(users==null || users.isEmpty()) {
            		return null;
            	}
                return users.iterator().next();
            } else {
                LOG.error("Got invalid response from neptune with status "
                        + conn.getResponseCode() + " and response "
                        + validationResponse);
                return null;
            }
        } catch (Exception e) {
            LOG.error(
                    "Could get roles from neptune. ",
                    e);
            return null;
        }
    }

	/**
	 * Expects a JSON object whose usersAndRoles key holds an array of users, e.g.
	 * {"usersAndRoles":[{...}]}. getBytes() uses the platform charset. Any parse failure is logged
	 * and gives an empty set.
	 */
	private Set<User> parseUsers(final String validationResponse) throws IOException {
		try {
			final ObjectMapper mapper = new ObjectMapper();
			final TypeReference<HashMap<String, Set<User>>> jsonUsersNRoles = new TypeReference<HashMap<String, Set<User>>>() {};
			final HashMap<String, Set<User>> userrolemap = mapper.readValue(
					validationResponse.getBytes(), jsonUsersNRoles);
			return userrolemap.get("usersAndRoles");
		} catch (Exception e) {
			LOG.error("Got invalid response: " + validationResponse);
			return Collections.emptySet();
		}
	}

	/**
	 * Compared without case because header name case depends on the client and the container.
	 */
	private boolean authorizationHeaderIsPresent(final HashMap<String, String> headers) {
		for (String headerName : headers.keySet()) {
			if (headerName.equalsIgnoreCase("Authorization")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * getHeader returns only the first value of a header, so repeated headers keep one value each.
	 * getHeaderNames may return null under the servlet API when the container does not allow
	 * header access.
	 */
	private HashMap<String, String> getRequestHeaders(final HttpServletRequest request) {
		final Enumeration<String> headerNames = request.getHeaderNames();
		final HashMap<String, String> headers = new HashMap<>();
		if(headerNames!=null){
			while(headerNames.hasMoreElements()) {
				final String headerName= headerNames.nextElement();
				String headerValue = request.getHeader(headerName);
				headers.put(headerName, headerValue);
			}
		}
		return headers;
	}

	/**
	 * Each cookie is added as its own Cookie request property, since addRequestProperty appends
	 * rather than replaces.
	 */
	private HttpURLConnection makeRequest(final String requestUri, final Cookie[] originalRequestCookies) throws IOException, KeyManagementException, NoSuchAlgorithmException {

        HttpURLConnection conn = HttpConnUtil.openHttpConnection(requestUri);
        conn.setDoOutput(true);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Content-Type", "text/plain");
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        conn.setReadTimeout(CONNECTION_TIMEOUT);

        if (originalRequestCookies != null) {
            for (Cookie cookie : originalRequestCookies) {
                conn.addRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
            }
        }

        // connect() only opens the link; the request and its reply are completed when the caller
        // reads the response code or the input stream.
        conn.connect();

        return conn;
    }

    private String buildUrl(final String baseUrl, final String token) {
        StringBuilder result =  new StringBuilder();
        result.append(baseUrl);
        result.append("?access_token=");
        result.append(token);
        final String uri= result.toString();
        LOG.debug("Provider url: " + baseUrl);
        return uri;
    }

    /**
     * Uses the charset found by EncodingUtils, or the platform default when it is blank.
     * HttpURLConnection.getInputStream throws for status 400 and above, so error replies are read
     * as "".
     */
    public String readRequestResponse(final HttpURLConnection conn) {
        try (InputStream inputStream =conn.getInputStream()) {
        	final String encoding = EncodingUtils.findResponseEncoding(conn);
        	return StringUtils.isNotBlank(encoding)? IOUtils.toString(inputStream, encoding)  : IOUtils.toString(inputStream, Charset.defaultCharset());
        } catch (IOException e) {
            LOG.warn("Could not parse validation response", e);
        }

        return "";
    }

    /**
     * <p>Sends a GET request to the users web service.</p>
     * @param usersWebServiceUrl
     * @param headers
     * @param isSSL (or plain http)
     * @return a connection
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public HttpURLConnection makeUsersRequest(final String usersWebServiceUrl, final Map<String, String> headers, final boolean isSSL) throws KeyManagementException, NoSuchAlgorithmException, IOException {
        // No timeouts are set here, unlike in makeRequest, so the JDK connection defaults apply.
        HttpURLConnection conn = HttpConnUtil.openHttpConnection(usersWebServiceUrl);
        // The custom SSL socket factory is used only when the URL yields an HTTPS connection; for
        // a plain http URL, isSSL has no effect.
        if (isSSL && conn instanceof HttpsURLConnection){
            ((HttpsURLConnection) conn).setSSLSocketFactory(SSLUtil.getInstance().getSslSocketFactory());
        }

        conn.setDoOutput(true);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Content-Type", "application/json");
        // Caller headers are set after Content-Type, so a Content-Type among them replaces
        // application/json.
        if (headers != null) {
            Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();
            while(iterator.hasNext()) {
            	Map.Entry<String, String> header = iterator.next();
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        conn.connect();

        return conn;
    }

    /**
     * Returns the first parameter name, not a value. Which name comes first depends on the
     * container's map order. An empty map makes next() throw NoSuchElementException, which is
     * caught and turns into "".
     */
    public String readRequest(final HttpServletRequest request) {
        try {
            final Map<String, String[]> dataMap = request.getParameterMap();
            if(dataMap==null){
            	return "";
            }else{
            	final Iterator<String> itr= dataMap.keySet().iterator();
            	return itr.next();
            }
        } catch (Exception e) {
            LOG.warn("Could not parse response", e);
        }

        return "";
    }

	/**
	 * Sends a GET with the given cookies and returns the HTTP status, or -1 for a timeout or any
	 * other failure.
	 */
	public int logoutUser(final String logoutUrl, final Cookie[] cookies) {
		 try {
	            HttpURLConnection conn = makeRequest(logoutUrl, cookies);
	            return conn.getResponseCode();
	        } catch (SocketTimeoutException e) {
	            LOG.error("Connection timed out. ", e);
	            return -1;
	        } catch (Exception e) {
	            LOG.error("Could not complete request to remote component. ", e);
	            return -1;
	        }
	}

	/**
	 * Returns the HTTP status or -1. A null postData makes postRequest throw, which also gives -1.
	 */
	public int sendPostRequest(final String destination, final String postData, final Cookie[] cookies) {
		 try {
             HttpURLConnection conn = postRequest(destination, postData, cookies);
             return  conn.getResponseCode();
         } catch (Exception e) {
             LOG.error("Failed to post data", e);
             return -1;
         }
	 }

	/**
	 * The body is sent as UTF-8; Content-Length is its byte count.
	 */
	private HttpURLConnection postRequest(final String requestUri, final String postData, final Cookie[] originalRequestCookies) throws IOException, KeyManagementException, NoSuchAlgorithmException {
	    // The bytes are computed first so that Content-Length counts UTF-8 bytes, not characters;
	    // for example, "é" counts as 2.
	    final byte[] data= postData.getBytes(StandardCharsets.UTF_8);
	    HttpURLConnection conn = HttpConnUtil.openHttpConnection(requestUri);
	    conn.setDoOutput(true);
	    conn.setDoInput(true);
	    conn.setRequestMethod("POST");
	    conn.setConnectTimeout(CONNECTION_TIMEOUT);
	    conn.setReadTimeout(CONNECTION_TIMEOUT);
	    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	    conn.setRequestProperty("Content-Length", Integer.toString(data.length));
	    conn.setUseCaches(false);

	    if (originalRequestCookies != null) {
	        for (Cookie cookie : originalRequestCookies) {
	            conn.addRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
	        }
	    }
	    // try-with-resources closes the output stream after writing; the caller then reads the
	    // status from the connection.
	    try(DataOutputStream wr = new DataOutputStream(conn.getOutputStream())){
	        wr.write(data);
	        wr.flush();
	    }

	    return conn;
	}

}
