/*
 * Makes each request carry a valid OAuth2 login before it reaches the rest of the filter chain,
 * keeping the resulting principal in the HTTP session. Per request, applyFilter first handles
 * logout, cookie-store calls and authorization-code callbacks; after that it accepts an unexpired
 * principal, or it validates and refreshes a token taken from an expired principal or from an
 * access_token parameter, or it redirects to the provider login page. A code callback is exchanged
 * for an access token at the token endpoint, and the browser is sent back to the URL carried in
 * state, with access_token appended; the following request validates that token and stores a
 * principal. loadConfiguration must run first because it creates providerClient and
 * cookieCacheManager and fills the URIs and client settings that every request shares. The
 * per-request user type sits in a ThreadLocal and selects either the AAD client id, scope, login
 * URI and redirect URI or the standard ones.
 */
package com.ericsson.neptune.security.filter;

import com.ericsson.neptune.security.NeptunePrincipal;
import com.ericsson.neptune.security.authprovider.AuthProviderClient;
import com.ericsson.neptune.security.authprovider.TokenInfo;
import com.ericsson.neptune.security.filter.helper.CookieCacheManager;
import com.ericsson.neptune.security.util.EncodingUtils;
import com.ericsson.neptune.security.util.HttpURLUtil;
import com.ericsson.neptune.security.util.OAuth2Util;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

/**
 * Neptune SSO OAuth Filter helps user to login through SSO using OAuth 2 authentication. Once the user is authenticated
 * , login success token will be generated and put into session for subsequent requests.
 */
public class OAuthAuthenticationFilter extends BaseSecurityFilter {

    /**
     * Session attribute key under which the component name is stored once a login succeeds.
     */
    public static final String SESSION_COMPONENT_NAME = "COMPONENT_NAME";

    /**
     * Fallback component name. When componentName equals it, a successful login ends in a redirect
     * to the cleaned original URL instead of continuing the chain.
     */
    public static final String DEFAULT_NEPTUNE_COMPONENT_NAME = "DEFAULT_NEPTUNE";

    /**
     * Filter init-parameter names read in loadConfiguration.
     */
    private static final String NEPTUNE_SSO_OAUTH2_CLIENT_ID = "neptune_sso_oauth2_client_id";

    private static final String NEPTUNE_SSO_OAUTH2_CLIENT_SECRET = "neptune_sso_oauth2_client_secret";

    private static final String NEPTUNE_SSO_OAUTH2_RESPONSE_TYPE = "neptune_sso_oauth2_response_type";

    /**
     * Parameters that can be expected from oauth2 login success response
     */
    private static final String NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_TOKEN_TYPE = "token_type";

    private static final String NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_USERNAME = "username";

    private static final String NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_EXPIRES_IN = "expires_in";

    private static final String NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_BOOKMARK = "bookmark";

    private static final String AAD_USER_NAME = "aad_user_name";
    
    private static final String AAD_GRANT_TYPE = "aad_code";

    private static final String externalAadUserSource = "AAD";

    private static final String SSO_USER = "SSO_AAD";

    /**
     * Query parameters that belong to the login handshake and not to the requested page. Both URL
     * builders strip them before rebuilding a URL. The static block fills the list once at class
     * initialisation.
     */
    private static final List<String> NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS = new ArrayList<>();

    private static final String OAUTH2_ACCESS_TOKEN = "access_token";

    private static final String OAUTH2_CLIENT_ID = "client_id";

    private static final String OAUTH2_AUTHORIZATION_CODE = "code";

    private static final String OAUTH2_CLIENT_SECRET = "client_secret";

    private static final String OAUTH2_REDIRECT_URI = "redirect_uri";

    private static final String OAUTH2_GRANT_TYPE = "grant_type";

    private static final String OAUTH2_RESPONSE_TYPE  = "response_type";

    private static final String OAUTH2_SCOPE = "scope";

    private static final String OAUTH2_STATE = "state";

    /**
     * Path appended to the request base URL when providerTokenEndpointUrl is not a valid URL.
     */
    private static final String OAUTH2_TOKEN_ENDPOINT = "/provider/oauth/token";

    /**
     * Portal path. A request URI must equal it exactly to count as a portal code callback, and it
     * is also the default post-login and post-logout target under the base URL.
     */
    private static final String CMS_PORTAL_PAGE = "/portal/";

    private static final String OAUTH2_SSO_POST_LOGOUT_REDIRECT_URI = "post_logout_redirect_uri";

    private static final String URL_SEPARATOR = "/";

    private static final String QUERY_MARK_SIGN = "?";

    private static final String UTF8_ENCODING = StandardCharsets.UTF_8.name();

    // source of the random part of the OAuth2 state parameter
    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    static {
        NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS.add(OAUTH2_ACCESS_TOKEN);
        NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS.add(NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_TOKEN_TYPE);
        NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS.add(OAUTH2_AUTHORIZATION_CODE);
        NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS.add(NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_USERNAME);
        NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS.add(OAUTH2_STATE);
        NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS.add(NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_EXPIRES_IN);
        NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS.add(OAUTH2_CLIENT_ID);
        NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS.add(AAD_USER_NAME);
        
    }

    /**
     * Used as both a request attribute and a session attribute name. The request attribute takes
     * precedence in applyFilter.
     */
    private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";

    private static final String DEFAULT_RESPONSE_TYPE = "code";

    /**
     * Already in query form, with "+" standing for a space, so it is put into the login query
     * without further encoding. aadScope, which holds plain spaces, is URL-encoded instead.
     */
    private static final String DEFAULT_OAUTH2_SCOPE = "read+write";

    private static final String DEFAULT_AAD_OAUTH2_SCOPE = "openid user.read email";

    private static final String DEFAULT_OAUTH2_GRANT_TYPE = "authorization_code";

    /**
     * Used only when the token endpoint key is absent from providerUrls.
     */
    private static final String DEFAULT_PROVIDER_TOKEN_ENDPOINT_URL = "https://app:8443/provider/oauth/token";
    
    /**
     * Initial and post-logout value of userType. Only equality with SSO_USER changes behaviour, so
     * any other value selects the standard, non-AAD path.
     */
    private static final String DEFAULT_USER_TYPE = "INTERNAL";

    protected String clientId;

    protected String clientSecret;

    protected String scope = DEFAULT_OAUTH2_SCOPE;

    protected String aadClientId;

    protected String aadClientSecret;

    protected String aadScope = DEFAULT_AAD_OAUTH2_SCOPE;

    protected String providerLoginUri;

    protected String providerLogoutUri;

    protected String aadProviderLoginUri;

    protected String aadProviderLogoutUri;

    protected String providerTokenEndpointUrl;

    protected String providerRefreshTokenUrl;

    protected String responseType;

    protected CookieCacheManager cookieCacheManager;

    protected String componentName;

    protected String aadPortalRedirectUri;

    protected String aadProviderRedirectUri;

    /**
     * ThreadLocal because one filter instance serves concurrent requests. applyFilter sets it from
     * the userType cookie on each request, to an empty string when the cookie is absent.
     * logoutSSOUser resets it.
     */
    protected ThreadLocal<String> userType = ThreadLocal.withInitial(() -> DEFAULT_USER_TYPE);

    /**
     * Shared client for token validation and refresh. tryLoginWithGrantCode builds its own client
     * for the code exchange.
     */
    protected AuthProviderClient providerClient;

    /**
     * Reads init parameters and the base-class property sets and derives every URI and client
     * setting used later. When providerUrls is present, a blank client id or login URL aborts
     * initialisation with a ServletException. When it is null, the provider URIs stay null.
     * Optional values fall back to the defaults shown.
     */
    @Override
    public void loadConfiguration(FilterConfig filterConfig) throws ServletException {

        logger.info("init started...");
        clientSecret = filterConfig.getInitParameter(NEPTUNE_SSO_OAUTH2_CLIENT_SECRET);
        logger.debug("clientSecret is set = " + StringUtils.isNotBlank(clientSecret));

        // A missing or blank init parameter falls back to "code".
        responseType = StringUtils.isBlank(filterConfig.getInitParameter(NEPTUNE_SSO_OAUTH2_RESPONSE_TYPE)) ? DEFAULT_RESPONSE_TYPE
                : filterConfig.getInitParameter(NEPTUNE_SSO_OAUTH2_RESPONSE_TYPE);
        logger.debug("responseType = " + responseType);
        
        clientId = filterConfig.getInitParameter(NEPTUNE_SSO_OAUTH2_CLIENT_ID);
        logger.debug("clientId = " + clientId);
        
        // componentName is never null after this line, so the later null checks always keep it.
        componentName = Optional.ofNullable(filterConfig.getInitParameter("component_name")).orElse(DEFAULT_NEPTUNE_COMPONENT_NAME);        

        if (providerUrls != null) {
            providerLoginUri = providerUrls.getProperty("neptune_sso_oauth2_provider_login_url");
            logger.debug("providerLoginUri = " + providerLoginUri);

            if (StringUtils.isBlank(clientId) || StringUtils.isBlank(providerLoginUri)) {
                logger.error("SSO Integration can not work properly. Either a neptune_sso_oauth2_client_id is not provided or neptune_sso_oauth2_provider_login_url is not provided");
                throw new ServletException(
                        "SSO Integration can not work properly. Either a neptune_sso_oauth2_client_id is not provided or neptune_sso_oauth2_provider_login_url is not provided");
            }

            providerLogoutUri = providerUrls.getProperty("neptune_sso_oauth2_provider_logout_url");
            if (StringUtils.isBlank(providerLogoutUri)) {
                providerLogoutUri = "/provider/logout";
                logger.debug("neptune_sso_oauth2_provider_logout_url is not set. Using default value: " + providerLogoutUri);
            }
            logger.debug("providerLogoutUri = " + providerLogoutUri);

            providerRefreshTokenUrl = providerUrls.getProperty("neptune_sso_oauth2_provider_refreshtoken_url");
            if (StringUtils.isBlank(providerRefreshTokenUrl)) {
                providerRefreshTokenUrl = "https://app:8443/provider/refreshtoken";
                logger.debug("neptune_sso_oauth2_provider_refreshtoken_url is not set. Using default value: "
                        + providerRefreshTokenUrl);
            }
            logger.debug("providerRefreshTokenUrl = " + providerRefreshTokenUrl);

            // Properties.getProperty with a default only applies the default when the key is
            // missing. A present but empty value is kept, unlike the isBlank fallbacks above.
            providerTokenEndpointUrl = providerUrls.getProperty("neptune_sso_token_endpoint_url", DEFAULT_PROVIDER_TOKEN_ENDPOINT_URL);
            logger.debug("providerTokenEndpointUrl = " + providerTokenEndpointUrl);
        }
        else {
            logger.warn("providerUrls is null");
        }

        providerClient = new AuthProviderClient();
        // The webservice URL is null when providerUrls is absent.
        cookieCacheManager = new CookieCacheManager(providerClient, isNeptune,
                (providerUrls == null) ? null : providerUrls.getProperty("neptune_sso_webservice_url"),
                (componentName == null) ? DEFAULT_NEPTUNE_COMPONENT_NAME : componentName);

        logger.info("SSO Integration configured with neptune_sso_oauth2_provider_login_url of " + providerLoginUri
                        + " neptune_sso_oauth2_client_id of " + clientId
                        + " neptune_sso_oauth2_provider_refreshtoken_url " + providerRefreshTokenUrl
                        + " neptune_sso_oauth2_provider_logout_url " + providerLogoutUri);

        // aadPortalRedirectUri is the path whose requests isSSOLoginRequest treats as AAD
        // callbacks. aadProviderRedirectUri is appended to the base URL as redirect_uri in AAD
        // login queries. Without these properties, aadPortalRedirectUri stays null and no request
        // is treated as an AAD callback.
        if (aadProviderProperties != null) {

            aadPortalRedirectUri = aadProviderProperties.getProperty("neptune_sso_oauth2_redirect_portal_uri");
            if(StringUtils.isBlank(aadPortalRedirectUri)){
                aadPortalRedirectUri = "/portal/sso_aad";
                logger.debug("neptune_sso_oauth2_redirect_portal_uri is not set. Using default value: "+ aadPortalRedirectUri);
            }
            aadProviderRedirectUri = aadProviderProperties.getProperty("neptune_sso_oauth2_redirect_uri");
            logger.debug("aadProviderRedirectUri = " + aadProviderRedirectUri);
            if(StringUtils.isBlank(aadProviderRedirectUri)){
                aadProviderRedirectUri = "/provider/callback/sso_aad";
                logger.debug("neptune_sso_oauth2_redirect_uri is not set. Using default value: " + aadProviderRedirectUri);
            }

            aadProviderLoginUri = aadProviderProperties.getProperty("neptune_sso_oauth2_provider_login_url");
            logger.debug("aadProviderLoginUri = " + aadProviderLoginUri);

            aadProviderLogoutUri = aadProviderProperties.getProperty("neptune_sso_oauth2_provider_logout_url");
            logger.debug("aadProviderLogoutUri = " + aadProviderLogoutUri);
        } else {
            logger.warn("aadProviderProperties is null");
        }

        // Values here replace the field defaults directly. The keys are the plain OAuth2 names
        // scope, client_id and client_secret.
        if (aadClientProperties != null) {

            aadScope = aadClientProperties.getProperty(OAUTH2_SCOPE);
            logger.debug("scope - " + aadScope);


            aadClientId = aadClientProperties.getProperty(OAUTH2_CLIENT_ID);
            logger.debug("clientId - " + aadClientId);


            aadClientSecret = aadClientProperties.getProperty(OAUTH2_CLIENT_SECRET);
            logger.debug("clientSecret is set - " + StringUtils.isNotBlank(aadClientSecret));

        } else {
            logger.warn("aadClientProperties is null");
        }
    }

    /**
     * The order of checks matters. Logout and cookie-store calls are settled before any principal
     * is read. A code callback is exchanged before any token validation, so the callback request
     * itself never reaches the chain.
     */
    @Override
    public void applyFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {

        logger.debug("Neptune OAuth SSO Filter interrupting the request - " + request.getRequestURI());

        // getSession() creates a session when none exists, so every later setAttribute has a
        // target and logoutSSOUser's getSession(false) finds it.
        HttpSession session = request.getSession();

        if (isLogoutRequested(request)) {
            logoutSSOUser(request, response);
            // The chain still runs after logout, even though logoutSSOUser may already have sent a
            // redirect when isNeptune is set.
            filterChain.doFilter(request,response);
            return;
        }

        // True means the cookie manager consumed this request, so neither the chain nor the login
        // logic runs.
        if (cookieCacheManager.storeCookieInCache(request)) {
            logger.debug("do not continue if this is a store cookie call..");
            return;
        }

        updateAddressInfoInSession(request, session);

        // principal from the request takes precedence over the one in the session
        NeptunePrincipal principal = (NeptunePrincipal) Optional.ofNullable(
                request.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL))
                .orElse(session.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL));

        // An absent cookie yields an empty string, which selects the non-AAD path.
        userType.set(getCookie("userType", request));
        logger.debug("userType = "+ userType.get());

        // A code without an access_token marks a provider callback that still needs the code
        // exchange, not the later redirect that already carries the token.
        boolean isGrantCodeRequest = Objects.nonNull(request.getParameter(OAUTH2_AUTHORIZATION_CODE))
                && Objects.isNull(request.getParameter(OAUTH2_ACCESS_TOKEN));

        // A request to the AAD portal redirect URI counts as a login callback whether or not it
        // carries a code. tryLoginWithGrantCode always answers with a redirect or a logout, so the
        // chain is not called.
        if (isGrantCodeRequestForPortal(request, isGrantCodeRequest) || isSSOLoginRequest(request)) {
            logger.debug("Neptune OAuth calling tryLoginWithGrantCode");
            tryLoginWithGrantCode(request, response);
            return;
        }

        TokenInfo tokenInfo = null;
        if (principal != null) {
            logger.debug("Validating SSO Principal to Continue - Principal - " + principal.toString());
            // An unexpired principal passes straight through without contacting the provider.
            if (!principal.isExpired()) {
                continueDoFilter(request, response, filterChain);
                return;
            } else {
                // principal expired: revalidate its token unless a new token is passed as parameter
                if(Strings.isNullOrEmpty(request.getParameter(OAUTH2_ACCESS_TOKEN))){
                    String principalToken = principal.getToken();
                    tokenInfo = validateToken(request, response, principalToken);
                    // validateToken has already logged the user out on failure, so the request
                    // simply ends here.
                    if (!tokenInfo.isValid()) {
                        return;
                    }
                }
            }
        }

        // Reached when there is no principal, or when an expired principal came with an
        // access_token parameter.
        if (tokenInfo == null) {
            logger.debug("Validating access token from Parameter to Continue..");
            String loginToken = request.getParameter(OAUTH2_ACCESS_TOKEN);
            if (Strings.isNullOrEmpty(loginToken)) {
                logger.debug("User information not found in session or in request, user is not logged in yet, redirecting to provider login page");
                redirectUserToProviderLogin(request, response);
                return;
            }

            tokenInfo = validateToken(request, response, loginToken);
            if (!tokenInfo.isValid()) {
                return;
            }
        }

        logger.debug("Login succeeded at provider, caching user info");
        // The token from tokenInfo is stored, not the one sent in, so a token refreshed during
        // validation replaces the old one.
        updatePrincipalAndComponentNameInSession(request, response, session, tokenInfo.getAccessToken(), tokenInfo);
        cookieCacheManager.sendCookieJsonToNeptune(request);

        // For the default component the token is moved out of the address bar by redirecting to
        // the same URL without handshake parameters. The session principal then serves the next
        // request through the unexpired-principal branch.
        if(DEFAULT_NEPTUNE_COMPONENT_NAME.equals(componentName)){
            logger.debug("DEFAULT_NEPTUNE_COMPONENT_NAME = "+ componentName+ " - Calling redirectUserToOriginalUrl");
            redirectUserToOriginalUrl(request, response, false);
            return;
        }
        continueDoFilter(request, response, filterChain);
    }

    /**
     * @param cookieName name of the cookie to search for
     * @param request    the servlet request
     * @return the value of the cookie if it was found, empty string otherwise
     */
    protected String getCookie(final String cookieName, final HttpServletRequest request) {
        String value = "";
        final Cookie[] cookies = request.getCookies();
        if(cookies == null){
            return value;
        }
        for (final Cookie cookie : cookies) {
            if (cookie != null && cookie.getName().equalsIgnoreCase(cookieName)) {
                value = cookie.getValue();
                break;
            }
        }

        return value;
    }

    /**
     * A session cookie, since max age -1 drops it when the browser closes. With path "/", every
     * request sends it, so later requests through applyFilter take the AAD path.
     */
    private void addUserTypeCookie(HttpServletResponse response) {
        Cookie usertypeCookie = new Cookie("userType", SSO_USER);
        usertypeCookie.setSecure(true);
        usertypeCookie.setMaxAge(-1);
        usertypeCookie.setPath("/");
        response.addCookie(usertypeCookie);
    }

    /**
     * Expires a cookie by sending it back with max age 0. The path is set to "/", which has to
     * match the path used when the cookie was set, or the browser keeps the original. Only the
     * first case-insensitive match is removed.
     */
    private void removeCookie(final String cookieName, final HttpServletRequest request, final HttpServletResponse response) {
        final Cookie[] cookies = request.getCookies();
        if (cookies == null)  return;
        for (final Cookie cookie : cookies) {
            if (cookie != null && cookie.getName().equalsIgnoreCase(cookieName)) {
                cookie.setMaxAge(0);
                cookie.setPath("/");
                response.addCookie(cookie);
                break;
            }
        }
    }

    /**
     * The provider client validates the token and may refresh it through providerRefreshTokenUrl.
     * An invalid result logs the user out, which may already send a redirect, so callers must stop
     * processing when isValid is false.
     */
    private TokenInfo validateToken(HttpServletRequest request, HttpServletResponse response, String loginToken)
            throws IOException {
        logger.debug("validateToken is Neptune");
        TokenInfo tokenInfo = providerClient.validateAndRefreshToken(request, response, loginToken, providerRefreshTokenUrl);
        if (!tokenInfo.isValid()) {
            logger.info("Invalid token failed: " + tokenInfo.getError_message());
            logoutSSOUser(request, response);
        }
        return tokenInfo;
    }

    private void continueDoFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        logger.debug("Continuing with rest of the filters in the filter chain");
        filterChain.doFilter(request, response);
    }

    /**
     * Exact comparison: "/portal" without the trailing slash, or any subpath, does not match.
     */
    private boolean isGrantCodeRequestForPortal(final HttpServletRequest request, boolean isGrantCodeRequest) {
        return request.getRequestURI().equals(CMS_PORTAL_PAGE) && isGrantCodeRequest;
    }

    /**
     * Always false while aadPortalRedirectUri is unset, that is, when no AAD provider properties
     * were loaded.
     */
    private boolean isSSOLoginRequest(HttpServletRequest request) {
        boolean ssoLoginRequest = false;
        if(! Strings.isNullOrEmpty(aadPortalRedirectUri)){
            ssoLoginRequest = request.getRequestURI().equals(aadPortalRedirectUri);
        }

        logger.debug("SSO Login request value - " + ssoLoginRequest);
        return ssoLoginRequest;
    }

    /**
     * An aad_user_name parameter, which tryLoginWithGrantCode appends to AAD redirects, marks the
     * principal with external source "AAD". logoutSSOUser later uses that source to pick the
     * external logout URL, and the added cookie keeps later requests on the AAD path.
     */
    private void updatePrincipalAndComponentNameInSession(final HttpServletRequest request, final HttpServletResponse response, final HttpSession session,
            String loginToken, TokenInfo tokenInfo) {
        String aadUserName = request.getParameter(AAD_USER_NAME);
        if (! Strings.isNullOrEmpty(aadUserName)) {
            logger.debug("Setting user source as AAD");
            session.setAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL, new NeptunePrincipal(tokenInfo, loginToken,externalAadUserSource));
            addUserTypeCookie(response);
        } else {
            session.setAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL, new NeptunePrincipal(tokenInfo, loginToken));
        }

        logger.debug("User name " + tokenInfo.getUser_name());

        String requestUrl = request.getRequestURL().toString();
        requestUrl = HttpURLUtil.buildBaseURL(requestUrl);
        session.setAttribute("REST_BASE_URL", requestUrl);
        session.setAttribute(SESSION_COMPONENT_NAME, (componentName == null) ? DEFAULT_NEPTUNE_COMPONENT_NAME : componentName);
    }

    /**
     * Runs on every non-logout request. The forwarded header is written only when present, so an
     * earlier value stays in the session if a later request omits it.
     */
    private void updateAddressInfoInSession(final HttpServletRequest request, final HttpSession session) {
        String clientIP = request.getHeader("X-Forwarded-For");
        String remoteAddr = request.getRemoteAddr();
        session.setAttribute("RemoteAddress", remoteAddr);
        if (clientIP != null) {
            session.setAttribute("X-Forwarded-For", clientIP);
        }

    }

    /**
     * Any exception while building the URL is logged, and an empty string is returned in place of
     * the URL.
     */
    protected String buildProviderLoginUrl(HttpServletRequest request) {
        String providerLoginUrl = "";
        try {
            providerLoginUrl = buildProviderLoginOrLogoutURL(request, true, null);
        }
        catch (Exception e) {
            logger.error(e);
        }
        logger.debug("Provider login url is " + providerLoginUrl);
        return providerLoginUrl;
    }

    /**
     * Same exception handling as the login variant. externalUserSource, when set to "AAD", makes
     * the redirect_uri point at the external logout URL.
     */
    protected String buildLogoutUrl(HttpServletRequest request, String externalUserSource) {
        String logoutUrl = "";
        try {
            logoutUrl = buildProviderLoginOrLogoutURL(request, false, externalUserSource);
        }
        catch (Exception e) {
            logger.error(e);
        }
        logger.debug("Logout redirection URL is " + logoutUrl);
        return logoutUrl;
    }

    /**
     * Delegates directly to providerClient.validateToken, with no refresh URL and no logout on
     * failure.
     */
    protected TokenInfo validateTokenWithProvider(String loginToken) {
        return providerClient.validateToken(loginToken);
    }

    /**
     * Exchanges the authorization code for an access token and redirects the browser to the
     * original URL with access_token appended, so the following request validates it. AAD
     * callbacks use grant type "aad_code" and forward the AAD user name. Any failure of the
     * exchange, or a response without access_token, logs the user out instead.
     */
    private void tryLoginWithGrantCode(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        String aadUserName = "";
        String baseUrl = HttpURLUtil.buildBaseURL(request.getRequestURL().toString());
        // Without a base URL, neither the token URI nor the redirect URI can be built, so the user
        // restarts at the provider login.
        if (baseUrl == null)
        {
            logger.error("Failed to build base url from servlet request");
            redirectUserToProviderLogin(request, response);
            return;
        }

        AuthProviderClient client = new AuthProviderClient();
        
        String tokenUri = providerTokenEndpointUrl;
        if (!HttpURLUtil.isValidURL(providerTokenEndpointUrl)) {
            tokenUri = baseUrl + OAUTH2_TOKEN_ENDPOINT;
        }
               
        String grantType = isSSOLoginRequest(request)? AAD_GRANT_TYPE: DEFAULT_OAUTH2_GRANT_TYPE;
        logger.debug("grantType = "+ grantType);

        Map<String, String> optionalParamMap = Maps.newHashMap();

        // Only AAD callbacks forward the user name, sent to the token endpoint as "username".
        if (grantType.equals(AAD_GRANT_TYPE)){
           aadUserName = request.getParameter(AAD_USER_NAME);
           if (!Strings.isNullOrEmpty(aadUserName)) {
               logger.debug("aadUserName = " + aadUserName);
               optionalParamMap.put(NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_USERNAME, aadUserName);
           } else {
               logger.warn("aadUserName is null");
           }
        }

        if (StringUtils.isNotBlank(clientSecret))
        {
            // The secret is URL-encoded here, while client_id and code below are passed as they
            // are.
            optionalParamMap.put(OAUTH2_CLIENT_SECRET, EncodingUtils.encodeURL(clientSecret, UTF8_ENCODING));
        }

        // ImmutableMap.Builder.build rejects duplicate keys. optionalParamMap only ever holds
        // username and client_secret, so it cannot clash with the keys added after it.
        final Map<String, String> parameters = ImmutableMap.<String, String> builder()
                .putAll(optionalParamMap)
                .put(OAUTH2_GRANT_TYPE, grantType)
                .put(OAUTH2_CLIENT_ID, Strings.nullToEmpty(clientId))
                .put(OAUTH2_AUTHORIZATION_CODE, Strings.nullToEmpty(request.getParameter(OAUTH2_AUTHORIZATION_CODE)))
                .put(OAUTH2_REDIRECT_URI, baseUrl + CMS_PORTAL_PAGE)
                .build();

        Map<String, Object> accessTokenInfo=new HashMap<>();

        try {
            // Any exception from the exchange ends in a logout rather than an error page.
            accessTokenInfo = client.requestAccessToken(tokenUri, parameters);
        } catch (Exception e) {
            logger.warn("Request Access Token failed: cannot issue access token.");
            logoutSSOUser(request, response);
            return;
        }

        if (accessTokenInfo.containsKey(OAUTH2_ACCESS_TOKEN))
        {
            String accessToken = (String) accessTokenInfo.get(OAUTH2_ACCESS_TOKEN);

            logger.debug("accessToken received");

            String defaultRedirectUrl = baseUrl + CMS_PORTAL_PAGE;

            String originalRequestUrl = defaultRedirectUrl;
            // state carries the URL that started the login. A URL that cannot be decoded, or that
            // points to another origin than this request, is replaced by the portal URL.
            if(StringUtils.isNotBlank(request.getParameter(OAUTH2_STATE)))
            {
                String encodedStateParam = request.getParameter(OAUTH2_STATE);
                originalRequestUrl = OAuth2Util.getCallbackURLFromStateParameter(encodedStateParam, defaultRedirectUrl);
                logger.debug("getCallbackURLFromStateParameter - " + originalRequestUrl);
                if (originalRequestUrl == null || !isSameOrigin(originalRequestUrl, baseUrl))
                {
                    logger.warn("Callback URL from state parameter does not match the request origin, using default redirect url");
                    originalRequestUrl = defaultRedirectUrl;
                }
            }

            String redirectUrl = HttpURLUtil.appendParameterToRequestUrl(originalRequestUrl, OAUTH2_ACCESS_TOKEN, accessToken);
            
            if(Strings.isNullOrEmpty(redirectUrl))
            {            	
            	redirectUrl = String.format("%s?%s=%s", defaultRedirectUrl, OAUTH2_ACCESS_TOKEN, accessToken);
            }

            // AAD callbacks also append aad_user_name, so the next request stores an AAD
            // principal. A saved "fragment" cookie is restored as the URL fragment and then
            // cleared. For example, cookie value "tab2" yields "...&aad_user_name=u#tab2".
            if (grantType.equals(AAD_GRANT_TYPE))
            {
                redirectUrl = HttpURLUtil.appendParameterToRequestUrl(redirectUrl, AAD_USER_NAME, aadUserName);
                String value = getCookie("fragment", request);
                if (! Strings.isNullOrEmpty(value)) {
                    redirectUrl = redirectUrl.concat("#" + value);
                    removeCookie("fragment", request, response);
                }
            }
            logger.debug("Access grant successfully, redirecting to "+ redirectUrl);
            response.sendRedirect(redirectUrl);
        }
        else
        {
            logger.warn("Login failed: cannot issue access token.");
            logoutSSOUser(request, response);
            return;
        }
    }

    private static boolean isSameOrigin(String url, String baseUrl)
    {
        try {
            URI target = new URI(url);
            URI base = new URI(baseUrl);
            return target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme())
                    && target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
                    && target.getPort() == base.getPort()
                    && target.getRawUserInfo() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private void redirectUserToProviderLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String redirectionUrl = buildProviderLoginUrl(request);
        logger.debug("redirectUserToProviderLogin:" + redirectionUrl);
        response.sendRedirect(redirectionUrl);
    }

    private void redirectUserToOriginalUrl(HttpServletRequest request, HttpServletResponse response, boolean removeAccessToken) throws IOException
    {
        String requestUrl = request.getRequestURL().toString();
        StringBuilder redirectUrlBuilder = new StringBuilder();
        redirectUrlBuilder.append(requestUrl);

        String hashLocation = "";

        if(StringUtils.isNotBlank(request.getParameter(NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_BOOKMARK)))
        {
            hashLocation = request.getParameter(NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_BOOKMARK);
            
        }

        // getRequestURL excludes the query, so the kept parameters are re-added from this map.
        Map<String, String> queryParamMap = HttpURLUtil.parseQueryString(request.getQueryString());

        // remove the login success params, because they are not real parameter
        // of the requested page
        queryParamMap.keySet().removeAll(NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS);
        queryParamMap.keySet().remove(NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_BOOKMARK);

        if(removeAccessToken)
        {
            queryParamMap.keySet().remove(OAUTH2_ACCESS_TOKEN);
        }

        if (!queryParamMap.isEmpty())
        {
            redirectUrlBuilder.append(QUERY_MARK_SIGN).append(HttpURLUtil.buildQueryString(queryParamMap));
        }
        
        if(StringUtils.isNotBlank(hashLocation))
        {
            redirectUrlBuilder.append("#").append(hashLocation);
        }

        logger.debug("Redirect to "+ redirectUrlBuilder.toString());
        response.sendRedirect(redirectUrlBuilder.toString());
    }

    /**
     * Logs the user out locally and, when isNeptune is set, also at the provider. Without an
     * existing session it does nothing at all, including no cookie removal and no redirect. The
     * external source is read before the principal is removed, because the logout URL depends on
     * it.
     */
    private void logoutSSOUser(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        logger.debug("Going to log out user from provider. isNeptune = " + isNeptune);
        HttpSession session = request.getSession(false);
        if (session == null)
        {
            return;
        }
        String externalUserSource = null;
        if (isNeptune)
        {
            NeptunePrincipal principal = (NeptunePrincipal) session.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);

            if (principal != null && StringUtils.isNotBlank(principal.getToken()))
            {
                // Notifies the provider with the principal's token while the principal is still in
                // the session.
                cookieCacheManager.sendLogoutRequest(principal.getToken(), session);
            }

            if (principal != null && StringUtils.isNotBlank(principal.getExternalUserSource()))
            {
                externalUserSource = principal.getExternalUserSource();
                logger.debug("getExternalUserSource - " + externalUserSource);

            }

        }

        session.removeAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
        removeCookie("usertype", request, response);
        removeCookie("fragment", request, response);
        // Resets the ThreadLocal so the next request on this thread does not inherit the AAD user
        // type.
        userType.set(DEFAULT_USER_TYPE);
        if (isNeptune)
        {
            response.sendRedirect(buildLogoutUrl(request,externalUserSource));
        }
    }
    
    private String buildProviderLoginOrLogoutURL(HttpServletRequest request, boolean isLogin, String externalUserSource) {
        StringBuilder originalRequestUrlBuilder = new StringBuilder(request.getRequestURL().toString());
        Map<String, String> queryParamMap = HttpURLUtil.parseQueryString(request.getQueryString());

        logger.debug("original request url path is: " + originalRequestUrlBuilder + " and query params are: " + queryParamMap);

        // Handshake parameters are stripped so that the URL stored in state does not bring back an
        // old token or code after login.
        if (!queryParamMap.isEmpty()) {
            // remove the login success params, because they are not real
            // parameter of the requested page
            queryParamMap.keySet().removeAll(NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS);
            queryParamMap.keySet().remove(OAUTH2_ACCESS_TOKEN);
            originalRequestUrlBuilder.append(QUERY_MARK_SIGN).append(HttpURLUtil.buildQueryString(queryParamMap));
        }

        StringBuilder logInOutUrlBuilder = new StringBuilder(32);

        String providerLogInOutUri = isLogin ? userType.get().equals(SSO_USER)? aadProviderLoginUri : providerLoginUri : providerLogoutUri;

        if (!HttpURLUtil.isAbsoluteURL(providerLogInOutUri))
        {
            logger.debug("Relative Login/Logout Uri is : " + providerLogInOutUri);

            logInOutUrlBuilder.append(HttpURLUtil.buildBaseURL(request.getRequestURL().toString()));

            if (!providerLogInOutUri.startsWith(URL_SEPARATOR))
            {
                logInOutUrlBuilder.append(URL_SEPARATOR);
            }
        }

        logInOutUrlBuilder.append(providerLogInOutUri);

        String queryStr = buildOAuth2LoginQueryString(originalRequestUrlBuilder.toString(), isLogin, externalUserSource);
        if (StringUtils.isNotBlank(queryStr)) {
            logger.debug("buildOAuth2LoginQueryString is : " + queryStr);
            logInOutUrlBuilder.append(QUERY_MARK_SIGN).append(queryStr);
        }

        logger.info("buildProviderLoginOrLogoutURL url is : " + logInOutUrlBuilder.toString());

        return logInOutUrlBuilder.toString();
    }

    /**
     * Builds the query for a provider login or logout redirect. redirect_uri is the external
     * logout URL when one applies, otherwise the portal URL, and AAD logins override it with base
     * URL plus aadProviderRedirectUri. The client id and scope follow userType.
     */
    private String buildOAuth2LoginQueryString(final String originalRequestUrl, boolean isLogin, String externalUserSource)
    {
        logger.debug("full original request url: " + originalRequestUrl);

        String ssoProviderLogoutUri= null;

        if(StringUtils.isNotBlank(externalUserSource)){
            ssoProviderLogoutUri= buildSSOLogoutUri(originalRequestUrl,externalUserSource);
            logger.debug("ssoProviderLogoutUri - "+ssoProviderLogoutUri);
        }

        // buildSSOLogoutUri returns null for sources other than "AAD" or for a bad setting, in
        // which case the portal URL is used.
        String redirectUri = StringUtils.isNotBlank(ssoProviderLogoutUri) ? ssoProviderLogoutUri : HttpURLUtil.buildBaseURL(originalRequestUrl) + CMS_PORTAL_PAGE;

        if(isLogin && userType.get().equals(SSO_USER)){
            redirectUri = HttpURLUtil.buildBaseURL(originalRequestUrl) + aadProviderRedirectUri;
        }

        Map<String, String> optionalParamMap = Maps.newHashMap();

        String clientIdParam = userType.get().equals( SSO_USER) ? aadClientId : clientId;
        if (StringUtils.isNotBlank(clientIdParam))
        {
            optionalParamMap.put(OAUTH2_CLIENT_ID, EncodingUtils.encodeURL(clientIdParam, UTF8_ENCODING));
        }

        // The random part of state comes from SecureRandom, and OAuth2Util encodes it together
        // with the original URL. tryLoginWithGrantCode later decodes that URL from the state
        // parameter the provider sends back.
        String originalStateParam = Double.toString(STATE_RANDOM.nextDouble());
        Map<String, String> oauth2LoginParamMap = ImmutableMap.<String, String> builder()
                .putAll(optionalParamMap)
                .put(OAUTH2_REDIRECT_URI, EncodingUtils.encodeURL(redirectUri, UTF8_ENCODING))
                .put(OAUTH2_RESPONSE_TYPE, DEFAULT_RESPONSE_TYPE)
                .put(OAUTH2_SCOPE, userType.get().equals(SSO_USER)? EncodingUtils.encodeURL(aadScope, UTF8_ENCODING) : DEFAULT_OAUTH2_SCOPE)
                .put(OAUTH2_STATE, OAuth2Util.encodeStateWithCallbackURL(originalStateParam, originalRequestUrl))
                .build();

        return HttpURLUtil.buildQueryString(oauth2LoginParamMap);
    }

    private String buildSSOLogoutUri(String originalRequestUrl, String externalUserSource) {
        String ssoProviderLogoutUri= null;

        // only the AAD external user source is handled
        if(externalAadUserSource.equals(externalUserSource)){
            ssoProviderLogoutUri = aadProviderProperties.getProperty("neptune_sso_oauth2_provider_logout_url");
            logger.debug("NEPTUNE_SSO_OAUTH2_PROVIDER_LOGOUT_URL - "+ssoProviderLogoutUri);
        }

        if(StringUtils.isBlank(ssoProviderLogoutUri)) {
            logger.error("neptune_sso_oauth2_provider_logout_url is not set for SSO provider. Unable to logout from external provider");
            return null;
        }
        else if(!HttpURLUtil.isAbsoluteURL(ssoProviderLogoutUri))
        {
            logger.error("neptune_sso_oauth2_provider_logout_url value in sso properties file is not a valid url.");
            return null;
        }

        String postLogoutRedirectUri = HttpURLUtil.buildBaseURL(originalRequestUrl) + CMS_PORTAL_PAGE;
        return HttpURLUtil.appendParameterToRequestUrl(ssoProviderLogoutUri, OAUTH2_SSO_POST_LOGOUT_REDIRECT_URI, postLogoutRedirectUri);

    }

}
