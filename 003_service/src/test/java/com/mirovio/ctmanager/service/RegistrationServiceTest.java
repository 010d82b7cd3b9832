package com.mirovio.ctmanager.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirovio.cms.service.api.kube.service.impl.KubeConfigMapService;
import com.mirovio.cms.service.api.kube.service.impl.KubeEndpointsService;
import com.mirovio.cms.service.api.kube.service.impl.KubeSecretService;
import com.mirovio.cms.service.api.kube.service.impl.KubeServiceService;
import com.mirovio.cms.service.api.kube.utils.KubeClientUtil;
import com.mirovio.ctmanager.model.dto.CTBaseInfo;
import com.mirovio.ctmanager.model.dto.CTCertInfo;
import com.mirovio.ctmanager.model.dto.CTKubeInfo;
import com.mirovio.ctmanager.model.dto.CTRedisInfo;
import com.mirovio.ctmanager.model.dto.RegCtInfo;
import com.mirovio.ctmanager.model.po.CtInfo;
import com.mirovio.ctmanager.model.po.CtInfoItem;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1EndpointSubset;
import io.kubernetes.client.openapi.models.V1Service;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.kube.KubeApiServer;

/**
 * RegistrationService against the Kubernetes API stand-in (fresh seed per test: one local cluster),
 * reached through KUBECONFIG as the program does.
 */
class RegistrationServiceTest {

    private static final String NS = "default";
    /**
     * The seeded local cluster's block, identical to redisInput("enterprise-service", 6379,
     * "local-redis-pass"); every expected pipeline begins with it after "input {\n".
     */
    private static final String LOCAL_INPUT = "  redis {\n    host        =>    \"enterprise-service\"\n    port        =>    \"6379\"\n"
            + "    data_type   =>    \"list\"\n    password    =>    \"local-redis-pass\"\n    key         =>    \"logstash\"\n"
            + "    threads     =>    \"5\"\n  }\n";

    private KubeApiServer kube;
    private RegistrationService service;
    private KubeConfigMapService configMaps;
    private KubeSecretService secrets;
    private KubeServiceService services;
    private KubeEndpointsService endpoints;

    @BeforeEach
    void start() throws Exception {
        // A new server per test resets all objects to the seed, and stop() in @AfterEach frees the
        // port for the next test.
        kube = KubeApiServer.start(KubeApiServer.DEFAULT_PORT, Paths.get("../stubs/kube"));
        // The service finds the API by itself, while the four helper services below read the same
        // server so the tests can check its writes.
        service = new RegistrationService();
        ApiClient client = KubeClientUtil.getLocalClient();
        configMaps = new KubeConfigMapService(client);
        secrets = new KubeSecretService(client);
        services = new KubeServiceService(client);
        endpoints = new KubeEndpointsService(client);
    }

    @AfterEach
    void stop() {
        kube.stop();
    }

    @Test
    void createClusterWritesEveryObject() throws Exception {
        // After creation the list holds the seeded local entry first and ct1 second, which is why
        // the item is taken at index 1.
        service.createCluster("ct1", regInfo("ct1-gw", "8443", "ct1-pass", 6380, "v1"));

        assertEquals("local ct1", names());
        CtInfoItem item = new ObjectMapper().readValue(ctInfo(), CtInfo.class).getCtInfoItemList().get(1);
        assertEquals("external ct1-gw 10.20.0.5 8443 CT one", item.getType() + " " + item.getHost() + " " + item.getIp() + " "
                + item.getPort() + " " + item.getDisplayName());
        CTBaseInfo base = service.getCtBaseInfoFromConfigMap("ct1");
        assertEquals("ct1 ct1-gw 8443 CT one", base.getClusterName() + " " + base.getHost() + " " + base.getClusterPort()
                + " " + base.getDisplayName());
        assertNull(service.getCtBaseInfoFromConfigMap("ct2"));

        // The Endpoints take their address from clusterVip and carry named ports https for
        // clusterPort and redis for redisPort.
        assertEquals("10.20.0.5 https:8443 redis:6380", endpointsOf("ct1-gw"));
        // "None" as the clusterIP marks a headless Service, and each port maps to the same target
        // port, e.g. 8443>8443.
        assertEquals("None https:8443>8443 redis:6380>6380", serviceOf("ct1-gw"));
        assertEquals(certKeys("ct1", "v1"), secretData());
        // With two clusters, local and ct1, neither single-cluster flag holds, so both ACLs are
        // always_false.
        assertEquals(acl("always_false", "always_false"), data("cms-ct-acl-configmap", "globalCtAcl"));
        assertEquals("acl acl-ct1 urlp(ct-location) ct1\n"
                + "        use_backend ct1-backend if content_access_url acl-ct1\n"
                + "        use_backend ct1-backend if fileuploader_url acl-ct1\n"
                + "        use_backend ct1-backend if content_access_url single_ct_and_is_external\n"
                + "        use_backend ct1-backend if fileuploader_url single_ct_and_is_external", data("ct1-frontend", "frontend"));
        assertEquals("ext-ct-frontend", configMaps.read("ct1-frontend", NS).getMetadata().getLabels().get("cm"));
        assertTrue(data("ct1-backend", "backend").startsWith("backend ct1-backend\n  mode http\n"));
        // The backend server line joins host and port, e.g. ct1-gw:8443, and picks the pem files
        // named after the cluster.
        assertTrue(data("ct1-backend", "backend").endsWith("\n    server ext-server-ct1 ct1-gw:8443 ssl crt "
                + "/usr/local/etc/haproxy/ct-ssl/ct1.client.pem ca-file /usr/local/etc/haproxy/ct-ssl/ct1.app.pem verify required check inter 5s"));
        assertEquals("input {\n" + LOCAL_INPUT + redisInput("ct1-gw", 6380, "ct1-pass") + "}", redisConf());
    }

    @Test
    void registerAgainWithChangedPortReplacesItsObjects() throws Exception {
        service.createCluster("ct1", regInfo("ct1-gw", "8443", "ct1-pass", 6380, "v1"));
        // Registering the same name again still leaves two entries and carries the new port 9443
        // and redis port 6381 into every derived object.
        service.createCluster("ct1", regInfo("ct1-gw", "9443", "ct1-pass2", 6381, "v1"));

        assertEquals("local ct1", names());
        assertEquals("9443", service.getCtBaseInfoFromConfigMap("ct1").getClusterPort());
        assertEquals("10.20.0.5 https:9443 redis:6381", endpointsOf("ct1-gw"));
        assertEquals("None https:9443>9443 redis:6381>6381", serviceOf("ct1-gw"));
        assertTrue(data("ct1-backend", "backend").contains(" ct1-gw:9443 ssl "));
        assertEquals("input {\n" + LOCAL_INPUT + redisInput("ct1-gw", 6381, "ct1-pass2") + "}", redisConf());
    }

    @Test
    void registerAgainWithPartialInfoKeepsTheStoredValues() throws Exception {
        service.createCluster("ct1", regInfo("ct1-gw", "8443", "ct1-pass", 6380, "v1"));
        // Host, port and password are null and the VIP is cleared, so only the display name and
        // redis port 6381 are new.
        RegCtInfo partial = regInfo(null, null, null, 6381, "v1");
        partial.getCtBaseInfo().setClusterVip(null);
        partial.getCtBaseInfo().setDisplayName("CT renamed");
        service.createCluster("ct1", partial);

        CtInfoItem item = new ObjectMapper().readValue(ctInfo(), CtInfo.class).getCtInfoItemList().get(1);
        // Null fields kept the stored host, VIP and port, while the given display name replaced
        // the old one.
        assertEquals("ct1-gw 10.20.0.5 8443 CT renamed", item.getHost() + " " + item.getIp() + " " + item.getPort()
                + " " + item.getDisplayName());
        assertEquals("10.20.0.5 https:8443 redis:6381", endpointsOf("ct1-gw"));
        assertEquals("None https:8443>8443 redis:6381>6381", serviceOf("ct1-gw"));
        // the password kept is the cluster's own, not that of the pipeline's first input
        assertEquals("input {\n" + LOCAL_INPUT + redisInput("ct1-gw", 6381, "ct1-pass") + "}", redisConf());
    }

    @Test
    void updateClusterReplacesOnlyTheCertificatesGiven() throws Exception {
        service.createCluster("ct1", regInfo("ct1-gw", "8443", "ct1-pass", 6380, "v1"));
        CTCertInfo certs = new CTCertInfo();
        certs.setClientPem(b64("client.pem v2"));
        certs.setAppPem(b64("app.pem v2"));
        // A blank keystorepass counts as not given, just like the null fields, so its stored v1
        // value must survive.
        certs.setKeystorepass(" ");
        RegCtInfo update = new RegCtInfo();
        update.setCtCertInfo(certs);

        service.updateCluster("ct1", update);

        // Only the two pems change; the other five keys, including the kubeconfig, keep their v1
        // text.
        Map<String, String> expected = certKeys("ct1", "v1");
        expected.put("ct1.client.pem", "client.pem v2");
        expected.put("ct1.app.pem", "app.pem v2");
        assertEquals(expected, secretData());
    }

    @Test
    void unregisterClusterRemovesEveryObject() throws Exception {
        service.createCluster("ct1", regInfo("ct1-gw", "8443", "ct1-pass", 6380, "v1"));
        service.createCluster("ct2", regInfo("ct2-gw", "8443", "ct2-pass", 6380, "v1"));

        service.unregisterCluster("ct1", "ct1-gw");

        // ct1 is removed from the list while local and ct2 stay in order.
        assertEquals("local ct2", names());
        assertNull(service.getCtBaseInfoFromConfigMap("ct1"));
        assertFalse(services.exist("ct1-gw", NS));
        assertFalse(endpoints.exist("ct1-gw", NS));
        assertNull(configMaps.read("ct1-frontend", NS));
        assertNull(configMaps.read("ct1-backend", NS));
        assertEquals(certKeys("ct2", "v1"), secretData());
        assertEquals("input {\n" + LOCAL_INPUT + redisInput("ct2-gw", 6380, "ct2-pass") + "}", redisConf());
        // Removing ct1 must leave the Service and Endpoints of ct2 in place.
        assertTrue(services.exist("ct2-gw", NS) && endpoints.exist("ct2-gw", NS));

        service.unregisterCluster("ct2", "ct2-gw");
        // With only the local cluster left, the local flag turns always_true, and the last
        // external cluster's keys are gone from the secret.
        assertEquals(acl("always_true", "always_false"), data("cms-ct-acl-configmap", "globalCtAcl"));
        assertEquals(Map.of(), secretData());
    }

    @Test
    void redisInputPipelineIsReadForMissingValuesAndRewritten() throws Exception {
        service.createCluster("ct1", regInfo("ct1-gw", "8443", null, 6380, "v1"));
        // a new cluster has no input of its own to take the missing password from
        assertEquals("input {\n" + LOCAL_INPUT + "}", redisConf());

        CTBaseInfo moved = new CTBaseInfo();
        moved.setHost("ct1-new");
        CTRedisInfo old = new CTRedisInfo();
        old.setRedisPassword("ct1-pass");
        old.setRedisPort(6380);
        // The rewritten block takes its host from the second argument and its port and password
        // from the third, since the fourth carries neither.
        service.updateLogstashInputPipeline(service.getCtBaseInfoFromConfigMap("ct1"), moved, old, new CTRedisInfo());
        assertEquals("input {\n" + LOCAL_INPUT + redisInput("ct1-new", 6380, "ct1-pass") + "}", redisConf());

        // without a password anywhere the pipeline is left as it is
        String before = redisConf();
        CTRedisInfo portOnly = new CTRedisInfo();
        portOnly.setRedisPort(7000);
        service.updateLogstashInputPipeline(null, moved, null, portOnly);
        assertEquals(before, redisConf());

        // The block is found by host, so the moved name "ct1-new" is needed here; removing it
        // restores the seeded pipeline.
        service.removeClusterFromLogstashInputPipline("ct1-new");
        assertEquals("input {\n" + LOCAL_INPUT + "}", redisConf());
    }

    @Test
    void globalAclForOneExternalOneLocalAndTwoClusters() throws Exception {
        CTBaseInfo base = new CTBaseInfo();
        // updateHaproxyConfig recomputes the ACL from the list set here: a single external cluster
        // gives local false and external true.
        setCtInfo("{\"ctInfoItemList\": [{\"name\": \"ct1\", \"type\": \"external\"}]}");
        service.updateHaproxyConfig("ct1", null, base);
        assertEquals(acl("always_false", "always_true"), data("cms-ct-acl-configmap", "globalCtAcl"));

        // The upper-case "LOCAL" is still counted as local, so this single cluster gives local
        // true and external false.
        setCtInfo("{\"ctInfoItemList\": [{\"name\": \"local\", \"type\": \"LOCAL\"}]}");
        service.updateHaproxyConfig("ct1", null, base);
        assertEquals(acl("always_true", "always_false"), data("cms-ct-acl-configmap", "globalCtAcl"));

        setCtInfo("{\"ctInfoItemList\": [{\"name\": \"local\", \"type\": \"local\"}, {\"name\": \"ct1\", \"type\": \"external\"}]}");
        service.updateHaproxyConfig("ct1", null, base);
        assertEquals(acl("always_false", "always_false"), data("cms-ct-acl-configmap", "globalCtAcl"));
    }

    @Test
    void configMapsWithoutDataAreFilled() throws Exception {
        for (String name : new String[]{"cms-ct-info", "cms-ct-acl-configmap"}) {
            V1ConfigMap configMap = configMaps.read(name, NS);
            // Null data must be read as an empty document, so no stored cluster is found.
            configMap.setData(null);
            configMaps.replace(configMap);
        }
        assertNull(service.getCtBaseInfoFromConfigMap("ct1"));

        service.createCluster("ct1", regInfo("ct1-gw", "8443", "ct1-pass", 6380, "v1"));

        assertEquals("ct1-gw", service.getCtBaseInfoFromConfigMap("ct1").getHost());
        // The wiped list lost the seeded local entry, so ct1 is now the only cluster and the
        // single-external flag turns always_true.
        assertEquals("ct1", names());
        assertEquals(acl("always_false", "always_true"), data("cms-ct-acl-configmap", "globalCtAcl"));

        V1ConfigMap ctInfo = configMaps.read("cms-ct-info", NS);
        ctInfo.setData(null);
        configMaps.replace(ctInfo);
        // Unregistering against an empty list leaves no cluster, so both flags are false, while
        // the pipeline map, never wiped, falls back to the seeded block.
        service.unregisterCluster("ct1", "ct1-gw");
        assertEquals(acl("always_false", "always_false"), data("cms-ct-acl-configmap", "globalCtAcl"));
        assertNull(configMaps.read("ct1-frontend", NS));
        assertEquals("input {\n" + LOCAL_INPUT + "}", redisConf());
    }

    /**
     * Builds registration info with a fixed VIP and display name; host, port and password may be
     * null to test partial updates. Each certificate is Base64 of "<key> <version>", so the
     * decoded secret matches certKeys.
     */
    private RegCtInfo regInfo(String host, String port, String redisPassword, Integer redisPort, String version) {
        CTBaseInfo base = new CTBaseInfo();
        base.setHost(host);
        base.setClusterVip("10.20.0.5");
        base.setClusterPort(port);
        base.setDisplayName("CT one");
        CTCertInfo certs = new CTCertInfo();
        certs.setClientPem(b64("client.pem " + version));
        certs.setAppPem(b64("app.pem " + version));
        certs.setClientAuthKeystorejks(b64("client_auth_keystorejks " + version));
        certs.setCmsFingerprint(b64("cms_fingerprint " + version));
        certs.setCmsTruststorejks(b64("cms_truststorejks " + version));
        certs.setKeystorepass(b64("keystorepass " + version));
        CTKubeInfo kubeInfo = new CTKubeInfo();
        kubeInfo.setCmsCommonKubeconfig(b64("cms_common_kubeconfig " + version));
        CTRedisInfo redis = new CTRedisInfo();
        redis.setRedisPassword(redisPassword);
        redis.setRedisPort(redisPort);
        RegCtInfo info = new RegCtInfo();
        info.setCtBaseInfo(base);
        info.setCtCertInfo(certs);
        info.setCtKubeInfo(kubeInfo);
        info.setCtRedisInfo(redis);
        return info;
    }

    /**
     * Expected decoded secret entries for one cluster, e.g. certKeys("ct1", "v1") maps
     * "ct1.client.pem" to "client.pem v1", seven keys in all.
     */
    private static Map<String, String> certKeys(String cluster, String version) {
        Map<String, String> keys = new TreeMap<>();
        for (String key : new String[]{"client.pem", "app.pem", "client_auth_keystorejks", "cms_fingerprint",
                "cms_truststorejks", "keystorepass", "cms_common_kubeconfig"}) {
            keys.put(cluster + "." + key, key + " " + version);
        }
        return keys;
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Rebuilds the two-line globalCtAcl value, with the second line indented by eight spaces as
     * the service writes it.
     */
    private static String acl(String singleLocal, String singleExternal) {
        return "acl single_ct_and_is_local " + singleLocal + "\n        acl single_ct_and_is_external " + singleExternal;
    }

    /**
     * One pipeline block, e.g. redisInput("ct1-gw", 6380, "ct1-pass") gives host "ct1-gw", port
     * "6380" and that password, with fixed list type, key and threads.
     */
    private static String redisInput(String host, int port, String password) {
        return "  redis {\n    host        =>    \"" + host + "\"\n    port        =>    \"" + port + "\"\n"
                + "    data_type   =>    \"list\"\n    password    =>    \"" + password + "\"\n"
                + "    key         =>    \"logstash\"\n    threads     =>    \"5\"\n  }\n";
    }

    /**
     * Assumes the map exists and has data; a missing map would fail the test here.
     */
    private String data(String configMap, String key) throws Exception {
        return configMaps.read(configMap, NS).getData().get(key);
    }

    private String ctInfo() throws Exception {
        return data("cms-ct-info", "cms-ct-info.json");
    }

    /**
     * Overwrites the cluster list directly, so ACL cases can be set up without registering
     * anything.
     */
    private void setCtInfo(String json) throws Exception {
        V1ConfigMap configMap = configMaps.read("cms-ct-info", NS);
        configMap.getData().put("cms-ct-info.json", json);
        configMaps.replace(configMap);
    }

    /**
     * Cluster names in list order, joined by spaces, e.g. "local ct1".
     */
    private String names() throws Exception {
        return new ObjectMapper().readValue(ctInfo(), CtInfo.class).getCtInfoItemList().stream()
                .map(CtInfoItem::getName).collect(Collectors.joining(" "));
    }

    private String redisConf() throws Exception {
        return data("cms-logstash-redis-input-pipeline", "redis-input.conf");
    }

    /**
     * Decodes each byte value as UTF-8 into a sorted map, so it compares directly with certKeys.
     */
    private Map<String, String> secretData() throws Exception {
        Map<String, String> data = new TreeMap<>();
        secrets.read("cms-ct-ssl", NS).getData().forEach((k, v) -> data.put(k, new String(v, StandardCharsets.UTF_8)));
        return data;
    }

    private String endpointsOf(String name) throws Exception {
        // Only the first subset and its first address are checked, rendered as "ip name:port ...".
        V1EndpointSubset subset = endpoints.read(name, NS).getSubsets().get(0);
        return subset.getAddresses().get(0).getIp() + " " + subset.getPorts().stream()
                .map(p -> p.getName() + ":" + p.getPort()).collect(Collectors.joining(" "));
    }

    private String serviceOf(String name) throws Exception {
        V1Service svc = services.read(name, NS);
        // Renders the Service as "clusterIP name:port>targetPort ...", e.g. "None
        // https:8443>8443".
        return svc.getSpec().getClusterIP() + " " + svc.getSpec().getPorts().stream()
                .map(p -> p.getName() + ":" + p.getPort() + ">" + p.getTargetPort()).collect(Collectors.joining(" "));
    }
}
