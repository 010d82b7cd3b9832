// Stand-in for the maker's Kubernetes helper library (com.mirovio.cms.service.api.kube): called members only,
// written on io.kubernetes:client-java.
package com.mirovio.cms.service.api.kube.service.impl;

import com.mirovio.cms.service.api.kube.exception.KubeOperationException;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Endpoints;
import io.kubernetes.client.util.Yaml;

public class KubeEndpointsService {
    private final CoreV1Api api;

    public KubeEndpointsService(ApiClient apiClient) {
        this.api = new CoreV1Api(apiClient);
    }

    public V1Endpoints read(String name, String namespace) throws KubeOperationException {
        return KubeCalls.read(() -> api.readNamespacedEndpoints(name, namespace, null, null, null));
    }

    public boolean exist(String name, String namespace) throws KubeOperationException {
        return read(name, namespace) != null;
    }

    public void delete(String name, String namespace) throws KubeOperationException {
        KubeCalls.execute(() -> api.deleteNamespacedEndpointsCall(name, namespace, null, null, null, null, null, null, null));
    }

    /**
     * Creates the object the YAML describes, in the namespace it names.
     */
    public V1Endpoints create(String yaml) throws KubeOperationException {
        V1Endpoints object = Yaml.loadAs(yaml, V1Endpoints.class);
        return KubeCalls.run(() -> api.createNamespacedEndpoints(object.getMetadata().getNamespace(), object, null, null, null));
    }
}
