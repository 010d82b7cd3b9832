/*
 * Builds the paths of the JWT keystore, its password file and its public-key certificate by
 * appending fixed file names, each starting with a slash, to a base directory that defaults to
 * /opt/keystore/oauth and can be replaced.
 */
package com.ericsson.neptune.security.util;

public class JwtKeyFile {

	private static final String SECURITY_DIR = "/opt/keystore/oauth";

	public static final String KEYSTORE_FILE = "/oauth_jwt_keystore.p12";
	public static final String CER_FILE = "/oauth_jwt_publickey.cer";
	public static final String KEYSTORE_PASS_FILE = "/keystore.pass";

	private String basedDir = SECURITY_DIR;

	public String getBasedDir() {
		return basedDir;
	}

	public void setBasedDir(String basedDir) {
		this.basedDir = basedDir;
	}

	public String getKeystorePath() {
		return getBasedDir() + KEYSTORE_FILE;
	}

	public String getKeystorePassPath() {
		return getBasedDir() + KEYSTORE_PASS_FILE;
	}

	public String getPublickeyPath() {
		return getBasedDir() + CER_FILE;
	}

}
