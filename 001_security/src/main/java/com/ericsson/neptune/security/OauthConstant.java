/*
 * Holds the string keys used by the OAuth code: request parameter names for token calls, names of
 * token fields such as user name, scope, expiry and authorities, the isRefreshToken response
 * header flag, and two auth-related names. The private constructor stops the class from being
 * instantiated.
 */
package com.ericsson.neptune.security;

public class OauthConstant {

	public static final String OAUTH_REFRESH_TOKEN = "refresh_token";
	public static final String OAUTH_CLIENT_SECRET = "client_secret";
	public static final String OAUTH_CLIENT_ID = "client_id";
	public static final String OAUTH_GRANT_TYPE = "grant_type";
	public static final String OAUTH_ACCESS_TOKEN = "access_token";
	public static final String OAUTH_USER_NAME = "user_name";
	public static final String OAUTH_SCOPE = "scope";
	public static final String OAUTH_EXPIRES = "exp";
	public static final String OAUTH_JTI = "jti";
	public static final String OAUTH_ATI = "ati";
	public static final String OAUTH_AUTHORITIES = "authorities";
	public static final String REFRESH_TOKEN_FLAG="isRefreshToken";
	public static final String MEDIAKIND_AUTH_NAME = "com.mirovio.auth";
	public static final String OAUTH_AUTHENTICATION_KEY = "auth_key";

	private OauthConstant() {

	}

}
