/*
 * One entry of the cms-ct-info.json list, read and written by Jackson through the no-argument
 * constructor and the accessors. For a registered cluster, host, ip and port come from
 * CTBaseInfo's host, clusterVip and clusterPort, and type is "external". The seeded cluster is
 * "local", and the ACL result treats "LOCAL" the same way.
 */
package com.mirovio.ctmanager.model.po;

/**
 * One CT cluster of the cms-ct-info.json document.
 */
public class CtInfoItem {

    /**
     * There is no setter for name; Jackson's default mutator inference still fills this private
     * field from JSON because a getter exists.
     */
    private String name;
    private String type;
    private String host;
    private String ip;
    private String port;
    private String displayName;

    public CtInfoItem() {
    }

    public CtInfoItem(String name, String type, String host, String ip, String port, String displayName) {
        this.name = name;
        this.type = type;
        this.host = host;
        this.ip = ip;
        this.port = port;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
