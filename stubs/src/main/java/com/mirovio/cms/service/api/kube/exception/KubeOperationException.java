// Stand-in for the maker's Kubernetes helper library (com.mirovio.cms.service.api.kube): called members only,
// written on io.kubernetes:client-java.
package com.mirovio.cms.service.api.kube.exception;

public class KubeOperationException extends Exception {
    public KubeOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
