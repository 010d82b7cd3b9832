/*
 * Turns a NeptunePrincipal, which an earlier filter stores in a request attribute, into a
 * container login through HttpServletRequest.login, and then continues the chain. It answers 417
 * when the Neptune flag is configured. A request that SSLUtil reports as carrying a fingerprint,
 * and that has a principal, logs in as the fixed services account. Otherwise a Basic or Bearer
 * Authorization header is required, and the principal's user name is logged in with the Basic
 * password, or with an empty one for Bearer. Failures are thrown as AuthenticationException, which
 * the base doFilter answers with 401.
 */
package com.ericsson.neptune.security.filter;

import com.ericsson.neptune.security.NeptunePrincipal;
import com.ericsson.neptune.security.util.SSLUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

public class JBossJAASWebServiceAuthenticationFilter extends BaseSecurityFilter {

    private static final String SERVICES_USER_NAME = "services";
    private static final String SERVICES_USER_PASSWORD = "<SERVICES_USER_PASSWORD>";
    private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";
    protected static final String NEPTUNE_SSO_OAUTH2_PROVIDER_URLS_PROPERTIES = "neptune_sso_oauth2_provider_urls_properties";
    protected static final String NEPTUNE_SSO_WEBSERVICE_URL = "neptune_sso_webservice_url";
    
    

    @Override
    public void applyFilter(HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain) throws IOException, ServletException {
        logger.debug("JBossJAASWebServiceAuthenticationFilter interrupting the request");
         if (isNeptune){
             logger.error("Wrong filter configuration.");
             response.sendError(417, "This component is not Neptune. Wrong filter configuration.");
             return;
        }
        NeptunePrincipal principal = (NeptunePrincipal) request.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
        String password;		    

        if (SSLUtil.hasSSLFingerPrint(request) && principal!=null){
            // Login is attempted only when no user is authenticated yet, because the servlet API
            // rejects a second login on an already authenticated request.
            if(request.getUserPrincipal() == null) {
                request.login(SERVICES_USER_NAME,SERVICES_USER_PASSWORD);
            }

            filterChain.doFilter(request, response);
            return;
        }
		
		String authHeader = request.getHeader("Authorization");
		if (authHeader == null) {
			throw new AuthenticationException("Authorization header was absent. Could not proceed");
		}
		// Any other scheme, such as Digest, skips the principal check and the login and goes
		// straight on down the chain.
		if (authHeader.startsWith("Basic") || authHeader.startsWith("Bearer")) {
			if (principal == null) {
				logger.debug("Could not get Neptune Principal from Request");
				throw new AuthenticationException("Principal not found in request");
			}
			password = "";
			if (authHeader.startsWith("Basic")) {
				String base64Val = authHeader.substring(6); //Basic = 5 chars + space = 6 total
				String decodedVal = new String(Base64.decodeBase64(base64Val.getBytes()));
				int colonIndex = decodedVal.indexOf(":");
				// A decoded value of "user:pw" gives the password "pw". With no colon, indexOf
				// returns -1, so the whole decoded value is taken as the password.
				password = decodedVal.substring(colonIndex + 1);
			}
			try {
				if(request.getUserPrincipal() == null) {
					request.login(principal.getUserName(), password);
				}
			} catch (ServletException e) {
				logger.error("Http request login failed!");
				throw new AuthenticationException(INVALID_CREDENTIALS_MSG);
			}
		}

		filterChain.doFilter(request, response);
	}

	/**
	 * No extra configuration; the base init fields are all this filter uses.
	 */
	@Override
    public void loadConfiguration(FilterConfig filterConfig) throws ServletException {
    }
}
