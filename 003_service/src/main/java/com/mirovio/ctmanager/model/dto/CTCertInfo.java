/*
 * Holds a CT cluster's six certificate values as Base64 text. Each value is written to the
 * cms-ct-ssl secret under a key built from the cluster name, e.g. clientPem of ct1 goes to
 * "ct1.client.pem" and clientAuthKeystorejks goes to "ct1.client_auth_keystorejks". The secret
 * hands the values back decoded. In an update, a null or blank field, such as keystorepass " ",
 * leaves the stored key as it was.
 */
package com.mirovio.ctmanager.model.dto;

/**
 * Certificates of a CT cluster, stored in the cms-ct-ssl secret as {@code <cluster>.<key>}.
 */
public class CTCertInfo {

    private String clientPem;
    private String appPem;
    private String clientAuthKeystorejks;
    private String cmsFingerprint;
    private String cmsTruststorejks;
    private String keystorepass;

    public String getClientPem() {
        return clientPem;
    }

    public void setClientPem(String clientPem) {
        this.clientPem = clientPem;
    }

    public String getAppPem() {
        return appPem;
    }

    public void setAppPem(String appPem) {
        this.appPem = appPem;
    }

    public String getClientAuthKeystorejks() {
        return clientAuthKeystorejks;
    }

    public void setClientAuthKeystorejks(String clientAuthKeystorejks) {
        this.clientAuthKeystorejks = clientAuthKeystorejks;
    }

    public String getCmsFingerprint() {
        return cmsFingerprint;
    }

    public void setCmsFingerprint(String cmsFingerprint) {
        this.cmsFingerprint = cmsFingerprint;
    }

    public String getCmsTruststorejks() {
        return cmsTruststorejks;
    }

    public void setCmsTruststorejks(String cmsTruststorejks) {
        this.cmsTruststorejks = cmsTruststorejks;
    }

    public String getKeystorepass() {
        return keystorepass;
    }

    public void setKeystorepass(String keystorepass) {
        this.keystorepass = keystorepass;
    }
}
