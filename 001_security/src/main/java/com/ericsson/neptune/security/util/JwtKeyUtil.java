/*
 * Loads the JWT signing keys from the files named by a JwtKeyFile. getKeyPair reads the keystore
 * password with getStorePassword, opens the PKCS12 keystore and takes both keys from the entry
 * aliased jwt. getPublicKeyFromCA reads only the public key, from the separate X.509 certificate
 * file.
 */
package com.ericsson.neptune.security.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JwtKeyUtil {

	private JwtKeyUtil() {
	}

	private final static Logger LOG = Logger.getLogger(JwtKeyUtil.class);
	public static final String KEYSTORE_FORMAT = "PKCS12";
	public static final String KEYSTORE_ALIAS_NAME = "jwt";

	public static KeyPair getKeyPair(JwtKeyFile jwtKeyFile) {
		try {

			// load keystore
			String password = getStorePassword(jwtKeyFile.getKeystorePassPath());
			KeyStore keyStore = SSLUtil.loadKeyStore(KEYSTORE_FORMAT, jwtKeyFile.getKeystorePath(), password);

			// get private key
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEYSTORE_ALIAS_NAME, password.toCharArray());

			// get public key
			PublicKey publicKey = keyStore.getCertificate(KEYSTORE_ALIAS_NAME).getPublicKey();

			return new KeyPair(publicKey, privateKey);

		} catch (Exception e) {
			LOG.warn("KeyPair Exception " + e.getLocalizedMessage());
		}
		return null;
	}

	public static String getStorePassword(String passwordFile) throws IOException {
		if (StringUtils.isEmpty(passwordFile))
			throw new IllegalArgumentException("password file file is null");
		try (FileInputStream fileInputStream = new FileInputStream(passwordFile);) {
			// Only the first line of the file is the password; an empty file makes get(0) throw
			// IndexOutOfBoundsException.
			return IOUtils.readLines(fileInputStream).get(0);
		}
	}

	public static PublicKey getPublicKeyFromCA(JwtKeyFile jwtKeyFile)
			throws CertificateException, IOException {

		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

		try (FileInputStream fileInputstream = new FileInputStream(jwtKeyFile.getPublickeyPath())) {
			X509Certificate x509certificate = (X509Certificate) certificateFactory.generateCertificate(fileInputstream);
			return x509certificate.getPublicKey();
		}
	}
}
