/*
 * Plain mutable holder for a CT cluster's name, host, VIP, port and display name, with no checks
 * on any value. Callers may leave fields null: the test shows that registering again keeps the
 * stored values for null fields, and that the stored name comes back on read even when the caller
 * never set it.
 */
package com.mirovio.ctmanager.model.dto;

/**
 * Base information of a CT cluster: name, host, VIP, port and display name.
 */
public class CTBaseInfo {

    private String clusterName;
    private String host;
    private String clusterVip;
    /**
     * Port is kept as text, e.g. "8443", which becomes the port of the Service, the Endpoints and
     * the backend server line.
     */
    private String clusterPort;
    private String displayName;

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getClusterVip() {
        return clusterVip;
    }

    public void setClusterVip(String clusterVip) {
        this.clusterVip = clusterVip;
    }

    public String getClusterPort() {
        return clusterPort;
    }

    public void setClusterPort(String clusterPort) {
        this.clusterPort = clusterPort;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
