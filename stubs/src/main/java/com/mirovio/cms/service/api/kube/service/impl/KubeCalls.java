// Stand-in for the maker's Kubernetes helper library (com.mirovio.cms.service.api.kube): called members only,
// written on io.kubernetes:client-java.
package com.mirovio.cms.service.api.kube.service.impl;

import com.mirovio.cms.service.api.kube.exception.KubeOperationException;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.util.PatchUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The calls the Kube*Service classes share: reads that give null for 404, calls whose errors become
 * KubeOperationException, deletes whose answer is not parsed, and JSON Patch.
 */
final class KubeCalls {
    interface ApiCall<R> {
        R call() throws ApiException;
    }

    private KubeCalls() {
    }

    static <R> R read(ApiCall<R> call) throws KubeOperationException {
        try {
            return call.call();
        } catch (ApiException e) {
            if (e.getCode() == 404) {
                return null;
            }
            throw failed(e);
        }
    }

    static <R> R run(ApiCall<R> call) throws KubeOperationException {
        try {
            return call.call();
        } catch (ApiException e) {
            throw failed(e);
        }
    }

    /**
     * Sends the call and checks only its status: a delete may answer with the deleted object
     * where the generated client expects a Status.
     */
    static void execute(ApiCall<Call> call) throws KubeOperationException {
        try (Response response = run(call).execute()) {
            if (!response.isSuccessful()) {
                throw new KubeOperationException("Kubernetes call failed: " + response.code() + " "
                        + response.body().string(), null);
            }
        } catch (IOException e) {
            throw new KubeOperationException("Kubernetes call failed.", e);
        }
    }

    static <R> R patch(Class<R> type, ApiClient apiClient, List<String> jsonPatchOps, PatchCall patchCall)
            throws KubeOperationException {
        V1Patch body = new V1Patch("[" + String.join(",", jsonPatchOps) + "]");
        return run(() -> PatchUtils.patch(type, () -> patchCall.call(body), V1Patch.PATCH_FORMAT_JSON_PATCH, apiClient));
    }

    interface PatchCall {
        Call call(V1Patch body) throws ApiException;
    }

    private static KubeOperationException failed(ApiException e) {
        return new KubeOperationException("Kubernetes call failed: " + e.getCode() + " " + e.getResponseBody(), e);
    }
}
