// Stand-in for the maker's Kubernetes helper library (com.mirovio.cms.service.api.kube): called members only,
// written on io.kubernetes:client-java.
package com.mirovio.cms.service.api.kube.service.impl;

import com.mirovio.cms.service.api.kube.exception.KubeOperationException;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.util.Yaml;

public class KubeServiceService {
    private final CoreV1Api api;

    public KubeServiceService(ApiClient apiClient) {
        this.api = new CoreV1Api(apiClient);
    }

    public V1Service read(String name, String namespace) throws KubeOperationException {
        return KubeCalls.read(() -> api.readNamespacedService(name, namespace, null, null, null));
    }

    public boolean exist(String name, String namespace) throws KubeOperationException {
        return read(name, namespace) != null;
    }

    public void delete(String name, String namespace) throws KubeOperationException {
        KubeCalls.execute(() -> api.deleteNamespacedServiceCall(name, namespace, null, null, null, null, null, null, null));
    }

    /**
     * Creates the object the YAML describes, in the namespace it names.
     */
    public V1Service create(String yaml) throws KubeOperationException {
        V1Service object = Yaml.loadAs(yaml, V1Service.class);
        return KubeCalls.run(() -> api.createNamespacedService(object.getMetadata().getNamespace(), object, null, null, null));
    }
}
