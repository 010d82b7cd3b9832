// Example: registers, updates, reads and unregisters CT cluster "ct1" through RegistrationService
// against the Kubernetes API stand-in (client from the classpath resource dev-test-kube-config).
// Run as the README says; prints what each call left in the stand-in.

import com.mirovio.cms.service.api.kube.service.impl.KubeConfigMapService;
import com.mirovio.cms.service.api.kube.service.impl.KubeEndpointsService;
import com.mirovio.cms.service.api.kube.service.impl.KubeSecretService;
import com.mirovio.cms.service.api.kube.service.impl.KubeServiceService;
import com.mirovio.ctmanager.model.dto.CTBaseInfo;
import com.mirovio.ctmanager.model.dto.CTCertInfo;
import com.mirovio.ctmanager.model.dto.CTKubeInfo;
import com.mirovio.ctmanager.model.dto.CTRedisInfo;
import com.mirovio.ctmanager.model.dto.RegCtInfo;
import com.mirovio.ctmanager.service.RegistrationService;

import io.kubernetes.client.openapi.ApiClient;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/**
 * The static fields let show read back exactly what main's RegistrationService wrote. main must
 * assign them before the first show call, or show would meet null services.
 */
public class RegisterExample {

    /**
     * All four are built over one ApiClient in main and are also handed to RegistrationService, so
     * the reads here see the same objects the service writes.
     */
    static KubeConfigMapService configMaps;
    static KubeSecretService secrets;
    static KubeServiceService services;
    static KubeEndpointsService endpoints;

    public static void main(String[] args) throws Exception {
        // This no-argument RegistrationService only supplies the dev client; the instance that
        // does the work is built below over the four services.
        ApiClient client = new RegistrationService().getDevClient();
        configMaps = new KubeConfigMapService(client);
        secrets = new KubeSecretService(client);
        services = new KubeServiceService(client);
        endpoints = new KubeEndpointsService(client);
        RegistrationService registration = new RegistrationService(configMaps, secrets, services, endpoints);

        CTBaseInfo base = new CTBaseInfo();
        base.setHost("ct1-gateway");
        base.setClusterVip("10.20.0.5");
        base.setClusterPort("8443");
        base.setDisplayName("CT one");
        CTRedisInfo redis = new CTRedisInfo();
        redis.setRedisPassword("ct1-redis-pass");
        redis.setRedisPort(6380);
        RegCtInfo info = new RegCtInfo();
        info.setCtBaseInfo(base);
        // Every certificate field is Base64 of text ending in the version, so the v2 update below
        // shows up in the printed secret keys.
        info.setCtCertInfo(certs("v1"));
        // The CTKubeInfo must be set before the next line, which reaches it through getCtKubeInfo.
        info.setCtKubeInfo(new CTKubeInfo());
        info.getCtKubeInfo().setCmsCommonKubeconfig(b64("kubeconfig of ct1"));
        info.setCtRedisInfo(redis);

        // clusterName is never set on base; the name "ct1" passed here is what
        // getCtBaseInfoFromConfigMap reports later.
        registration.createCluster("ct1", info);
        show("createCluster(ct1)");

        // Only the certificate part is set; the base, kube and redis parts stay null.
        RegCtInfo update = new RegCtInfo();
        update.setCtCertInfo(certs("v2"));
        registration.updateCluster("ct1", update);
        show("updateCluster(ct1) with v2 certificates");

        CTBaseInfo read = registration.getCtBaseInfoFromConfigMap("ct1");
        System.out.println("== getCtBaseInfoFromConfigMap(ct1): name=" + read.getClusterName() + " host=" + read.getHost()
                + " port=" + read.getClusterPort() + " displayName=" + read.getDisplayName());

        // The second argument is the host given at registration, which names the Service and
        // Endpoints that show checks.
        registration.unregisterCluster("ct1", "ct1-gateway");
        show("unregisterCluster(ct1, ct1-gateway)");
    }

    /**
     * Fills all six certificate fields with Base64 of a label plus the version, e.g. version "v2"
     * gives clientPem = b64("client pem v2").
     */
    static CTCertInfo certs(String version) {
        CTCertInfo certs = new CTCertInfo();
        certs.setClientPem(b64("client pem " + version));
        certs.setAppPem(b64("app pem " + version));
        certs.setClientAuthKeystorejks(b64("client keystore " + version));
        certs.setCmsFingerprint(b64("fingerprint " + version));
        certs.setCmsTruststorejks(b64("truststore " + version));
        certs.setKeystorepass(b64("keystore pass " + version));
        return certs;
    }

    /**
     * Encodes the UTF-8 bytes as standard padded Base64, e.g. "ab" becomes "YWI=".
     */
    static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Prints the objects that one registration step leaves behind, all read from namespace
     * "default".
     */
    static void show(String step) throws Exception {
        System.out.println("== after " + step);
        System.out.println("cms-ct-info.json: " + configMaps.read("cms-ct-info", "default").getData().get("cms-ct-info.json"));
        Map<String, String> keys = new TreeMap<>();
        // Secret values come back as raw bytes, so each is printed as decoded text; the TreeMap
        // sorts the keys so the output order is stable.
        secrets.read("cms-ct-ssl", "default").getData().forEach((k, v) -> keys.put(k, new String(v, StandardCharsets.UTF_8)));
        System.out.println("cms-ct-ssl: " + keys);
        // read gives null for a missing ConfigMap, so these comparisons print false once
        // unregisterCluster has removed the maps.
        System.out.println("Service ct1-gateway: " + services.exist("ct1-gateway", "default")
                + ", Endpoints ct1-gateway: " + endpoints.exist("ct1-gateway", "default")
                + ", ConfigMaps ct1-frontend/ct1-backend: " + (configMaps.read("ct1-frontend", "default") != null)
                + "/" + (configMaps.read("ct1-backend", "default") != null));
        // These two values show how the cluster count and ct1's redis settings change the shared
        // HAProxy ACL and the Logstash pipeline.
        System.out.println("globalCtAcl: " + configMaps.read("cms-ct-acl-configmap", "default").getData().get("globalCtAcl"));
        System.out.println("redis-input.conf:\n" + configMaps.read("cms-logstash-redis-input-pipeline", "default").getData().get("redis-input.conf"));
    }
}
