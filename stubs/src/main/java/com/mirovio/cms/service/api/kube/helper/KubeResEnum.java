// Stand-in for the maker's Kubernetes helper library (com.mirovio.cms.service.api.kube): called members only,
// written on io.kubernetes:client-java.
package com.mirovio.cms.service.api.kube.helper;

/**
 * Kubernetes kinds, as the kind field of a manifest names them.
 */
public enum KubeResEnum {
    ENDPOINTS("Endpoints"), SERVICE("Service"), CONFIGMAP("ConfigMap");

    private final String val;

    KubeResEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
