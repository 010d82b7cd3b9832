// Stand-in for the maker's Kubernetes helper library (com.mirovio.cms.service.api.kube): called members only,
// written on io.kubernetes:client-java.
package com.mirovio.cms.service.api.kube.helper;

public enum ClusterType {
    LOCAL("local"), EXTERNAL("external");

    private final String val;

    ClusterType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
