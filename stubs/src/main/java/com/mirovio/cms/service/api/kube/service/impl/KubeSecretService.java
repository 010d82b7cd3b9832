// Stand-in for the maker's Kubernetes helper library (com.mirovio.cms.service.api.kube): called members only,
// written on io.kubernetes:client-java.
package com.mirovio.cms.service.api.kube.service.impl;

import com.mirovio.cms.service.api.kube.exception.KubeOperationException;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Secret;

import java.util.List;

public class KubeSecretService {
    private final ApiClient apiClient;
    private final CoreV1Api api;

    public KubeSecretService(ApiClient apiClient) {
        this.apiClient = apiClient;
        this.api = new CoreV1Api(apiClient);
    }

    public V1Secret read(String name, String namespace) throws KubeOperationException {
        return KubeCalls.read(() -> api.readNamespacedSecret(name, namespace, null, null, null));
    }

    public V1Secret patch(String name, String namespace, List<String> jsonPatchOps) throws KubeOperationException {
        return KubeCalls.patch(V1Secret.class, apiClient, jsonPatchOps,
                body -> api.patchNamespacedSecretCall(name, namespace, body, null, null, null, null, null));
    }
}
