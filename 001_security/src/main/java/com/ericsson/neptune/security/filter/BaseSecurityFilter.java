/*
 * Base servlet filter that lets subclasses plug in authentication through applyFilter while it
 * handles the shared setup and error replies. init loads up to three properties files and the
 * comma-separated URL and method exclusion lists, then calls the subclass's loadConfiguration
 * last, so those fields are ready when it runs. doFilter passes non-HTTP and excluded requests
 * straight down the chain and otherwise delegates to applyFilter. An AuthenticationException from
 * applyFilter becomes a 401 body in JSON or XML, chosen by the Accept header, and the chain is not
 * continued.
 */
package com.ericsson.neptune.security.filter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public abstract class BaseSecurityFilter implements Filter {


	protected static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";
	protected static final String NEPTUNE_SSO_OAUTH2_PROVIDER_LOGIN_URL = "neptune_sso_oauth2_provider_login_url";
	protected static final String NEPTUNE_SSO_OAUTH2_PROVIDER_LOGOUT_URL = "neptune_sso_oauth2_provider_logout_url";
	protected static final String NEPTUNE_SSO_OAUTH2_PROVIDER_URLS_PROPERTIES = "neptune_sso_oauth2_provider_urls_properties";
	protected static final String NEPTUNE_SSO_OAUTH2_PROVIDER_URLS_PROPERTIES_AAD = "neptune_sso_oauth2_provider_urls_properties_aad";
	protected static final String NEPTUNE_SSO_OAUTH2_CLIENT_PROPERTIES_AAD = "neptune_sso_oauth2_client_properties_aad";	
	protected static final String NEPTUNE_SSO_OAUTH2_PROVIDER_WEBSERVICES_URL = "neptune_sso_webservice_url";
	protected static final String NEPTUNE_SSO_OAUTH2_PROVIDER_TOKEN_ENDPOINT_URL = "neptune_sso_token_endpoint_url";
	protected static final String NEPTUNE_SSO_OAUTH2_PROVIDER_REFRESH_TOKEN_URL = "neptune_sso_oauth2_provider_refreshtoken_url";
	protected static final String NEPTUNE_SSO_OAUTH2_PROVIDER_REDIRECT_URI = "neptune_sso_oauth2_redirect_uri";
	protected static final String NEPTUNE_SSO_OAUTH2_PROVIDER_PORTAL_REDIRECT_URI = "neptune_sso_oauth2_redirect_portal_uri";
	protected static final String NEPTUNE_SSO_OAUTH2_PROVIDER_USER_INFO = "neptune_sso_oauth2_user_info";
	protected static final String EXCLUDE_URLS = "exclude_url";
	protected static final String EXCLUDE_METHODS = "exclude_methods";
	protected static final String IS_NEPTUNE = "Neptune";
	protected static final String INVALID_CREDENTIALS_MSG = "Invalid user credentials";
	private static final String APPLICATION_XML = "application/xml";
	private static final String APPLICATION_JSON = "application/json";
    public static final String SSL_FINGERPRINT_HEADER = "X-SSL-Client-FINGERPRINT";
	protected static final String DEFAULT_PROVIDER_OAUTH_AUTHORIZE_URL = "/provider/oauth/authorize";
	protected static final String DEFAULT_PROVIDER_LOGOUT_URL = "/provider/logout";
	protected static final String DEFAULT_CMS_SERVICES_USERS_SELF_URL = "https://app:8443/cms/services/users/self";
	protected static final String DEFAULT_PROVIDER_REFRESH_TOKEN_URL = "https://app:8443/provider/refreshtoken";
	protected static final String DEFAULT_PROVIDER_AAD_REDIRECT_URL = "/provider/callback/sso_aad";
	protected static final String DEFAULT_PORTAL_AAD_REDIRECT_URL = "/portal/sso_aad";

	/**
	 * Created per instance with getClass(), so log entries carry the concrete subclass name rather
	 * than this base class.
	 */
	protected Logger logger = Logger.getLogger(getClass());

	/**
	 * Each of these three is null when its init parameter is absent, and holds the default
	 * provider URLs from setDefaultProperties when the named file does not exist.
	 */
	protected Properties providerUrls;
	
	protected Properties aadProviderProperties;
	protected Properties aadClientProperties;
	
	// Excluded URLs
	private Set<String> excludedUrls;
	// Excluded Methods
	private Set<String> excludedMethods;
	/**
	 * True only when the "Neptune" init parameter is present, with any value; init resets it to
	 * false first, so a re-init without the parameter clears it.
	 */
	protected boolean isNeptune = false;

	/**
	 * Decides weather to continue with the rest of the filter chain. This is
	 * the method extending implementations of this class should override.
	 *
	 * @param request
	 *            The request instance
	 * @param response
	 *            The response instance
	 * @param filterChain
	 *            The filter chain to be used to continue with the request.
	 * @throws IOException
	 * @throws ServletException
	 */
	public abstract void applyFilter(HttpServletRequest request, HttpServletResponse response,
			FilterChain filterChain) throws IOException, ServletException;

	/**
	 * Loads any configuration the extending filters will need
	 *
	 * @param filterConfig
	 * @throws ServletException
	 */
	public abstract void loadConfiguration(FilterConfig filterConfig) throws ServletException;

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
			FilterChain filterChain) throws IOException, ServletException {
		if (!isHttp(servletRequest, servletResponse)) {
			logger.debug(getClass().getName()
					+ " not interrupting the request since either request or response is not of HTTP type");
			logger.debug("Continuing with rest of the filters in the filter chain");
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;

		// Exclusions are checked before applyFilter, so a matching path or a matching method alone
		// skips authentication entirely.
		if (requestIsInExcludesURLList(request) || requestIsInExcludesMethodList(request)) {
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}
		try {
			// Subclasses throw AuthenticationException from methods with no throws clause, so it
			// is unchecked and would otherwise reach the container; catching it here is what turns
			// it into a 401.
			applyFilter(request, response, filterChain);
		} catch (AuthenticationException e) {

			// A message-less exception falls back to the generic invalid-credentials text, so the
			// body never carries a null.
			String msg = e.getMessage() == null ? INVALID_CREDENTIALS_MSG
					: e.getMessage();
			String contentType = request.getHeader("Accept");
			buildResponse(response, msg, contentType);
			// Flushing commits the status and body; the chain is not called, so no later filter or
			// servlet sees this request.
			response.flushBuffer();

		} catch (IOException e1) {
			// IO and servlet failures are only logged and rethrown, leaving the response to the
			// container.
			logger.error("An exception ocurred while trying to execute the filter " + getClass().getName(), e1);
			throw e1;
		} catch (ServletException e2) {
			logger.error("An exception ocurred while trying to execute the filter " + getClass().getName(), e2);
			throw e2;
		}
	}

	/**
	 * Always sets 401. JSON is chosen only when Accept begins with application/json:
	 * "application/json, text/xml" gives JSON, while "text/html, application/json" or a missing
	 * header gives XML.
	 */
	private void buildResponse(HttpServletResponse response, String msg,
			String contentType) throws IOException {
		response.setStatus(401);

		if(contentType!=null && contentType.startsWith(APPLICATION_JSON)) {
			response.setContentType(APPLICATION_JSON);
			// escapeJavaScript escapes quotes and backslashes, so a message like Bad "token" stays
			// inside the JSON string value.
			String json = "{ \"errors\": { \"error\": \"" + StringEscapeUtils.escapeJavaScript(msg) + "\" }}";
			response.getOutputStream().write(json.getBytes());
		} else {  // on anything but application/json send xml
			response.setContentType(APPLICATION_XML);

			try {
				Errors errors = new Errors();
				errors.getErrors().add(msg);
				StringWriter strWriter = new StringWriter();
				// The JAXB context is built on every call; formatted output only adds line breaks
				// and indentation to the XML.
				JAXBContext jc = JAXBContext.newInstance(Errors.class);
				Marshaller marshaller = jc.createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
				marshaller.marshal(errors, strWriter);
				response.getOutputStream().write(strWriter.toString().getBytes());
			}catch(JAXBException e) {				
				// Used only when JAXB marshalling fails; the message is inserted into this fixed
				// XML text as is.
				response.getOutputStream().write (("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?> <errors><error>"+msg+"</error></errors>").getBytes()) ;
			}
		}
	}

	/**
	 * Order matters: properties and exclusion sets are filled before loadConfiguration, which
	 * reads providerUrls. A ServletException from readProperties aborts init before any subclass
	 * configuration runs.
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		isNeptune = false;
		providerUrls = readProperties(filterConfig.getInitParameter(NEPTUNE_SSO_OAUTH2_PROVIDER_URLS_PROPERTIES));
		aadProviderProperties = readProperties(filterConfig.getInitParameter(NEPTUNE_SSO_OAUTH2_PROVIDER_URLS_PROPERTIES_AAD));
		aadClientProperties = readProperties(filterConfig.getInitParameter(NEPTUNE_SSO_OAUTH2_CLIENT_PROPERTIES_AAD));
		excludedUrls = readExcludedParameter(filterConfig.getInitParameter(EXCLUDE_URLS));
		excludedMethods = readExcludedParameter(filterConfig.getInitParameter(EXCLUDE_METHODS));

		if (filterConfig.getInitParameter(IS_NEPTUNE) != null) {
			isNeptune = true;
		}
		loadConfiguration(filterConfig);
	}

	@Override
	public void destroy() {
		logger.debug("Destroy called - nothing to do in here!");
	}

	/**
	 * Splits on commas, trims, and drops empty entries: " /health, ,/login " gives {"/health",
	 * "/login"}. A null or blank value gives an empty set, so nothing is excluded.
	 */
	private Set<String> readExcludedParameter(String excludedParameter) {
		if (excludedParameter == null || excludedParameter.trim().length() == 0) {
			return new HashSet<>();
		}

		Set<String> result = new HashSet<>();
		for (String param : excludedParameter.split(",")) {
			param = param.trim();
			if (param.length() > 0) {
				result.add(param);
			}
		}
		return result;
	}

	private boolean requestIsInExcludesURLList(HttpServletRequest request) {
		// the path within the context, as the container resolved it; an excluded URL may also start with the context path
		String path = request.getPathInfo() == null ? request.getServletPath() : request.getServletPath() + request.getPathInfo();
		// Guards the null case when the container reports no servlet path and no path info.
		if (path == null) {
			return false;
		}
		for (String excludedUrl : excludedUrls) {
			// Prefix match: with context "/app" and servlet path "/health/live", both "/health"
			// and "/app/health" match. A prefix also matches longer siblings such as
			// "/healthcheck".
			if (path.startsWith(excludedUrl) || (request.getContextPath() + path).startsWith(excludedUrl)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Case-insensitive exact match, so an excluded "options" matches an OPTIONS request.
	 */
	private boolean requestIsInExcludesMethodList(HttpServletRequest request) {
		String method = request.getMethod();
		if (method == null) {
			return false;
		}
		for (String excludedMethod : excludedMethods) {
			if (method.equalsIgnoreCase(excludedMethod)) {
				return true;
			}
		}
		return false;
	}

	private boolean isHttp(ServletRequest request,
			ServletResponse response) {
		return request instanceof HttpServletRequest
				&& response instanceof HttpServletResponse;
	}

	/**
	 * A null path returns null, which callers treat as not configured. A missing file returns the
	 * defaults instead of failing. Any other read or parse error is logged and wrapped in
	 * ServletException. try-with-resources closes the stream on every path.
	 */
	protected Properties readProperties(String filePath) throws ServletException {
		if (filePath == null) {
			return null;
		}

		File propertiesFile = new File(filePath);
		try (InputStream inputStream = new FileInputStream(propertiesFile)) {
			Properties result = new Properties();
			result.load(inputStream);
			return result;
		} catch(FileNotFoundException e) {
			return setDefaultProperties();
		}
		catch (Exception e) {
			logger.error("Could not load properties files", e);
			throw new ServletException(e);
		}

	}

	/**
	 * Sets only the login and logout paths, which are context-relative, and the web-service and
	 * refresh-token URLs, which are absolute. This set is returned for whichever file was missing,
	 * including the AAD ones.
	 */
	private Properties setDefaultProperties() {
		Properties result = new Properties();
		result.setProperty(NEPTUNE_SSO_OAUTH2_PROVIDER_LOGIN_URL, DEFAULT_PROVIDER_OAUTH_AUTHORIZE_URL);
		result.setProperty(NEPTUNE_SSO_OAUTH2_PROVIDER_LOGOUT_URL, DEFAULT_PROVIDER_LOGOUT_URL);
		result.setProperty(NEPTUNE_SSO_OAUTH2_PROVIDER_WEBSERVICES_URL, DEFAULT_CMS_SERVICES_USERS_SELF_URL);
		result.setProperty(NEPTUNE_SSO_OAUTH2_PROVIDER_REFRESH_TOKEN_URL, DEFAULT_PROVIDER_REFRESH_TOKEN_URL);
		return result;
	}

	/**
	 * True only for logoutsrc equal to "logoutbutton" in any case. Calling equalsIgnoreCase on the
	 * literal makes a missing parameter give false instead of throwing.
	 */
	protected boolean isLogoutRequested(HttpServletRequest request) {
		String paramVal = request.getParameter("logoutsrc");
		return "logoutbutton".equalsIgnoreCase(paramVal);
	}
}
