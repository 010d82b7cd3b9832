/*
 * Brings up one shared embedded Jetty server over TLS, with the provider contexts and two filtered
 * web apps, and offers helpers for the tests in this package. start first writes the property
 * files the filters read into a temp directory and keeps their paths in static fields.
 * portalParams, the web apps and the test classes read those fields, so start must run before any
 * of them. Besides the live server, the class offers mock-request helpers that call filters
 * directly as a container would, JWT builders signed with the shared key pair, and a
 * cookie-keeping HTTP client that does not follow redirects.
 */
package com.ericsson.neptune.security;

import com.ericsson.neptune.security.filter.BaseSecurityFilter;
import com.ericsson.neptune.security.filter.OAuthAuthenticationFilter;
import com.ericsson.neptune.security.util.JwtKeyFile;
import com.ericsson.neptune.security.util.JwtKeyUtil;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Jetty on https://app:8443 (TLS from /opt/keystore/app, client certificates wanted) with the sign-in
 * provider stand-in at /provider and /cms, a portal (/portal, filter with Neptune) and a component
 * (/comp); filters called as a container does; JWTs signed with the keystore under /opt/keystore/oauth.
 */
public final class TestSupport {

	public static final String BASE = "https://app:8443";
	public static final String ISSUER = BASE + "/provider";
	public static final String PRINCIPAL = "neptune_sso_oauth2_principal";
	/**
	 * Paths of the property files that start writes; they stay null until start has run.
	 */
	public static String providerProps, externalProps, aadProps, aadClientProps;
	/**
	 * Non-null once start has run, which makes every later start call return at once.
	 */
	private static Server server;

	private TestSupport() {
	}

	/**
	 * The synchronized method and the null check together let every test class call start while
	 * only the first call runs the key script and builds the server.
	 */
	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		// makes the keys if missing (the script leaves existing files alone)
		new ProcessBuilder("bash", "../stubs/keys.sh").inheritIO().start().waitFor();
		Path dir = Files.createTempDirectory("sec");
		// Each write returns the file's path. The provider file goes to both web apps and into
		// portalParams. The other files reach filters through portalParams or the web service
		// tests.
		providerProps = write(dir, "provider", "neptune_sso_oauth2_provider_login_url=/provider/oauth/authorize",
				"neptune_sso_oauth2_provider_logout_url=/provider/logout", "neptune_sso_token_endpoint_url=" + BASE + "/provider/oauth/token",
				"neptune_sso_oauth2_provider_refreshtoken_url=" + BASE + "/provider/refreshtoken", "neptune_sso_webservice_url=" + BASE + "/portal/");
		aadProps = write(dir, "aad", "neptune_sso_oauth2_provider_login_url=/provider/aad/authorize",
				"neptune_sso_oauth2_provider_logout_url=" + BASE + "/provider/aad/logout");
		aadClientProps = write(dir, "aadclient", "client_id=aad-client", "client_secret=aad-secret", "scope=openid user.read email");
		externalProps = write(dir, "external", "token_header_name=x-mkio-token", "token_issuer=" + ISSUER,
				"token_validation_url=" + BASE + "/provider/token_keys");

		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath("/opt/keystore/app/app.p12");
		ssl.setKeyStorePassword("changeit");
		ssl.setKeyStoreType("PKCS12");
		ssl.setTrustStorePath("/opt/keystore/app/truststore.p12");
		ssl.setTrustStorePassword("changeit");
		ssl.setTrustStoreType("PKCS12");
		// Client certificates are asked for but not required, so the test browser, which has none,
		// can still connect.
		ssl.setWantClientAuth(true);
		server = new Server();
		HttpConfiguration http = new HttpConfiguration();
		// SecureRequestCustomizer marks requests on this connector as secure and puts the TLS
		// session details on them.
		http.addCustomizer(new SecureRequestCustomizer());
		ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(http));
		// Bound to loopback only, while the tests connect through the host name in BASE, so that
		// name has to resolve to the loopback address.
		connector.setHost("127.0.0.1");
		connector.setPort(8443);
		server.addConnector(connector);
		// SESSIONS gives the context an HTTP session manager; the provider context and both web
		// apps have one, and cms does not.
		ServletContextHandler provider = new ServletContextHandler(ServletContextHandler.SESSIONS);
		provider.setContextPath("/provider");
		provider.addServlet(standin.provider.ProviderServlet.class, "/*");
		ServletContextHandler cms = new ServletContextHandler();
		cms.setContextPath("/cms");
		cms.addServlet(standin.provider.UsersServlet.class, "/services/users/self");
		// The collection sends each request to the context whose path prefixes it. /portal and
		// /comp each get their own filter instance with their own client id.
		server.setHandler(new ContextHandlerCollection(provider, cms,
				webapp("/portal", "Neptune", "true", "neptune_sso_oauth2_client_id", "portal"),
				webapp("/comp", "component_name", "comp", "neptune_sso_oauth2_client_id", "comp")));
		server.start();
	}

	/**
	 * Builds a web app whose filter gets the provider file plus the name/value pairs in params.
	 * params must have an even length, or params[i + 1] runs past the end. PageServlet answers
	 * every path the filter lets through.
	 */
	private static ServletContextHandler webapp(String path, String... params) {
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath(path);
		FilterHolder holder = new FilterHolder(OAuthAuthenticationFilter.class);
		holder.setInitParameter("neptune_sso_oauth2_provider_urls_properties", providerProps);
		for (int i = 0; i < params.length; i += 2)
			holder.setInitParameter(params[i], params[i + 1]);
		// REQUEST dispatch only, so the filter does not run again on forwards or includes.
		context.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(PageServlet.class, "/*");
		return context;
	}

	public static class PageServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
			// getSession creates a session if none exists. Without a principal the body is "page
			// of null", which is how an unauthenticated page shows up in assertions.
			NeptunePrincipal principal = (NeptunePrincipal) request.getSession().getAttribute(PRINCIPAL);
			response.getWriter().print("page of " + (principal == null ? null : principal.getUserName()));
		}
	}

	private static String write(Path dir, String name, String... lines) throws Exception {
		File file = dir.resolve(name + ".properties").toFile();
		// The lines are joined with newlines and written as UTF-8, creating the file or truncating
		// an existing one.
		Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/** The portal's filter options, as a web.xml would give them. */
	public static String[] portalParams() {
		// Same pairs as the live portal gets, plus the aad provider and client files. Call this
		// after start, since the paths are null before it.
		return new String[] { "Neptune", "true", "neptune_sso_oauth2_client_id", "portal",
				"neptune_sso_oauth2_provider_urls_properties", providerProps,
				"neptune_sso_oauth2_provider_urls_properties_aad", aadProps, "neptune_sso_oauth2_client_properties_aad", aadClientProps };
	}

	/**
	 * Feeds name/value pairs into a mock config, calls init and returns the same filter, so a test
	 * can build a filter and pass it on in one expression. An odd number of params throws.
	 */
	public static <F extends BaseSecurityFilter> F init(F filter, String... params) throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		for (int i = 0; i < params.length; i += 2)
			config.addInitParameter(params[i], params[i + 1]);
		filter.init(config);
		return filter;
	}

	/** A request for a full URL (context = first path segment, servlet path the rest), its query also as parameters. */
	public static MockHttpServletRequest req(String url, MockHttpSession session) {
		URI uri = URI.create(url);
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri.getRawPath());
		request.setScheme(uri.getScheme());
		request.setSecure(true);
		request.setServerName(uri.getHost());
		request.setServerPort(uri.getPort());
		// Split on slashes, a path such as /portal/services/users gives the parts "", "portal",
		// "services" and "users", so the context path is /portal. A URL with no first segment
		// makes index 1 throw.
		request.setContextPath("/" + uri.getRawPath().split("/")[1]);
		// The servlet path comes from the normalized, decoded path, while the request URI keeps
		// the raw one. For the example above it is /services/users.
		request.setServletPath(uri.normalize().getPath().substring(request.getContextPath().length()));
		request.setQueryString(uri.getRawQuery());
		if (uri.getRawQuery() != null)
			for (String pair : uri.getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				request.addParameter(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
			}
		if (session != null)
			request.setSession(session);
		return request;
	}

	/** Runs the filters in order as a container does; the servlet at the end marks the request "served". */
	public static MockHttpServletResponse call(MockHttpServletRequest request, Filter... filters) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The terminal servlet only sets a marker attribute, so a request reaches it only if every
		// filter passed the chain on; served reads that marker.
		new MockFilterChain(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) {
				req.setAttribute("served", true);
			}
		}, filters).doFilter(request, response);
		return response;
	}

	public static boolean served(MockHttpServletRequest request) {
		return request.getAttribute("served") != null;
	}

	public static NeptunePrincipal principal(MockHttpSession session) {
		return (NeptunePrincipal) session.getAttribute(PRINCIPAL);
	}

	/**
	 * Builds a fresh mock session holding a principal named alice with the given token and expiry
	 * limit, for filter tests that start from an existing sign-in.
	 */
	public static MockHttpSession session(String token, int expiryLimit) {
		MockHttpSession session = new MockHttpSession();
		NeptunePrincipal principal = new NeptunePrincipal("alice");
		principal.setToken(token);
		principal.setExpiryLimit(expiryLimit);
		session.setAttribute(PRINCIPAL, principal);
		return session;
	}

	public static String jwt(String user, int seconds) {
		// Signs with the private half of JwtKeyUtil's key pair and uses ISSUER as the issuer. A
		// negative seconds value gives a token that is already expired.
		return jwt(user, seconds, ISSUER, JwtKeyUtil.getKeyPair(new JwtKeyFile()).getPrivate());
	}

	public static String foreignJwt(String user) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		// The token is signed with a freshly generated RSA key, so it is well formed and has the
		// expected issuer, but its signature matches none of the shared key pair.
		return jwt(user, 600, ISSUER, generator.generateKeyPair().getPrivate());
	}

	public static String jwt(String user, int seconds, String issuer, Key key) {
		// The kid header is always "jwt", and the user name sits under user_name in a nested claim
		// map. seconds * 1000L is long arithmetic, so large second counts do not overflow int.
		return Jwts.builder().setHeaderParam("kid", "jwt").setIssuer(issuer).claim("com.mirovio.auth", Map.of("user_name", user))
				.setExpiration(new Date(System.currentTimeMillis() + seconds * 1000L)).signWith(SignatureAlgorithm.RS256, key).compact();
	}

	/** A browser: its own cookies, redirects not followed. */
	public static HttpClient browser() {
		// With HTTP/1.1 and no redirect following, tests see each 302 and its Location. The
		// CookieManager without a store keeps cookies in memory per client, so each browser()
		// starts with no session.
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).followRedirects(HttpClient.Redirect.NEVER)
				.cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
	}

	public static HttpResponse<String> get(HttpClient browser, String url) throws Exception {
		return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	public static String location(String url) throws Exception {
		// Uses a fresh browser and so sends no cookies. Returns null when the response has no
		// Location header.
		return get(browser(), url).headers().firstValue("Location").orElse(null);
	}

	public static String param(String url, String name) {
		// Matches on the name plus '=', so a parameter whose name only starts with the name is
		// skipped. Returns the first match decoded, or null. The URL must have a query, since a
		// null raw query cannot be split.
		for (String pair : URI.create(url).getRawQuery().split("&"))
			if (pair.startsWith(name + "="))
				return decode(pair.substring(name.length() + 1));
		return null;
	}

	public static String enc(String value) {
		// Form encoding: spaces become + and reserved characters become percent escapes.
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}
}
