/*
 * Groups the four parts a CT cluster is registered with: base info, certificates, kubeconfig and
 * redis connection. Any part may be null. An update that carries only certificates replaces just
 * those, and null fields inside a part fall back to the stored values.
 */
package com.mirovio.ctmanager.model.dto;

/**
 * Everything a CT cluster registers with.
 */
public class RegCtInfo {

    private CTBaseInfo ctBaseInfo;
    private CTCertInfo ctCertInfo;
    private CTKubeInfo ctKubeInfo;
    private CTRedisInfo ctRedisInfo;

    public CTBaseInfo getCtBaseInfo() {
        return ctBaseInfo;
    }

    public void setCtBaseInfo(CTBaseInfo ctBaseInfo) {
        this.ctBaseInfo = ctBaseInfo;
    }

    public CTCertInfo getCtCertInfo() {
        return ctCertInfo;
    }

    public void setCtCertInfo(CTCertInfo ctCertInfo) {
        this.ctCertInfo = ctCertInfo;
    }

    public CTKubeInfo getCtKubeInfo() {
        return ctKubeInfo;
    }

    public void setCtKubeInfo(CTKubeInfo ctKubeInfo) {
        this.ctKubeInfo = ctKubeInfo;
    }

    public CTRedisInfo getCtRedisInfo() {
        return ctRedisInfo;
    }

    public void setCtRedisInfo(CTRedisInfo ctRedisInfo) {
        this.ctRedisInfo = ctRedisInfo;
    }
}
