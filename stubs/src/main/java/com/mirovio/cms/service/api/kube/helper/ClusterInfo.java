// Stand-in for the maker's Kubernetes helper library (com.mirovio.cms.service.api.kube): called members only,
// written on io.kubernetes:client-java.
package com.mirovio.cms.service.api.kube.helper;

/**
 * A CT cluster; kubeConfigPath is null for a cluster reached with the local client.
 */
public class ClusterInfo {
    private final String name;
    private final String type;
    private final String kubeConfigPath;

    public ClusterInfo(String name, String type, String kubeConfigPath) {
        this.name = name;
        this.type = type;
        this.kubeConfigPath = kubeConfigPath;
    }

    public String getName() {
        return name;
    }

    public String getKubeConfigPath() {
        return kubeConfigPath;
    }
}
