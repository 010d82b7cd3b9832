package com.ericsson.neptune.security.filter;

/**
 * Thrown by a filter when a request cannot be authenticated; BaseSecurityFilter answers it with 401.
 */
public class AuthenticationException extends RuntimeException {

	/**
	 * Unchecked, so filters can throw it without declaring it.
	 */
	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}
}
