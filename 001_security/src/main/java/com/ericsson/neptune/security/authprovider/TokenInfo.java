package com.ericsson.neptune.security.authprovider;

import com.ericsson.neptune.security.util.JsonUtil;
import com.ericsson.neptune.security.util.JwtTokenValidator;

/**
 * Result of a token check. Error codes: 0 none, 1 invalid, 2 expired, 3 empty, 4 refresh error;
 * 500 and above a server error.
 */
public class TokenInfo {

	private static final int ERROR_CODE_EXPIRED = 2;
	private static final int ERROR_CODE_SERVER = 500;

	private String user_name;
	private Integer expires_in;
	/**
	 * Defaults to 0, so a TokenInfo whose code was never set counts as valid; all three checks
	 * read this field.
	 */
	private int error_code;
	private String error_message;
	private String accessToken;

	/**
	 * Reads the provider's refresh answer ({"access_token": ...}) and validates the new token,
	 * which gives its user name and expiry.
	 */
	public static TokenInfo parse(String json) {
		// Whatever the answer's status, the result comes from validating the token it carries, so
		// the new token's user name, expiry and any failure show up here.
		return new JwtTokenValidator().validateToken(JsonUtil.getAccessToken(json));
	}

	public boolean isValid() {
		return error_code == 0;
	}

	public boolean isExpired() {
		return error_code == ERROR_CODE_EXPIRED;
	}

	public boolean isServerError() {
		// Any code from 500 up counts, not only 500 itself; such a result is neither valid nor
		// expired.
		return error_code >= ERROR_CODE_SERVER;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public Integer getExpires_in() {
		return expires_in;
	}

	public void setExpires_in(Integer expires_in) {
		this.expires_in = expires_in;
	}

	public void setError_code(int error_code) {
		this.error_code = error_code;
	}

	public String getError_message() {
		return error_message;
	}

	public void setError_message(String error_message) {
		this.error_message = error_message;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Leaves the token out, so it can be logged.
	 */
	@Override
	public String toString() {
		return "TokenInfo [user_name=" + user_name + ", expires_in=" + expires_in + ", error_code=" + error_code
				+ ", error_message=" + error_message + "]";
	}
}
