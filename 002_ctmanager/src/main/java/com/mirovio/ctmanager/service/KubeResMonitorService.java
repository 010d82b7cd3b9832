/*
 * Sets up Kubernetes informers that turn cluster changes into workflow resource syncs. ConfigMap
 * informers on the local cluster watch cms-ct-info and cms-ct-resource-info. A change to the
 * watched JSON runs a full sync and then another pass of startMonitorDeployments, so clusters or
 * deployments that were newly listed get watched. Deployment informers, one for each cluster and
 * deployment name, sync just that deployment on add, replica change or delete.
 * deploymentInformerRegister is shared across these passes and keeps any pair from being watched
 * twice; the public start methods synchronize on this service instance.
 */
package com.mirovio.ctmanager.service;

import com.mirovio.cms.service.api.kube.helper.ClusterInfo;
import com.mirovio.cms.service.api.kube.utils.KubeClientUtil;

import io.kubernetes.client.informer.ResourceEventHandler;
import io.kubernetes.client.informer.SharedIndexInformer;
import io.kubernetes.client.informer.SharedInformerFactory;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1ConfigMapList;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1DeploymentList;
import io.kubernetes.client.util.CallGeneratorParams;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KubeResMonitorService {
    private static final Logger logger = LoggerFactory.getLogger(KubeResMonitorService.class);

    //Record, already register informers
    private final Set<String> deploymentInformerRegister = new HashSet<>();

    @Autowired
    private WfsResourceSyncService wfsResourceSyncService;

    @Autowired
    private CTInfoService ctInfoService;

    @Autowired
    private CTResourceInfoService ctResourceInfoService;

    /**
     * Deployment watches are set up before the ConfigMap watches, and an IOException from either
     * step propagates to the caller.
     */
    public synchronized void startKubeResourceMonitor() throws IOException {
        startMonitorDeployments();
        startMonitorConfigMaps();
    }

    public synchronized void startMonitorConfigMaps() throws IOException {
        logger.info("Start to monitor ConfigMap");
        ApiClient apiClient = KubeClientUtil.getLocalClient();
        // In OkHttp a read timeout of 0 means no timeout, so long-lived watch responses are not
        // cut off by the client's default read timeout.
        apiClient.setHttpClient(apiClient.getHttpClient().newBuilder()
                .readTimeout(0, TimeUnit.SECONDS).build());
        CoreV1Api api = new CoreV1Api(apiClient);
        SharedInformerFactory factory = new SharedInformerFactory(apiClient);

        // The flag picks the sync method: cms-ct-info changes run syncFullResources, and
        // cms-ct-resource-info changes run syncFullResourcesWithUpdate.
        listenConfigMapEvents(
                false,
                "cms-ct-info",
                "cms-ct-info.json",
                api, factory);

        listenConfigMapEvents(
                true,
                "cms-ct-resource-info",
                "cms-ct-resource-info.json",
                api, factory);
    }

    public synchronized void startMonitorDeployments() throws IOException {
        logger.info("Start to monitor Deployment");
        // The cluster list and the deployment names are reread from their ConfigMaps on every
        // call, so a call made after a ConfigMap change picks up new entries.
        List<ClusterInfo> ctClusters = ctInfoService.getCTInfoList();
        Set<String> deploymentSet = ctResourceInfoService.getDistinctDeployments();

        // Every cluster is paired with every deployment name; for example, 2 clusters and 3
        // deployments give 6 listenDeploymentEvents calls, and any pair already registered returns
        // at once.
        for (ClusterInfo ct : ctClusters) {
            // Each cluster gets its own client built from its ClusterInfo, with the same zero read
            // timeout as the ConfigMap client.
            ApiClient apiClient = KubeClientUtil.getClient(ct);
            apiClient.setHttpClient(apiClient.getHttpClient().newBuilder()
                    .readTimeout(0, TimeUnit.SECONDS).build());
            AppsV1Api api = new AppsV1Api(apiClient);
            SharedInformerFactory factory = new SharedInformerFactory(apiClient);

            for (String deploymentName : deploymentSet) {
                listenDeploymentEvents(ct, deploymentName, api, factory);
            }
        }
    }

    /**
     * Registers and runs an informer on one named ConfigMap in the local namespace; needDoUpdate
     * chooses which full sync the add and change events run, and itemKey is the data key compared
     * on updates.
     */
    private void listenConfigMapEvents(boolean needDoUpdate,
                                       String configMapName, String itemKey,
                                       final CoreV1Api api, final SharedInformerFactory factory) {
        logger.info("Monitor ConfigMap {}", configMapName);
        // The field selector metadata.name=<configMapName> narrows both the list and the watch to
        // this single ConfigMap; params.watch lets the informer use the same call for listing and
        // for watching.
        SharedIndexInformer<V1ConfigMap> informer =
                factory.sharedIndexInformerFor(
                        (CallGeneratorParams params) ->
                                api.listNamespacedConfigMapCall(
                                        KubeClientUtil.getNamespace(),
                                        null,
                                        null,
                                        null,
                                        "metadata.name=" + configMapName,
                                        null,
                                        null,
                                        null,
                                        null,
                                        params.watch,
                                        null),
                        V1ConfigMap.class,
                        V1ConfigMapList.class);

        informer.addEventHandler(
                new ResourceEventHandler<V1ConfigMap>() {
                    @Override
                    public void onAdd(V1ConfigMap obj) {
                        logger.info("Received add event for Configmap {}. To do a full sync.", configMapName);
                        if (needDoUpdate) {
                            wfsResourceSyncService.syncFullResourcesWithUpdate();
                        } else {
                            wfsResourceSyncService.syncFullResources();
                        }
                        // After the sync, the deployment monitors are run again so that newly
                        // listed clusters or deployments get informers; pairs already in the
                        // register are skipped.
                        try {
                            startMonitorDeployments();
                        } catch (IOException e) {
                            logger.error("Start monitor deployment failed.", e);
                        }
                    }

                    @Override
                    public void onUpdate(V1ConfigMap oldObj, V1ConfigMap newObj) {
                        // Resyncs only when the JSON value under itemKey changed; a missing data map
                        // or value counts as null.
                        String oldValue = oldObj.getData() == null ? null : oldObj.getData().get(itemKey);
                        String newValue = newObj.getData() == null ? null : newObj.getData().get(itemKey);
                        // For example, an edit that only changes labels leaves both values equal,
                        // so no sync runs.
                        if (!Objects.equals(oldValue, newValue)) {
                            logger.info("Received update event for Configmap {} {}. To do a full sync.", configMapName, itemKey);
                            if (needDoUpdate) {
                                wfsResourceSyncService.syncFullResourcesWithUpdate();
                            } else {
                                wfsResourceSyncService.syncFullResources();
                            }
                            try {
                                startMonitorDeployments();
                            } catch (IOException e) {
                                logger.error("Start monitor deployment failed.", e);
                            }
                        }
                    }

                    @Override
                    public void onDelete(V1ConfigMap obj, boolean deletedFinalStateUnknown) {
                        // A deletion triggers neither a sync nor a change to the deployment
                        // informers.
                        logger.info("configmap {} delete, do nothing", configMapName);
                    }
                });

        informer.run();
    }

    /**
     * Watches one named Deployment in one cluster, using the namespace from
     * KubeClientUtil.getNamespace() for every cluster.
     */
    private void listenDeploymentEvents(ClusterInfo ctInfo, final String deploymentName,
                                        final AppsV1Api api, final SharedInformerFactory factory) {
        final String clusterName = ctInfo.getName();
        logger.info("To monitor cluster {}, deployment {}", clusterName, deploymentName);

        String informerKey = getDeploymentInformerRegisterKey(clusterName, deploymentName);
        // The key clusterName_deploymentName is checked first, so repeated passes from startup and
        // ConfigMap events do not add a second informer for the same pair.
        if (deploymentInformerRegister.contains(informerKey)) {
            logger.info("Skip monitor clusterName[{}] deployment[{}] for it has been monitored.",
                    clusterName, deploymentName);
            return;
        }
        SharedIndexInformer<V1Deployment> informer =
                factory.sharedIndexInformerFor(
                        (CallGeneratorParams params) ->
                                api.listNamespacedDeploymentCall(KubeClientUtil.getNamespace(),
                                        null,
                                        null,
                                        null,
                                        "metadata.name=" + deploymentName,
                                        null,
                                        null,
                                        null,
                                        null,
                                        params.watch,
                                        null),
                        V1Deployment.class,
                        V1DeploymentList.class);
        informer.addEventHandler(
                new ResourceEventHandler<V1Deployment>() {
                    @Override
                    public void onAdd(V1Deployment obj) {
                        logger.info("Received add event for cluster {} deployment: {}. To do a specific sync.",
                                clusterName, deploymentName);
                        // Add, replica change and delete events each sync only this deployment's
                        // resources on this cluster.
                        wfsResourceSyncService.syncSpecificResource(ctInfo, deploymentName);
                    }

                    @Override
                    public void onUpdate(V1Deployment oldObj, V1Deployment newObj) {
                        // Only a change in replica count triggers a sync, and other spec or status
                        // edits are ignored; Objects.equals treats two null replica values as
                        // equal.
                        if (!Objects.equals(oldObj.getSpec().getReplicas(), newObj.getSpec().getReplicas())) {
                            logger.info("Received replica change event for cluster {} deployment {}. To do a specific sync.",
                                    clusterName, deploymentName);
                            wfsResourceSyncService.syncSpecificResource(ctInfo, deploymentName);
                        }
                    }

                    @Override
                    public void onDelete(V1Deployment obj, boolean deletedFinalStateUnknown) {
                        logger.info("Received delete event for cluster {} deployment {}. To do a specific sync.",
                                clusterName, deploymentName);
                        wfsResourceSyncService.syncSpecificResource(ctInfo, deploymentName);
                    }
                });

        informer.run();

        // The pair is recorded only after informer.run() returns, so if run throws, nothing is
        // registered and a later pass tries the pair again.
        deploymentInformerRegister.add(informerKey);
        logger.info("ClusterName[{}] deployment[{}] success monitored.", clusterName, deploymentName);
    }

    /**
     * Joins the two names with an underscore; for example, cluster ct1 and deployment dep-a give
     * the key ct1_dep-a.
     */
    private String getDeploymentInformerRegisterKey(String clusterName, String deploymentName) {
        return clusterName + "_" + deploymentName;
    }
}
