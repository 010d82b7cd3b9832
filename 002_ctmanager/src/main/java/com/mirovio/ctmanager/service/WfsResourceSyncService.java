/*
 * Reconciles workflow resources with Kubernetes deployments. For each cluster and each deployment
 * in the resource info store, the deployment's replica count decides how many resources named
 * prefix plus 1 to N should exist. Indexes above the current count are created, and indexes above
 * the replica count are deleted from the top down. The update variant also compares each surviving
 * resource with the stored settings and PUTs it back when they differ. All entry points are
 * synchronized on this bean, and each checks the health service first, setting the global sync
 * flag instead of running when the workflow service is down.
 */
package com.mirovio.ctmanager.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mirovio.cms.service.api.kube.exception.KubeOperationException;
import com.mirovio.cms.service.api.kube.helper.ClusterInfo;
import com.mirovio.cms.service.api.kube.service.impl.KubeDeploymentService;
import com.mirovio.cms.service.api.kube.utils.KubeClientUtil;
import com.mirovio.ctmanager.constant.AppConstants;
import com.mirovio.ctmanager.model.po.CtResourceInfoItem;
import com.mirovio.ctmanager.model.po.ResourceListRespItem;
import com.mirovio.ctmanager.model.po.ResourceResp;
import com.mirovio.ctmanager.model.po.ResourceRespGroupItem;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.models.V1Deployment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class is to sync resources in DB to WFS
 * Including:
 * 1. Create some resources
 * 2. Delete some resources
 * 3. Update some resources
 * 
 */
@Service
public class WfsResourceSyncService {

    private static final Logger logger = LoggerFactory.getLogger(WfsResourceSyncService.class);

    @Autowired
    private WfsResourceService resourceService;
    @Autowired
    private CTResourceInfoService ctResourceInfoService;
    @Autowired
    private CTInfoService ctInfoService;
    @Autowired
    private WfsHealthService wfsHealthService;

    /**
     * Full sync that, besides creating and deleting, rewrites existing resources whose stored
     * settings changed.
     */
    public synchronized void syncFullResourcesWithUpdate() {
       this.syncFullResources(true);
    }

    /**
     * Full sync that only creates missing resources and deletes extra ones.
     */
    public synchronized void syncFullResources() {
        this.syncFullResources(false);
    }

    /**
     * The public callers already hold this bean's lock; synchronized is reentrant, so calling this
     * nested method does not block.
     */
    private synchronized void syncFullResources(boolean needDoUpdate) {
        // set needToTriggerSyncFlag=true to make a full sync when workflow is online
        if (wfsHealthService.isDown()) {
            logger.error("Workflow service is down, skip this full sync.");
            AppConstants.NEED_TO_TRIGGER_SYNC_FLAG = true;
            return;
        }

        // A cluster whose client cannot be built is skipped, and the remaining clusters are still
        // synced.
        List<ClusterInfo> ctInfoList = ctInfoService.getCTInfoList();
        for (ClusterInfo cluster : ctInfoList) {
            String clusterName = cluster.getName();

            ApiClient apiClient;
            try {
                apiClient = KubeClientUtil.getClient(cluster);
            } catch (IOException e) {
                logger.error(String.format("Sync cluster %s failed for instance ApiClient", clusterName), e);
                continue;
            }
            // A read timeout of 0 disables the OkHttp read timeout for this cluster's client.
            apiClient.setHttpClient(apiClient.getHttpClient().newBuilder().readTimeout(0, TimeUnit.SECONDS).build());
            KubeDeploymentService depService = new KubeDeploymentService(apiClient);
            // The distinct deployment names are reloaded for each cluster, so every cluster is
            // checked against the same deployment list.
            Set <String> deploymentSet = ctResourceInfoService.getDistinctDeployments();
            for (String deploymentName : deploymentSet) {
                try {
                    // A KubeOperationException from one deployment is logged, and the loop moves
                    // on to the next deployment.
                    syncSpecificDeployment(needDoUpdate, depService, clusterName, deploymentName);
                } catch (KubeOperationException e) {
                    logger.error(String.format("Sync cluster %s deployment %s failed.",
                            clusterName, deploymentName), e);
                }
            }
        }
    }

    /**
     * Syncs one deployment without the update step. Unlike the full sync, its client keeps its
     * default read timeout.
     */
    public synchronized void syncSpecificResource(ClusterInfo ct, String deploymentName) {
        // set needToTriggerSyncFlag=true to make a specific sync when workflow is online
        if (wfsHealthService.isDown()) {
            logger.error("Workflow service is down, skip this specific sync, deployment={}.", deploymentName);
            AppConstants.NEED_TO_TRIGGER_SYNC_FLAG = true;
            return;
        }

        String clusterName = ct.getName();
        logger.info("Start to sync specific resource. cluster {} deployment {}",
                clusterName, deploymentName);
        KubeDeploymentService service;
        try {
            // The broad catch covers both client creation and the deployment read, so either
            // failure only ends this one sync.
            service = new KubeDeploymentService(KubeClientUtil.getClient(ct));
            syncSpecificDeployment(false, service, clusterName, deploymentName);
        } catch (Exception e) {
            logger.error(String.format("Sync cluster %s deployment %s failed.",
                    clusterName, deploymentName), e);
        }
    }

    private synchronized void syncSpecificDeployment(boolean needDoUpdate,
            KubeDeploymentService service, String clusterName, String deploymentName) throws KubeOperationException {

        // If read returns null or the spec is null, replica stays 0, and every resource under each
        // prefix is then deleted.
        V1Deployment deployment = service.read(deploymentName, KubeClientUtil.getNamespace());
        Integer replica = 0;
        if (deployment != null && deployment.getSpec() != null) {
            // A spec without a replica count runs Kubernetes' default of one replica.
            replica = deployment.getSpec().getReplicas() == null ? 1 : deployment.getSpec().getReplicas();
        }

        // Each resource info entry of the deployment gives its own name prefix, made specific to
        // the cluster by getResourceNamePattern.
        List<CtResourceInfoItem> resInfoList = ctResourceInfoService.getCTResourceInfoListByDeployment(deploymentName);
        for (CtResourceInfoItem resourceInfo : resInfoList) {
            String resPrefix = ctResourceInfoService.getResourceNamePattern(
                    resourceInfo.getNamePrefix(),
                    clusterName);

            Integer resourceCount;
            try {
                // A failed count skips only this entry; other entries of the same deployment still
                // sync.
                resourceCount = resourceService.countResourceByPattern(resPrefix);
            } catch (Exception e) {
                logger.error("Get resource count failed.", e);
                continue;
            }

            // The update step runs first, using the count taken before any create or delete. It
            // touches only indexes 1 to min(replica, count).
            if (needDoUpdate) {
                updateExistResource(resPrefix, replica, resourceCount, resourceInfo);
            }
             
             // Example: with replica 3 and count 1, indexes 2 and 3 are created. With replica 1
             // and count 3, indexes 3 and then 2 are deleted. Equal values change nothing.
             if (replica > resourceCount) { // 3 > 1
                logger.info("To create some resources. replica={}, resourceCount={}, clusterName={}, resPrefix={}",
                        replica, resourceCount, clusterName, resPrefix);
                createSomeResources(replica, resourceCount, clusterName, resPrefix, resourceInfo);
            } else if (replica < resourceCount) { // 1 < 3
                logger.info("To delete extra resources. replica={}, resourceCount={}, resPrefix={}",
                        replica, resourceCount, resPrefix);
                deleteSomeResources(replica, resourceCount, resPrefix);
            }
        }
    }

     /**
     *  get the max number of resource which need to be checked if its exist or not.
     * @param replica
     * @param resourceCount
     * @return
     */
    private int getExistResourceMaxNum(int replica, int resourceCount) {
        // For example, (3,1) gives 1, (1,3) gives 1 and (2,2) gives 2.
        int currentExistResourceNum;
        // Compare 'resourceCount' and 'replica', 'currentExistResourceNum' is the min value of them
        if (replica > resourceCount) {
            currentExistResourceNum = resourceCount;
        } else if (replica < resourceCount) {
            currentExistResourceNum = replica;
        } else {
            currentExistResourceNum = resourceCount;
        }
        return currentExistResourceNum;
    }

    /**
     * check the exist resource items one by one, if the items changed, will update them accordingly
     * @param resPrefix
     * @param replica
     * @param resourceCount
     * @param resourceInfo
     */
    private void updateExistResource(String resPrefix, int replica, int resourceCount,
            CtResourceInfoItem resourceInfo) {
        logger.info("Start to update exist resources. resPrefix={}, replica={}, resourceCount={}", resPrefix, replica,
                resourceCount);

        // Indexes above this bound are either about to be deleted or do not exist yet, so they are
        // not compared.
        int currentExistResourceNum = getExistResourceMaxNum(replica, resourceCount);

        for (int i = 1; i <= currentExistResourceNum; i++) {
            // The name is the prefix plus the unpadded decimal index; for example, prefix "res-"
            // with index 2 gives "res-2".
            String resourceName = resPrefix + i;
            logger.info("To update resource {}.", resourceName);
            
            ResourceListRespItem res;
            try {
                // Each lookup reloads the full listing, so checking N indexes costs N listings
                // plus N detail fetches.
                res = resourceService.getResourceByName(resourceName);
            } catch (Exception e) {
                logger.error("Get resource by name failed.", e);
                continue;
            }

            ResourceResp resourceResp = null;
            // A missing name means that index does not exist; it is skipped here and not created.
            if (res != null) {
                int resourceId = res.getId();
                try {
                    resourceResp = resourceService.getResourceById(resourceId);
                } catch (Exception e) {
                    logger.error(String.format("Get resource by Id %d failed.", resourceId), e);
                    continue;
                }
            }

            if (resourceResp != null) {
                // load resource previous detail info
                final String preConnectionString = resourceResp.getConnectionString();
                final Integer preHeartbeatFrequency = resourceResp.getHeartbeatFrequency();
                final Integer preMaxConcurrentUsage = resourceResp.getMaxConcurrentUsage();
                final Boolean preIgnoreTimeout = resourceResp.getIgnoreTimeout();
                // Group names go into a set so that order and duplicates do not affect the
                // comparison.
                Set <String> preResourceGroupsSet = new HashSet<>();

                List<ResourceRespGroupItem> preResourceGroups = resourceResp.getResourceGroups();
                if (preResourceGroups != null) { 
                    for (ResourceRespGroupItem item:preResourceGroups) {
                        preResourceGroupsSet.add(item.getName());
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "Resource previous info, ConnectionString={}, HeartbeatFrequency={},"
                                    + "MaxConcurrentUsage={},IgnoreTimeout={},GroupSet={}",
                            preConnectionString, preHeartbeatFrequency, preMaxConcurrentUsage,
                            preIgnoreTimeout, preResourceGroupsSet);
                }

                // get resource current detail info
                String newConnectionString = replaceParameter(preConnectionString, 
                        "deployment", resourceInfo.getDeployment());
                // Only the deployment parameter of the stored connection string is refreshed; its
                // base URL, ct-location, server and name-prefix are kept. The scalar settings come
                // wholly from the stored item.
                final Integer newHeartbeatFrequency = resourceInfo.getHeartbeatFrequency();
                final Integer newMaxConcurrentUsage = resourceInfo.getMaxConcurrentUsage();
                final Boolean newIgnoreTimeout = resourceInfo.getIgnoreTimeout();
                Set <String> newResourceGroupsSet = new HashSet<>();
                // The list builds name-only group items for the PUT body, while the set is used
                // only for the comparison.
                List <ResourceRespGroupItem> newGroupList = new ArrayList<>();
                if (resourceInfo.getGroup() != null) {
                    for (String groupName : resourceInfo.getGroup()) {
                        ResourceRespGroupItem group = new ResourceRespGroupItem();
                        group.setName(groupName);
                        newGroupList.add(group);
                        newResourceGroupsSet.add(groupName);
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "Resource current info, ConnectionString={}, HeartbeatFrequency={},"
                                    + "MaxConcurrentUsage={},IgnoreTimeout={},GroupSet={}",
                            newConnectionString, newHeartbeatFrequency, newMaxConcurrentUsage,
                            newIgnoreTimeout, newResourceGroupsSet);
                }

                // Compare resource previous detail info and current detail info
                if (newConnectionString.equals(preConnectionString)
                        && newHeartbeatFrequency.equals(preHeartbeatFrequency)
                        && newMaxConcurrentUsage.equals(preMaxConcurrentUsage)
                        && newIgnoreTimeout.equals(preIgnoreTimeout)
                        && setIsEquals(newResourceGroupsSet, preResourceGroupsSet)) {
                    // Reached only when all five values match. Because equals is called on the new
                    // values, the stored item's heartbeat frequency, max usage and ignore-timeout
                    // must be non-null.
                    logger.info("Resource {} unchanged, skip to update it.", resourceName);
                } else {
                    // need to update this resource to workflow cause of resource details changed 
                    resourceResp.setResourceGroups(newGroupList);
                    resourceResp.setConnectionString(newConnectionString);
                    // The heartbeat connection string is kept equal to the connection string, as
                    // createSomeResources also sends them.
                    resourceResp.setHeartbeatConnectionString(newConnectionString);
                    resourceResp.setHeartbeatFrequency(newHeartbeatFrequency);
                    resourceResp.setMaxConcurrentUsage(newMaxConcurrentUsage);
                    resourceResp.setIgnoreTimeout(newIgnoreTimeout);
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        // The other fields read from the GET, such as id, go back unchanged in the
                        // PUT body.
                        String requestJson = mapper.writeValueAsString(resourceResp);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Update resources request json: {}", requestJson);
                        }
                        // This call can block for about 300 seconds per resource in the offline
                        // wait while the bean's lock is held.
                        resourceService.updateResource(resourceName, resourceResp.getId(), requestJson);
                    } catch (JsonProcessingException e) {
                        logger.error("Java Object to Json failed while update exist resources.", e);
                    }
                }
            }
        }
    }

    /**
     * compare two sets to check if they are same or not, ignore orders
     * @param set1
     * @param set2
     * @return
     */
    private static boolean setIsEquals(Set<?> set1, Set<?> set2) {
        // The size check plus containsAll gives set equality. For example, {a,b} against {b,a} is
        // true, and {a} against {a,b} fails on size.
        if (set1.size() != set2.size()) {
            return false;
        }
        return set1.containsAll(set2);
    }

    private static String replaceParameter(String url, String paramName, String paramValue) {
        // Replaces every paramName= up to the next & or the end. For example,
        // "…&deployment=old&server=server2" with "new" becomes "…&deployment=new&server=server2".
        return url.replaceAll("(" + paramName + "=[^&]*)", paramName + "=" + paramValue);
    }

    private void createSomeResources(Integer replica, Integer resourceCount, String clusterName, String namePrefix, CtResourceInfoItem item) {
        logger.info("To create resource");

        // Creates indexes count+1 to replica, so count 1 and replica 3 give names 2 and 3. The
        // existing resources are taken to occupy indexes 1 to count.
        for (int i = resourceCount + 1; i <= replica; i++) {
            String resourceName = namePrefix + i;
            String connectionString;
            try {
                // An unsupported type fails on every index, so nothing is created for this entry.
                connectionString = getResourceURL(clusterName, item, i);
            } catch (Exception e) {
                logger.error("Get resource URL failed.", e);
                continue;
            }
            String heartbeatConnectionString = connectionString;
            JsonObject requestJson = new JsonObject();
            requestJson.addProperty("resourceTypeName", item.getResourceType());
            // New resources are created with an Online admin state.
            requestJson.addProperty("adminState", "Online");
            requestJson.addProperty("name", resourceName);
            requestJson.addProperty("connectionString", connectionString);
            requestJson.addProperty("heartbeatConnectionString", heartbeatConnectionString);
            requestJson.addProperty("heartbeatFrequency", item.getHeartbeatFrequency());
            requestJson.addProperty("maxConcurrentUsage", item.getMaxConcurrentUsage());
            requestJson.addProperty("ignoreTimeout", item.getIgnoreTimeout());

            JsonArray groupArray = new JsonArray();
            List<String> groupList = item.getGroup();
            if (groupList != null) {
                for (String group : groupList) {
                    JsonObject groupObj = new JsonObject();
                    groupObj.addProperty("name", group);
                    groupArray.add(groupObj);
                }
            }
            requestJson.add("resourceGroups", groupArray);

            if (logger.isDebugEnabled()) {
                logger.debug("Create resources request json: {}", requestJson);
            }
            logger.info("To create resource {}", resourceName);
            // Failures are logged inside createResource, and the loop continues with the next
            // index.
            resourceService.createResource(resourceName, requestJson.toString());
        }
    }

    // build the connection string from the base URL of the resource type
    private String getResourceURL(String clusterName, CtResourceInfoItem item, int number)
            throws Exception {
        String resourceTypeName = item.getResourceType();
        // The base URL is looked up in a static map keyed by the resource type name; a missing or
        // empty entry throws.
        String baseUrl = AppConstants.WFS_RESOURCE_BASEURL_MAP.get(resourceTypeName);
        if (StringUtils.isEmpty(baseUrl)) {
            throw new Exception(String.format("Non-supported resourceType %s", resourceTypeName));
        }
        StringBuilder url = new StringBuilder(baseUrl);
        url.append("?ct-location=");
        url.append(clusterName);
        url.append("&deployment=");
        url.append(item.getDeployment());
        url.append("&server=server");
        // The server value is "server" followed by the index, so index 2 gives "server=server2",
        // tying each resource to its replica number.
        url.append(number);
        url.append("&name-prefix=");
        url.append(item.getNamePrefix());
        return url.toString();
    }

    private void deleteSomeResources(Integer replica, Integer resourceCount, String namePrefix) {
        logger.info("To delete extra resources.");

        // Deletes from the highest index down to replica+1; for example, count 3 and replica 1
        // delete indexes 3 and 2.
        for (int i = resourceCount; i > replica; i--) {
            String resourceName = namePrefix + i;
            logger.info("To delete resource {}.", resourceName);

            ResourceListRespItem res;
            try {
                res = resourceService.getResourceByName(resourceName);
            } catch (Exception e) {
                logger.error(String.format("Get resource by name %s failed.", resourceName), e);
                continue;
            }

            // A name that is not found is skipped. Each delete can block in the offline wait for
            // up to about 300 seconds.
            if (res != null) {
                resourceService.deleteResource(resourceName, res.getId());
            }
        }
    }

}
