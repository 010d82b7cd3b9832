/*
 * Reads the CT resource definitions from the cms-ct-resource-info ConfigMap, parses them into
 * CtResourceInfoItem entries and derives per-deployment views from them. Each lookup method
 * rereads the ConfigMap through getCTResourceInfoList, so results follow the ConfigMap's current
 * content and nothing is cached. A missing ConfigMap, a Kubernetes read error or bad JSON each
 * yield an empty list, so the deployment helpers then return empty results instead of failing.
 */
package com.mirovio.ctmanager.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirovio.cms.service.api.kube.exception.KubeOperationException;
import com.mirovio.cms.service.api.kube.service.impl.KubeConfigMapService;
import com.mirovio.cms.service.api.kube.utils.KubeClientUtil;
import com.mirovio.ctmanager.model.po.CtResourceInfo;
import com.mirovio.ctmanager.model.po.CtResourceInfoItem;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.models.V1ConfigMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CTResourceInfoService {

    private static final Logger logger = LoggerFactory.getLogger(CTResourceInfoService.class);

    /**
     * Built once from the local client; the constructor throws IOException if that client cannot
     * be created.
     */
    private final KubeConfigMapService configMapService;

    public CTResourceInfoService() throws IOException {
        ApiClient apiClient = KubeClientUtil.getLocalClient();
        configMapService = new KubeConfigMapService(apiClient);
    }

    public List<CtResourceInfoItem> getCTResourceInfoList() {
        try {
            V1ConfigMap configMap = configMapService.read(
                    "cms-ct-resource-info", KubeClientUtil.getNamespace());
            // With no ConfigMap or no data map, control falls through to the empty list; a data
            // map that lacks the key passes null on, which the parser also turns into an empty
            // list.
            if (configMap != null && configMap.getData() != null) {
                String content = configMap.getData().get(
                        "cms-ct-resource-info.json");
                return getCTResourceInfoList(content);
            }
        } catch (KubeOperationException e) {
            logger.error("Get CT resource info from ConfigMap failed.", e);
        }

        return new ArrayList<>();
    }

    /**
     * On empty input, parse failure or JSON without items the new empty list is returned; on success
     * the parsed item list is returned as is.
     */
    public List<CtResourceInfoItem> getCTResourceInfoList(String resourceInfoStr) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        List<CtResourceInfoItem> resourceInfoList = new ArrayList<>();
        try {
            if (StringUtils.isNotEmpty(resourceInfoStr)) {
                CtResourceInfo resourceInfo = mapper.readValue(resourceInfoStr, CtResourceInfo.class);
                if (resourceInfo.getItemList() != null) {
                    resourceInfoList = resourceInfo.getItemList();
                }
            }
        } catch (Exception e) {
            logger.error("Transfer CT resource info failed.", e);
        }

        return resourceInfoList;
    }

    /**
     * Joins the parts with underscores and a fixed suffix; for example, prefix res and cluster ct1
     * give res_ct1_server.
     */
    public String getResourceNamePattern(String namePrefix, String clusterName) {
        return namePrefix + "_" + clusterName + "_server";
    }

    public List<CtResourceInfoItem> getCTResourceInfoListByDeployment(String deploymentName) {
        List<CtResourceInfoItem> resInfoList = this.getCTResourceInfoList();
        // deploymentName is the receiver of equals, so items with a null deployment are simply
        // skipped and never match.
        return resInfoList.stream().filter(r -> deploymentName.equals(r.getDeployment())).collect(Collectors.toList());
    }

    public Set<String> getDistinctDeployments() {
        List<CtResourceInfoItem> resourceItems = this.getCTResourceInfoList();
        Set<String> deploymentSet = new HashSet<>();
        // Duplicates collapse, so three items that name two deployments give a set of two; an item
        // with no deployment contributes a single null entry.
        for (CtResourceInfoItem item : resourceItems) {
            deploymentSet.add(item.getDeployment());
        }
        return deploymentSet;
    }
}
