/*
 * Gives the client code three TLS pieces: a socket factory from the JVM's default SSLContext, a
 * check for the fingerprint header that BaseSecurityFilter defines, and a key store loaded from a
 * file. Only the socket factory needs the single instance; the other two are static.
 */
package com.ericsson.neptune.security.util;

import com.ericsson.neptune.security.filter.BaseSecurityFilter;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * TLS helpers. The socket factory is the JVM's default context: its key store
 * (javax.net.ssl.keyStore) gives the client certificate, its trust store the trusted servers.
 */
public class SSLUtil {

	private static final SSLUtil INSTANCE = new SSLUtil();

	private SSLUtil() {
	}

	public static SSLUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Only checks that the header is present and not blank; its value is not compared to anything.
	 */
	public static boolean hasSSLFingerPrint(HttpServletRequest request) {
		return StringUtils.isNotBlank(request.getHeader(BaseSecurityFilter.SSL_FINGERPRINT_HEADER));
	}

	public SSLSocketFactory getSslSocketFactory() throws NoSuchAlgorithmException {
		return SSLContext.getDefault().getSocketFactory();
	}

	/**
	 * format is a KeyStore type such as JKS or PKCS12, and password must not be null; the file
	 * stream is closed even when load throws.
	 */
	public static KeyStore loadKeyStore(String format, String path, String password)
			throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance(format);
		try (FileInputStream in = new FileInputStream(path)) {
			keyStore.load(in, password.toCharArray());
		}
		return keyStore;
	}
}
