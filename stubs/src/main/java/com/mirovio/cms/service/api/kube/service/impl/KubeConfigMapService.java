// Stand-in for the maker's Kubernetes helper library (com.mirovio.cms.service.api.kube): called members only,
// written on io.kubernetes:client-java.
package com.mirovio.cms.service.api.kube.service.impl;

import com.mirovio.cms.service.api.kube.exception.KubeOperationException;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.util.Yaml;

import java.util.List;

public class KubeConfigMapService {
    private final ApiClient apiClient;
    private final CoreV1Api api;

    public KubeConfigMapService(ApiClient apiClient) {
        this.apiClient = apiClient;
        this.api = new CoreV1Api(apiClient);
    }

    public V1ConfigMap read(String name, String namespace) throws KubeOperationException {
        return KubeCalls.read(() -> api.readNamespacedConfigMap(name, namespace, null, null, null));
    }

    public V1ConfigMap replace(V1ConfigMap configMap) throws KubeOperationException {
        return KubeCalls.run(() -> api.replaceNamespacedConfigMap(configMap.getMetadata().getName(),
                configMap.getMetadata().getNamespace(), configMap, null, null, null));
    }

    public void delete(String name, String namespace) throws KubeOperationException {
        KubeCalls.execute(() -> api.deleteNamespacedConfigMapCall(name, namespace, null, null, null, null, null, null, null));
    }

    /**
     * Creates the ConfigMap the YAML describes, or replaces the one of that name.
     */
    public V1ConfigMap createOrReplace(String yaml) throws KubeOperationException {
        V1ConfigMap configMap = Yaml.loadAs(yaml, V1ConfigMap.class);
        String namespace = configMap.getMetadata().getNamespace();
        if (read(configMap.getMetadata().getName(), namespace) == null) {
            return KubeCalls.run(() -> api.createNamespacedConfigMap(namespace, configMap, null, null, null));
        }
        return replace(configMap);
    }

    public V1ConfigMap patch(String name, String namespace, List<String> jsonPatchOps) throws KubeOperationException {
        return KubeCalls.patch(V1ConfigMap.class, apiClient, jsonPatchOps,
                body -> api.patchNamespacedConfigMapCall(name, namespace, body, null, null, null, null, null));
    }
}
