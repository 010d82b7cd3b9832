// Stand-in for the maker's Kubernetes helper library (com.mirovio.cms.service.api.kube): called members only,
// written on io.kubernetes:client-java.
package com.mirovio.cms.service.api.kube.service.impl;

import com.mirovio.cms.service.api.kube.exception.KubeOperationException;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.models.V1Deployment;

public class KubeDeploymentService {
    private final AppsV1Api api;

    public KubeDeploymentService(ApiClient apiClient) {
        this.api = new AppsV1Api(apiClient);
    }

    public V1Deployment read(String name, String namespace) throws KubeOperationException {
        return KubeCalls.read(() -> api.readNamespacedDeployment(name, namespace, null, null, null));
    }
}
