/*
 * Runs the whole Spring context against a local deployment API server and a local workflow server.
 * It checks that the workflow resources named with PREFIX and a number follow the replica count of
 * a deployment and the resource info configmap. The tests run by @Order and share state: each
 * starts from the replicas, resource info and workflow contents the previous test left, so none
 * can run alone or in another order. Changes are made through the deployment API over HTTP. Their
 * effects are observed by polling the workflow resources for up to 15 seconds. Both servers are
 * started in @BeforeAll and stopped in @AfterAll.
 */
package com.mirovio.ctmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirovio.ctmanager.constant.AppConstants;
import com.mirovio.ctmanager.handler.ProbeScheduler;
import com.mirovio.ctmanager.model.po.ResourceListRespItem;
import com.mirovio.ctmanager.model.po.ResourceResp;
import com.mirovio.ctmanager.model.po.ResourceRespGroupItem;
import com.mirovio.ctmanager.service.WfsResourceService;
import com.mirovio.ctmanager.service.WfsResourceSyncService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;

import standin.kube.KubeApiServer;
import standin.workflow.WorkflowServer;

/**
 * The CT manager as Spring starts it, against the Kubernetes API stand-in (seeded from stubs/kube:
 * cluster "local", deployment cms-content-access with 2 replicas, name prefix "ca") and the
 * workflow service stand-in. KUBECONFIG and common.http.base.url come from surefire.
 */
@SpringBootTest(properties = "fullSync.scheduled.cron=0 0 0 1 1 ?")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CtManagerTest {
    /**
     * Resource names are this prefix plus the server number, e.g. ca_local_server2 for the second
     * replica. The same prefix, cluster and server parts show up in the connection strings.
     */
    private static final String PREFIX = "ca_local_server";
    private static final String KUBE = "http://127.0.0.1:18080";
    private static final String DEPLOYMENTS = "/apis/apps/v1/namespaces/default/deployments";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Static, so test 5 can stop it and start it again while the application keeps running.
     */
    private static final WorkflowServer WFS = new WorkflowServer(18090);
    private static KubeApiServer kube;

    @Autowired
    private WfsResourceService resourceService;
    @Autowired
    private WfsResourceSyncService syncService;
    @Autowired
    private ProbeScheduler probeScheduler;
    @Autowired
    private ScheduledTaskHolder scheduledTasks;

    @BeforeAll
    static void startStandIns() throws Exception {
        kube = KubeApiServer.start(18080, Paths.get("../stubs/kube"));
        WFS.start();
    }

    @AfterAll
    static void stopStandIns() {
        WFS.stop();
        kube.stop();
    }

    @Test
    @Order(1)
    void startCreatesOneResourcePerReplica() throws Exception {
        // With no change made yet, the two seeded replicas already have resources 1 and 2.
        assertEquals(servers(2), names());
        ResourceResp second = resource(2);
        // The connection string is the base URL for the resource type followed by the ct-location,
        // deployment, server and name-prefix parameters.
        assertEquals("https://app:8443/content_access?ct-location=local&deployment=cms-content-access"
                + "&server=server2&name-prefix=ca", second.getConnectionString());
        // Test 4 later raises this to 45 through the resource info, so this checks the starting
        // value.
        assertEquals(30, second.getHeartbeatFrequency());
    }

    @Test
    @Order(2)
    void replicaChangeInKubernetesIsFollowed() throws Exception {
        // Each await must see the exact list, so both growth and shrinkage are checked. The
        // replicas end at 2 for the next test.
        setReplicas(4);
        awaitServers(4);
        // lowered: the extra resources go, from the highest number down
        setReplicas(1);
        awaitServers(1);
        setReplicas(2);
        awaitServers(2);
    }

    @Test
    @Order(3)
    void deletedDeploymentRemovesItsResourcesAndReAddRestoresThem() throws Exception {
        // The deployment's JSON is kept so that the same object can be posted back after the
        // deletion.
        String deployment = kube("GET", DEPLOYMENTS + "/cms-content-access", null);
        kube("DELETE", DEPLOYMENTS + "/cms-content-access", null);
        awaitServers(0);
        kube("POST", DEPLOYMENTS, deployment);
        awaitServers(2);
    }

    @Test
    @Order(4)
    void changedResourceInfoUpdatesResourcesAfterOfflineAndWatchesNewDeployment() throws Exception {
        String info = "{\"itemList\": [{\"deploymentName\": \"cms-content-access\", \"resourceType\": \"content_access\","
                + " \"group\": [\"ContentAccess\", \"Night\"], \"namePrefix\": \"ca\", \"heartbeatFrequency\": 45,"
                + " \"maxConcurrentUsage\": 10, \"ignoreTimeout\": false}, {\"deploymentName\": \"cms-file-uploader\","
                + " \"resourceType\": \"fileuploader\", \"namePrefix\": \"fu\", \"ignoreTimeout\": true}]}";
        // Replaces the one key of the configmap's data with the JSON above, stored as a string.
        patch("/api/v1/namespaces/default/configmaps/cms-ct-resource-info", "/data/cms-ct-resource-info.json", info);
        // the stand-in refuses a PUT to a resource that is not offline
        for (int i = 1; i <= 2; i++) {
            // The lambda needs an effectively final copy of the loop counter.
            int n = i;
            // Heartbeat 45 shows that the update landed, so the groups and state are checked only
            // after it, for each of the two resources.
            await(() -> resource(n).getHeartbeatFrequency() == 45);
            ResourceResp res = resource(n);
            assertEquals(Set.of("ContentAccess", "Night"), res.getResourceGroups().stream()
                    .map(ResourceRespGroupItem::getName).collect(Collectors.toSet()));
            // Online here means the resource was brought back after going offline for the update.
            assertEquals("Online", res.getOperationalState());
        }
        assertEquals(servers(2), names());

        // the new deployment named by the resource info is watched: its creation is synced
        kube("POST", DEPLOYMENTS, "{\"metadata\": {\"name\": \"cms-file-uploader\"}, \"spec\": {\"replicas\": 1}}");
        // fu is the namePrefix of the second item, and the connection string checked next starts
        // with the fileuploader base URL from the resource type map.
        await(() -> resourceService.getResourceByName("fu_local_server1") != null);
        assertEquals("https://app:8443/fileuploader?ct-location=local&deployment=cms-file-uploader&server=server1"
                + "&name-prefix=fu", resourceService.getResourceById(
                resourceService.getResourceByName("fu_local_server1").getId()).getConnectionString());
    }

    @Test
    @Order(5)
    void workflowDownSetsFlagAndProbeSyncsOnceUp() throws Exception {
        WFS.stop();
        // The flag is static and shared with the running application, so it is cleared before each
        // step to show that this step set it.
        AppConstants.NEED_TO_TRIGGER_SYNC_FLAG = false;
        // With the workflow server stopped, this create meets a 503. Number 9 matches none of the
        // servers the tests create.
        resourceService.createResource(PREFIX + 9, "{}");
        assertTrue(AppConstants.NEED_TO_TRIGGER_SYNC_FLAG, "a 503 sets the flag");

        AppConstants.NEED_TO_TRIGGER_SYNC_FLAG = false;
        setReplicas(3);
        // Replicas go to 3 while the workflow server is down, and the wait ends once the sync that
        // this change triggers has set the flag.
        await(() -> AppConstants.NEED_TO_TRIGGER_SYNC_FLAG);
        assertTrue(AppConstants.NEED_TO_TRIGGER_SYNC_FLAG, "the informer's sync found the service down");
        WFS.start();
        assertEquals(servers(2), names(), "the sync was skipped while down");

        // Called directly instead of waiting for its schedule. With the service up, it clears the
        // flag and runs the full sync that adds server 3.
        probeScheduler.wfsProbe();
        assertFalse(AppConstants.NEED_TO_TRIGGER_SYNC_FLAG);
        assertEquals(servers(3), names());
    }

    @Test
    @Order(6)
    void fullSyncIsScheduledOnConfiguredCron() {
        // Searches Spring's registered scheduled tasks for a cron task that has the test's
        // expression and whose runnable's toString ends with SyncScheduler.fullSync.
        assertTrue(scheduledTasks.getScheduledTasks().stream().map(t -> t.getTask())
                .anyMatch(t -> t instanceof CronTask && "0 0 0 1 1 ?".equals(((CronTask) t).getExpression())
                        && t.getRunnable().toString().endsWith("SyncScheduler.fullSync")));
    }

    @Test
    @Order(7)
    void resourceInfoPutBackAfterItsKeyWasRemovedIsSynced() throws Exception {
        String path = "/api/v1/namespaces/default/configmaps/cms-ct-resource-info";
        // Reads the current JSON back and changes its heartbeat from 45 to 60 by a plain text
        // replace, which depends on the exact spacing written in test 4.
        String info = new ObjectMapper().readTree(kube("GET", path, null)).path("data").path("cms-ct-resource-info.json")
                .asText().replace("\"heartbeatFrequency\": 45", "\"heartbeatFrequency\": 60");
        // The key is removed first and then brought back by replacing the whole data map, so the
        // change arrives as a reappearing key rather than as an edit of a value.
        kube("PATCH", path, "[{\"op\": \"remove\", \"path\": \"/data/cms-ct-resource-info.json\"}]");
        patch(path, "/data", Map.of("cms-ct-resource-info.json", info));
        await(() -> resource(1).getHeartbeatFrequency() == 60);
        assertEquals(60, resource(1).getHeartbeatFrequency());
    }

    @Test
    @Order(8)
    void deploymentsWithoutReplicaCountRunOneAndFullSyncGoesOn() throws Exception {
        // The fu resource is deleted first, so the check after the full sync shows that the sync
        // created it again.
        resourceService.deleteResource("fu_local_server1", resourceService.getResourceByName("fu_local_server1").getId());
        for (String deployment : new String[]{"cms-content-access", "cms-file-uploader"}) {
            // Removing spec.replicas leaves both deployments without a replica count. The awaits
            // below expect that to count as one replica, which cuts content access down to server
            // 1.
            kube("PATCH", DEPLOYMENTS + "/" + deployment, "[{\"op\": \"remove\", \"path\": \"/spec/replicas\"}]");
        }
        awaitServers(1);
        syncService.syncFullResources();
        assertTrue(resourceService.getResourceByName("fu_local_server1") != null, "the full sync reached every deployment");
    }

    /**
     * Takes only the names matching PREFIX, sorted so the list can be compared with
     * servers(count).
     */
    private List<String> names() throws Exception {
        return resourceService.getResourceListByPattern(PREFIX).stream()
                .map(ResourceListRespItem::getName).sorted().collect(Collectors.toList());
    }

    private ResourceResp resource(int number) throws Exception {
        return resourceService.getResourceById(resourceService.getResourceByName(PREFIX + number).getId());
    }

    /**
     * For example, servers(3) gives ca_local_server1, ca_local_server2 and ca_local_server3.
     */
    private static List<String> servers(int count) {
        return IntStream.rangeClosed(1, count).mapToObj(i -> PREFIX + i).collect(Collectors.toList());
    }

    private void awaitServers(int count) throws Exception {
        // await gives up silently when its time runs out, so this assertEquals is what fails the
        // test and shows the differing lists.
        await(() -> names().equals(servers(count)));
        assertEquals(servers(count), names());
    }

    /**
     * Polls every 100 ms for up to 15 s and returns without failing on timeout. An exception from
     * the condition ends the wait at once.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    private static void setReplicas(int replicas) throws Exception {
        patch(DEPLOYMENTS + "/cms-content-access", "/spec/replicas", replicas);
    }

    private static void patch(String path, String field, Object value) throws Exception {
        // Builds a one-element JSON patch replace, e.g. op replace, path /spec/replicas, value 3.
        // The key order from Map.of is not fixed, which JSON does not care about.
        String op = new ObjectMapper().writeValueAsString(Map.of("op", "replace", "path", field, "value", value));
        kube("PATCH", path, "[" + op + "]");
    }

    private static String kube(String method, String path, String body) throws Exception {
        // PATCH bodies are sent as JSON patch and all other bodies as plain JSON. Any status of
        // 300 or more fails the test, with the response body as the message.
        HttpRequest request = HttpRequest.newBuilder(URI.create(KUBE + path))
                .header("Content-Type", "PATCH".equals(method) ? "application/json-patch+json" : "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        var response = HTTP.send(request, BodyHandlers.ofString());
        assertTrue(response.statusCode() < 300, response.body());
        return response.body();
    }
}
