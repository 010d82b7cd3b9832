/*
 * Reads the list of CT clusters from the cms-ct-info ConfigMap in the local client's namespace and
 * turns each JSON item into a ClusterInfo holding its name, type and kubeconfig path. The
 * Kubernetes client is built once in the constructor, so an IOException there prevents the bean
 * from being created. Kubernetes read errors and parse failures are logged and produce an empty
 * list, so both list methods return a list, never null.
 */
package com.mirovio.ctmanager.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirovio.cms.service.api.kube.exception.KubeOperationException;
import com.mirovio.cms.service.api.kube.helper.ClusterInfo;
import com.mirovio.cms.service.api.kube.helper.ClusterType;
import com.mirovio.cms.service.api.kube.service.impl.KubeConfigMapService;
import com.mirovio.cms.service.api.kube.utils.KubeClientUtil;
import com.mirovio.ctmanager.model.po.CtInfo;
import com.mirovio.ctmanager.model.po.CtInfoItem;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.models.V1ConfigMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CTInfoService {
    private static final Logger logger = LoggerFactory.getLogger(CTInfoService.class);

    private KubeConfigMapService configMapService;

    public CTInfoService() throws IOException {
        ApiClient apiClient = KubeClientUtil.getLocalClient();
        configMapService = new KubeConfigMapService(apiClient);
    }

    public List<ClusterInfo> getCTInfoList() {
        try {
            V1ConfigMap configMap = configMapService.read(
                    "cms-ct-info", KubeClientUtil.getNamespace());
            // A missing ConfigMap, or one without a data map, falls through to the empty list
            // below; a data map without the key passes null on, which the parser also turns into
            // an empty list.
            if (configMap != null && configMap.getData() != null) {
                String content = configMap.getData().get(
                        "cms-ct-info.json");
                return getCTInfoList(content);
            }
        } catch (KubeOperationException e) {
            logger.error("Get CT info from ConfigMap failed.", e);
        }

        return new ArrayList<>();
    }

    public List<ClusterInfo> getCTInfoList(String ctInfoStr) {
        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON keys are ignored, so extra fields in the ConfigMap do not break parsing.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        List<ClusterInfo> clusterInfoList = new ArrayList<>();
        try {
            if (StringUtils.isNotEmpty(ctInfoStr)) {
                CtInfo ctInfo = mapper.readValue(ctInfoStr, CtInfo.class);
                List<CtInfoItem> ctInfoItemList = ctInfo.getCtInfoItemList();
                // A null item list throws inside the try and ends as an empty list; a failure
                // partway through the loop returns the clusters that were already added.
                for (CtInfoItem ct : ctInfoItemList) {
                    clusterInfoList.add(new ClusterInfo(ct.getName(), ct.getType(), getKubeConfigPath(ct)));
                }
            }
        } catch (Exception e) {
            logger.error("Transfer CT info failed.", e);
        }

        return clusterInfoList;
    }

    /**
     * Only external clusters get a kubeconfig path, and other types get null; for example, an
     * external cluster named ct1 maps to /opt/ssl/cms-ct-ssl/ct1.cms_common_kubeconfig where the
     * file separator is "/".
     */
    private String getKubeConfigPath(CtInfoItem ct) {
        if (ClusterType.EXTERNAL.getVal().equals(ct.getType())) {
            return "/opt/ssl/cms-ct-ssl" + File.separator + ct.getName() + ".cms_common_kubeconfig";
        }

        return null;
    }
}
