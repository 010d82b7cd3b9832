// Stand-in for the maker's Kubernetes helper library (com.mirovio.cms.service.api.kube): called members only,
// written on io.kubernetes:client-java.
package com.mirovio.cms.service.api.kube.utils;

import com.mirovio.cms.service.api.kube.helper.ClusterInfo;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.ClientBuilder;
import io.kubernetes.client.util.KubeConfig;

import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class KubeClientUtil {
    private static final Path NAMESPACE_FILE = Paths.get("/var/run/secrets/kubernetes.io/serviceaccount/namespace");

    private KubeClientUtil() {
    }

    /**
     * The standard client config: KUBECONFIG, then ~/.kube/config, then the in-cluster service account.
     */
    public static ApiClient getLocalClient() throws IOException {
        return ClientBuilder.standard().build();
    }

    /**
     * A client from the cluster's kubeconfig file when it has one, else the local client.
     */
    public static ApiClient getClient(ClusterInfo cluster) throws IOException {
        String path = cluster.getKubeConfigPath();
        if (path == null) {
            return getLocalClient();
        }
        try (FileReader reader = new FileReader(path)) {
            return ClientBuilder.kubeconfig(KubeConfig.loadKubeConfig(reader)).build();
        }
    }

    public static String getNamespace() {
        try {
            return new String(Files.readAllBytes(NAMESPACE_FILE), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "default";
        }
    }
}
