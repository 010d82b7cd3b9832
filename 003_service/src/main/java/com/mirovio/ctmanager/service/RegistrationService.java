/*
 * Keeps the registration of external clusters in step across Kubernetes resources in one
 * namespace. These are a JSON cluster list in the cms-ct-info ConfigMap, a selector-less headless
 * Service and matching Endpoints named after the cluster host, per-cluster keys in the cms-ct-ssl
 * Secret, HAProxy ACL, frontend and backend ConfigMaps, and one redis block per host in a Logstash
 * pipeline ConfigMap. createCluster reads the stored base and redis info before writing anything,
 * because every later step merges new fields over stored ones: a non-blank new value wins,
 * otherwise the stored value is kept. unregisterCluster undoes the same resources, and the redis
 * pipeline text is turned into YAML to be parsed, edited as maps and rendered back.
 */
package com.mirovio.ctmanager.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirovio.cms.service.api.kube.exception.KubeOperationException;
import com.mirovio.cms.service.api.kube.helper.ClusterType;
import com.mirovio.cms.service.api.kube.helper.KubeResEnum;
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
import io.kubernetes.client.openapi.models.V1Secret;
import io.kubernetes.client.util.ClientBuilder;
import io.kubernetes.client.util.KubeConfig;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.yaml.snakeyaml.Yaml;

@Service
public class RegistrationService {

    private static final Logger logger = LoggerFactory.getLogger(RegistrationService.class);

    /**
     * Resolved once when the class loads; every read, delete, patch and generated YAML document in
     * this class targets this namespace, and the YAML builders insert it unquoted.
     */
    private static final String NAMESPACE_NAME= KubeClientUtil.getNamespace();

    /**
     * ConfigMap whose single JSON key holds the list of registered clusters; the base-info lookup,
     * the merge, the removal and the global ACL step all read this same key.
     */
    private static final String CONFIGMAP_NAME_CMS_CT_INFO = "cms-ct-info";
    private static final String CONFIGMAP_KEY_CMS_CT_INFO_JSON = "cms-ct-info.json";

    /**
     * Pipeline ConfigMap whose redis-input.conf key holds an input section with one redis block
     * per cluster host.
     */
    private static final String CONFIGMAP_NAME_CMS_LOGSTASH_REDIS = "cms-logstash-redis-input-pipeline";
    private static final String CONFIGMAP_KEY_REDIS_INPUT = "redis-input.conf";

    /**
     * Secret whose data keys are the cluster name, a dot and a file suffix, for example
     * c1.client.pem, so several clusters share one Secret.
     */
    private static final String SECRET_CMS_CT_SSL = "cms-ct-ssl";

    /**
     * Each pattern captures the quoted value after its key; the lazy group stops at the first
     * closing quote, and both run only on the single block already cut out for one host.
     */
    private static final Pattern REDIS_PASSWORD_PATTERN = Pattern.compile("password\\s*=>\\s*\"(.*?)\"");
    private static final Pattern REDIS_PORT_PATTERN = Pattern.compile("port\\s*=>\\s*\"(.*?)\"");

    /**
     * Shared mapper used only for writing small strings and patch operations; methods that parse
     * cms-ct-info build their own mappers with different settings.
     */
    private static final ObjectMapper JSON_WRITER = new ObjectMapper();

    private final KubeConfigMapService configMapService;
    private final KubeSecretService secretService;
    private final KubeServiceService serviceService;
    private final KubeEndpointsService endpointsService;

    /**
     * Builds all four resource services over the one client returned by getProdClient, so they
     * share connection settings; an IOException from building the client fails construction.
     */
    public RegistrationService() throws IOException {
        ApiClient apiClient = getProdClient();
        this.configMapService = new KubeConfigMapService(apiClient);
        this.secretService = new KubeSecretService(apiClient);
        this.serviceService = new KubeServiceService(apiClient);
        this.endpointsService = new KubeEndpointsService(apiClient);
    }

    /**
     * Takes ready-made services instead of building a client; the rest of the class reaches
     * Kubernetes only through these four fields.
     */
    public RegistrationService(KubeConfigMapService configMapService, KubeSecretService secretService,
                               KubeServiceService serviceService, KubeEndpointsService endpointsService) {
        this.configMapService = configMapService;
        this.secretService = secretService;
        this.serviceService = serviceService;
        this.endpointsService = endpointsService;
    }

    /**
     * Delegates to KubeClientUtil.getLocalClient; the default constructor calls this method while
     * the object is still being built.
     */
    public ApiClient getProdClient() throws IOException {
        return KubeClientUtil.getLocalClient();
    }

    /**
     * Turns Jackson's checked exception into an unchecked one so the helper can be used inside
     * string building and stream lambdas.
     */
    private static String toJson(Object value) {
        try {
            return JSON_WRITER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A JSON string literal is also a valid YAML double-quoted scalar, so JSON quoting escapes
     * quotes, backslashes and newlines in values spliced into the hand-built YAML; for example a"b
     * becomes "a\"b".
     */
    private static String yamlString(String value) {
        return toJson(value);
    }

    /**
     * All-digit text passes through as a YAML integer and anything else is quoted as a string; for
     * example "443" gives 443, Integer 6379 gives 6379, "44a" gives "44a" in quotes, and an empty
     * string is quoted because it has no digits.
     */
    private static String yamlPort(Object port) {
        if (port == null) {
            return "null";
        }
        String text = String.valueOf(port);
        return text.matches("\\d+") ? text : yamlString(text);
    }

    /**
     * Escapes a JSON Pointer token as RFC 6901 requires; tilde must be replaced before slash, or
     * the ~1 produced for a slash would be turned into ~01. Example: a/b~c becomes a~1b~0c.
     */
    private static String jsonPointerToken(String token) {
        return String.valueOf(token).replace("~", "~0").replace("/", "~1");
    }

    /**
     * Renders one RFC 6902 operation; the LinkedHashMap keeps op, path, value order, and value is
     * left out when null, as a remove operation needs. Example: remove on /data/c1.app.pem gives
     * {"op":"remove","path":"/data/c1.app.pem"}.
     */
    private static String jsonPatchOp(String op, String path, String value) {
        Map<String, String> patch = new LinkedHashMap<>();
        patch.put("op", op);
        patch.put("path", path);
        if (value != null) {
            patch.put("value", value);
        }
        return toJson(patch);
    }

    /**
     * Loads a kubeconfig from the classpath resource dev-test-kube-config; try-with-resources
     * closes the reader once the client is built.
     */
    public ApiClient getDevClient() throws IOException {
        try (FileReader reader = new FileReader(
                this.getClass().getClassLoader().getResource("dev-test-kube-config").getFile())) {
            return ClientBuilder.kubeconfig(KubeConfig.loadKubeConfig(reader)).build();
        }
    }

    /**
     * Create a new cluster with all information
     *
     * @param clusterName
     * @param regCtInfo
     * @throws IOException
     * @throws KubeOperationException
     */
    public void createCluster(String clusterName, RegCtInfo regCtInfo) throws IOException, KubeOperationException {
        // Any of these four parts may be null; each step below treats a null part as having
        // nothing to change.
        CTBaseInfo newBaseInfo = regCtInfo.getCtBaseInfo();
        CTCertInfo newCertInfo = regCtInfo.getCtCertInfo();
        CTKubeInfo newKubeInfo = regCtInfo.getCtKubeInfo();
        CTRedisInfo newRedisInfo = regCtInfo.getCtRedisInfo();

        // update cms-ct-info configMap with base info
        CTBaseInfo oldBaseInfo = getCtBaseInfoFromConfigMap(clusterName);
        // Looked up by the stored host before the pipeline changes, so the stored password and
        // port can fill in whatever the request leaves out.
        CTRedisInfo oldRedisInfo = getRedisInfoFromConfigMap(oldBaseInfo);

        // Must run after the old base info was read, because it overwrites the JSON that
        // getCtBaseInfoFromConfigMap reads; the HAProxy and Logstash steps below still need the
        // old host.
        updateCtInfoConfigMap(clusterName, oldBaseInfo, newBaseInfo);
        // endpoint and service from the merged base info and the new redis port, else the stored one
        CTRedisInfo mergedRedisInfo = Optional.ofNullable(newRedisInfo).filter(info -> info.getRedisPort() != null)
                .orElse(Optional.ofNullable(oldRedisInfo).orElse(new CTRedisInfo()));
        // Re-reads cms-ct-info so the Service and Endpoints use the merged host, VIP and port.
        // Example: with no new redis port and a stored port of 6379 the Endpoints get 6379; with
        // neither, an empty CTRedisInfo leaves the redis port as YAML null.
        createOrUpdateEndpointAndService(getCtBaseInfoFromConfigMap(clusterName), mergedRedisInfo);
        // Certificate and kubeconfig data are patched whether or not any base info was sent.
        updateCmsCtSslSecret(clusterName, newCertInfo, newKubeInfo);
        // HAProxy rules need both versions so a missing new host or port falls back to the stored
        // one.
        updateHaproxyConfig(clusterName, oldBaseInfo, newBaseInfo);
        // The old base info supplies the host whose redis block is dropped before the merged block
        // is appended.
        updateLogstashInputPipeline(oldBaseInfo, newBaseInfo, oldRedisInfo, newRedisInfo);
    }

    /**
     * Update cluster cert and kube info
     *
     * @param clusterName
     * @param regCtInfo
     * @throws KubeOperationException
     */
    public void updateCluster(String clusterName, RegCtInfo regCtInfo) throws KubeOperationException {
        // Only the Secret is touched here; cms-ct-info, Service, Endpoints, HAProxy and the
        // pipeline stay as they are.
        CTCertInfo newCertInfo = regCtInfo.getCtCertInfo();
        CTKubeInfo newKubeInfo = regCtInfo.getCtKubeInfo();

        updateCmsCtSslSecret(clusterName, newCertInfo, newKubeInfo);
    }

    /**
     * Get {@link CTBaseInfo} object from json data
     * @return
     * @throws JsonProcessingException
     */
    public CTBaseInfo getCtBaseInfoFromConfigMap(String clusterName) throws KubeOperationException, JsonProcessingException {
        // Returns null when the ConfigMap has no data, the JSON key is empty, or no item has this
        // name; with duplicate names the first one in list order wins.
        V1ConfigMap configMap = this.configMapService.read(CONFIGMAP_NAME_CMS_CT_INFO, NAMESPACE_NAME);
        Map<String, String> configMapData = configMap.getData();
        if (configMapData == null) {
            return null;
        }
        String latestCtInfoJson = configMapData.get(CONFIGMAP_KEY_CMS_CT_INFO_JSON);
        if (StringUtils.isEmpty(latestCtInfoJson)) {
            return null;
        }
        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON properties are ignored, so extra fields in the stored list do not stop
        // parsing.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        CtInfo ctInfo = mapper.readValue(latestCtInfoJson, CtInfo.class);

        // A JSON null document or a missing item list both become an empty stream, so the lookup
        // simply finds nothing.
        CtInfoItem infoItem = Optional.ofNullable(ctInfo)
                .map(CtInfo::getCtInfoItemList)
                .orElse(Collections.emptyList())
                .stream()
                .filter(item -> clusterName.equals(item.getName()))
                .findFirst().orElse(null);

        // The item's ip and port map onto clusterVip and clusterPort; the item's type is not
        // carried into CTBaseInfo.
        if (infoItem != null) {
            CTBaseInfo baseInfo = new CTBaseInfo();
            baseInfo.setClusterName(infoItem.getName());
            baseInfo.setHost(infoItem.getHost());
            baseInfo.setClusterVip(infoItem.getIp());
            baseInfo.setClusterPort(infoItem.getPort());
            baseInfo.setDisplayName(infoItem.getDisplayName());
            return baseInfo;
        } else {
            return null;
        }
    }

    /**
     * Get {@link CTRedisInfo} object from the redis input of the cluster's host
     * @param baseInfo the cluster's stored base info
     * @return
     * @throws KubeOperationException
     * @throws JsonProcessingException
     */
    private CTRedisInfo getRedisInfoFromConfigMap(CTBaseInfo baseInfo) throws KubeOperationException, JsonProcessingException {
        // Finds the redis block for the stored host and reads its password and port; returns null
        // whenever any piece is missing.
        V1ConfigMap configMap = this.configMapService.read(CONFIGMAP_NAME_CMS_LOGSTASH_REDIS, NAMESPACE_NAME);
        Map<String, String> configMapData = configMap.getData();
        if (configMapData == null) {
            return null;
        }
        String redisInfoStr = configMapData.get(CONFIGMAP_KEY_REDIS_INPUT);
        // A cluster with no stored host, such as one not registered yet, has no block to look up.
        if (StringUtils.isEmpty(redisInfoStr) || baseInfo == null || StringUtils.isEmpty(baseInfo.getHost())) {
            return null;
        }
        // Pattern.quote makes dots and other characters in the host match literally, and [^}]*
        // keeps the match inside one block, because blocks contain no inner braces.
        Matcher hostMatcher = Pattern.compile("redis\\s*\\{[^}]*host\\s*=>\\s*\"" + Pattern.quote(baseInfo.getHost()) + "\"[^}]*}")
                .matcher(redisInfoStr);
        if (!hostMatcher.find()) {
            return null;
        }
        // Narrowing to the matched block keeps the password and port patterns from reading another
        // host's block.
        redisInfoStr = hostMatcher.group();

        String password = null;
        Matcher passwordMatcher = REDIS_PASSWORD_PATTERN.matcher(redisInfoStr);
        if (passwordMatcher.find()) {
            password = passwordMatcher.group(1);
        }
        Integer port = null;
        Matcher portMatcher = REDIS_PORT_PATTERN.matcher(redisInfoStr);
        if (portMatcher.find()) {
            // Integer.valueOf throws NumberFormatException if the quoted port is not a plain
            // integer.
            port = Integer.valueOf(portMatcher.group(1));
        }

        CTRedisInfo info = new CTRedisInfo();
        info.setRedisPassword(password);
        info.setRedisPort(port);
        return info;
    }

    /**
     * Delete cluster information and related k8s resources
     * @param clusterName
     * @throws IOException
     * @throws KubeOperationException
     */
    public void unregisterCluster(String clusterName, String host) throws IOException, KubeOperationException {

        // remove cluster info from cms-ct-info configMap
        removeClusterFromCtInfoConfigMap(clusterName);

        // delete HeadlessServices
        deleteService(host);

        // delete Endpoint
        deleteEndpoint(host);

        // remove related cluster info from cms-ct-ssl secret
        removeClusterInfoFromCmsCtSslSecret(clusterName);

        // remove global acl
        updateGlobalAclInConfigMap();

        // remove frontend and backend
        deleteConfigMaps(clusterName);

        // remove redis input pipeline
        removeClusterFromLogstashInputPipline(host);
    }

    /**
     * Deletes the two HAProxy ConfigMaps, for example c1-frontend and c1-backend, each only when
     * read returns a non-null object.
     */
    private void deleteConfigMaps(String clusterName) throws KubeOperationException {
        List<String> configMapNameList = Arrays.asList(buildFrontendConfigMapName(clusterName), buildBackendConfigMapName(clusterName));
        for (String configMapName : configMapNameList) {
            if (Optional.ofNullable(this.configMapService.read(configMapName, NAMESPACE_NAME)).isPresent()) {
                this.configMapService.delete(configMapName, NAMESPACE_NAME);
            }
        }
    }

    /**
     * Shared naming rule: the frontend builder and deleteConfigMaps both rely on this suffix.
     */
    private String buildFrontendConfigMapName(String clusterName) {
        return clusterName + "-frontend";
    }

    /**
     * Also used as the HAProxy backend name, so the use_backend lines in the frontend point at the
     * backend built from the same cluster name.
     */
    private String buildBackendConfigMapName(String clusterName) {
        return clusterName + "-backend";
    }

    /**
     * A blank host means there is no Service to remove; a failure during delete is rethrown with
     * the host in the message.
     */
    private void deleteService(String host) throws KubeOperationException {
        if (StringUtils.isEmpty(host)) {
            return;
        }
        if (Optional.ofNullable(this.serviceService.read(host, NAMESPACE_NAME)).isPresent()) {
            try {
                this.serviceService.delete(host, NAMESPACE_NAME);
            } catch (Exception e) {
                throw new KubeOperationException("Delete service " + host + " failed.", e);
            }
        }
    }

    /**
     * Same existence check as for the Service, but a failure while deleting propagates without
     * being wrapped.
     */
    private void deleteEndpoint(String host) throws KubeOperationException {
        if (StringUtils.isEmpty(host)) {
            return;
        }
        if (Optional.ofNullable(this.endpointsService.read(host, NAMESPACE_NAME)).isPresent()) {
            this.endpointsService.delete(host, NAMESPACE_NAME);
        }
    }

    /**
     * Rebuild cms-ct-info json data
     * @param clusterName
     * @param oldBaseInfo
     * @param newBaseInfo
     * @throws IOException
     * @throws KubeOperationException
     */
    public void updateCtInfoConfigMap(String clusterName, CTBaseInfo oldBaseInfo, CTBaseInfo newBaseInfo) throws IOException, KubeOperationException {
        // A null request counts as empty, and when all four fields are blank the method returns
        // without writing anything, so no empty item is created.
        newBaseInfo = Optional.ofNullable(newBaseInfo).orElse(new CTBaseInfo());
        String newHost = newBaseInfo.getHost();
        String newClusterVip = newBaseInfo.getClusterVip();
        String newClusterPort = newBaseInfo.getClusterPort();
        String newDisplayName = newBaseInfo.getDisplayName();
        if (StringUtils.isBlank(newHost) && StringUtils.isBlank(newClusterVip) && StringUtils.isBlank(newClusterPort) && StringUtils.isBlank(newDisplayName)) {
            return;
        }

        oldBaseInfo = Optional.ofNullable(oldBaseInfo).orElse(new CTBaseInfo());
        String oldClusterName = oldBaseInfo.getClusterName();
        String oldHost = oldBaseInfo.getHost();
        String oldClusterVip = oldBaseInfo.getClusterVip();
        String oldClusterPort = oldBaseInfo.getClusterPort();
        String oldDisplayName = oldBaseInfo.getDisplayName();

        String finalClusterName = StringUtils.isNotBlank(clusterName) ? clusterName : oldClusterName;
        String finalHost = StringUtils.isNotBlank(newHost) ? newHost : oldHost;
        String finalClusterVip = StringUtils.isNotBlank(newClusterVip) ? newClusterVip : oldClusterVip;
        String finalClusterPort = StringUtils.isNotBlank(newClusterPort) ? newClusterPort : oldClusterPort;
        String finalDisplayName = StringUtils.isNotBlank(newDisplayName) ? newDisplayName : oldDisplayName;

        CTBaseInfo mergedBaseInfo = new CTBaseInfo();
        mergedBaseInfo.setClusterName(finalClusterName);
        mergedBaseInfo.setHost(finalHost);
        mergedBaseInfo.setClusterVip(finalClusterVip);
        mergedBaseInfo.setClusterPort(finalClusterPort);
        mergedBaseInfo.setDisplayName(finalDisplayName);

        // Reads the ConfigMap again and edits its data map in place, so other keys in the same
        // ConfigMap are written back unchanged.
        V1ConfigMap oldConfigMap = this.configMapService.read(CONFIGMAP_NAME_CMS_CT_INFO, NAMESPACE_NAME);
        Map<String, String> oldConfigMapData = oldConfigMap.getData();
        if (oldConfigMapData == null) {
            oldConfigMapData = new HashMap<>();
        }
        String oldCtInfoJson = oldConfigMapData.get(CONFIGMAP_KEY_CMS_CT_INFO_JSON);
        String newCtInfoJson = rebuildCtInfoJson(clusterName, oldCtInfoJson, mergedBaseInfo);
        // Replaces only when the text differs; because the rebuilt JSON is pretty-printed, stored
        // JSON with other formatting counts as a change even when the content is the same.
        if (!Objects.equals(oldCtInfoJson, newCtInfoJson)) {
            oldConfigMapData.put(CONFIGMAP_KEY_CMS_CT_INFO_JSON, newCtInfoJson);
            oldConfigMap.setData(oldConfigMapData);
            this.configMapService.replace(oldConfigMap);
        }
    }

    /**
     * Remove specific cluster information from cms-ct-info configMap
     * @param clusterName
     * @throws IOException
     * @throws KubeOperationException
     */
    public void removeClusterFromCtInfoConfigMap(String clusterName) throws IOException, KubeOperationException {
        // Does nothing when the ConfigMap has no data or the key is empty; otherwise it writes
        // back, even when no item matched.
        V1ConfigMap configMap = this.configMapService.read(CONFIGMAP_NAME_CMS_CT_INFO, NAMESPACE_NAME);
        Map<String, String> configMapData = configMap.getData();
        if (configMapData == null) {
            return;
        }
        String ctInfoJson = configMapData.get(CONFIGMAP_KEY_CMS_CT_INFO_JSON);
        if (StringUtils.isEmpty(ctInfoJson)) {
            return;
        }
        // Comes back as the original string when no item has this name, so the replace writes the
        // same content.
        String value = rebuildRemovedCtInfoJson(ctInfoJson, clusterName);
        configMapData.put(CONFIGMAP_KEY_CMS_CT_INFO_JSON, value);
        configMap.setData(configMapData);
        this.configMapService.replace(configMap);
    }

    /**
     * @param clusterName
     * @param oldCtInfoJson
     * @param mergedBaseInfo
     * @return
     * @throws JsonProcessingException
     */
    private String rebuildCtInfoJson(String clusterName, String oldCtInfoJson, CTBaseInfo mergedBaseInfo) throws JsonProcessingException {
        // NON_NULL drops null fields from the written JSON, and unknown properties are ignored
        // when reading, like the other cms-ct-info readers.
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        CtInfo ctInfo;
        if (StringUtils.isNotEmpty(oldCtInfoJson)) {
            ctInfo = mapper.readValue(oldCtInfoJson, CtInfo.class);
        } else {
            ctInfo = new CtInfo();
        }
        // True means no item with this name exists, so a new one must be appended.
        boolean shouldCreateItem = updateExistCtInfoItem(clusterName, ctInfo, mergedBaseInfo);

        if (shouldCreateItem) {
            // New items are always typed EXTERNAL and take the merged name, which is the
            // clusterName argument unless that was blank.
            CtInfoItem item = new CtInfoItem(
                    mergedBaseInfo.getClusterName(),
                    ClusterType.EXTERNAL.getVal(),
                    mergedBaseInfo.getHost(),
                    mergedBaseInfo.getClusterVip(),
                    mergedBaseInfo.getClusterPort(),
                    mergedBaseInfo.getDisplayName()
            );
            ctInfo.getCtInfoItemList().add(item);
        }
        // Pretty-printed output is what updateCtInfoConfigMap compares against the stored text.
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(ctInfo);
    }

    /**
     * update existing cluster info
     * @param clusterName
     * @param oldCtInfo
     * @param ctBaseInfo
     * @return {@code true} if not found the cluster info, otherwise {@code false}
     */
    private boolean updateExistCtInfoItem(String clusterName, CtInfo oldCtInfo, CTBaseInfo ctBaseInfo) {
        // Updates only the first item with a matching name because of the break, and forces its
        // type to EXTERNAL even if it was LOCAL; the values already fall back to stored ones
        // through the merge.
        boolean shouldCreateItem = true;
        List<CtInfoItem> itemList = oldCtInfo.getCtInfoItemList();
        for (CtInfoItem item : itemList) {
            if (!clusterName.equals(item.getName())) {
                continue;
            }
            shouldCreateItem = false;
            item.setType(ClusterType.EXTERNAL.getVal());
            item.setHost(ctBaseInfo.getHost());
            item.setIp(ctBaseInfo.getClusterVip());
            item.setPort(ctBaseInfo.getClusterPort());
            item.setDisplayName(ctBaseInfo.getDisplayName());
            break;
        }
        return shouldCreateItem;
    }

    /**
     * remove cluster info and rebuild json
     * @param ctInfoJson
     * @param clusterName
     * @return
     * @throws JsonProcessingException
     */
    private String rebuildRemovedCtInfoJson(String ctInfoJson, String clusterName) throws JsonProcessingException {
        // Unlike the update, this loop goes through the whole list, so every item with the name is
        // removed, duplicates included.
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        CtInfo ctInfo = mapper.readValue(ctInfoJson, CtInfo.class);
        List<CtInfoItem> itemList = ctInfo.getCtInfoItemList();
        boolean removeItem = false;
        // remove item in list
        for (Iterator<CtInfoItem> it = itemList.iterator(); it.hasNext();) {
            CtInfoItem item = it.next();
            if (clusterName.equals(item.getName())) {
                it.remove();
                removeItem = true;
            }
        }
        // rebuild json
        if (removeItem) {
            // Serializes again only when something was removed, so the stored formatting is kept
            // when nothing matched.
            ctInfoJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(ctInfo);
        }
        return ctInfoJson;
    }

    /**
     * Create or update HeadlessServices and endpoint
     * @param ctBaseInfo
     * @throws KubeOperationException
     */
    public void createOrUpdateEndpointAndService(CTBaseInfo ctBaseInfo, CTRedisInfo redisInfo) throws KubeOperationException {
        // Service and Endpoints are both named after the host; the Service has no selector, and
        // Kubernetes links a selector-less Service to the Endpoints object of the same name.
        String host = ctBaseInfo.getHost();

        // delete from kubernetes if it already exists
        if (this.serviceService.exist(host, NAMESPACE_NAME)) {
            try {
                // A failed Service delete is only logged, so re-creation still goes ahead; a
                // failed Endpoints delete propagates and stops the method.
                this.serviceService.delete(host, NAMESPACE_NAME);
            } catch (Exception e) {
                logger.warn( "", e);
            }
        }
        if (this.endpointsService.exist(host, NAMESPACE_NAME)) {
            this.endpointsService.delete(host, NAMESPACE_NAME);
        }
        // create endpoint and servers
        String endpointYaml = buildEndpointYaml(ctBaseInfo, redisInfo);
        // Delete-then-create instead of update; the Endpoints are created before the Service that
        // depends on them.
        this.endpointsService.create(endpointYaml);

        String serviceYaml = buildHeadlessServices(ctBaseInfo, redisInfo);
        this.serviceService.create(serviceYaml);
    }

    /**
     * Build endpoint yaml with https and redis ports
     * @param baseInfo
     * @param redisInfo
     * @return
     */
    private String buildEndpointYaml(CTBaseInfo baseInfo, CTRedisInfo redisInfo) {
        String endpointName = baseInfo.getHost();
        String clusterVip = baseInfo.getClusterVip();
        String clusterPort = baseInfo.getClusterPort();
        Integer redisPort = redisInfo.getRedisPort();
        return "kind: " + KubeResEnum.ENDPOINTS.getVal() + "\n" +
                "metadata:\n" +
                "  name: " + yamlString(endpointName) + "\n" +
                "  namespace: " + NAMESPACE_NAME + "\n" +
                "subsets:\n" +
                "  - addresses:\n" +
                "      - ip: " + yamlString(clusterVip) + "\n" +
                "    ports:\n" +
                "      - name: https\n" +
                "        port: " + yamlPort(clusterPort) + "\n" +
                "        protocol: TCP\n" +
                "      - name: redis\n" +
                "        port: "+ yamlPort(redisPort) + "\n" +
                "        protocol: TCP";
    }

    /**
     * Build kubernetes server resources
     * @param baseInfo
     * @param redisInfo
     * @return
     */
    private String buildHeadlessServices(CTBaseInfo baseInfo, CTRedisInfo redisInfo) {
        // clusterIP None makes the Service headless; port and targetPort are equal for both https
        // and redis, and the addresses come from the Endpoints built above.
        String serviceName = baseInfo.getHost();
        String clusterPort = baseInfo.getClusterPort();
        Integer redisPort = redisInfo.getRedisPort();

        return "kind: " + KubeResEnum.SERVICE.getVal() + "\n" +
                "metadata:\n" +
                "  name: " + yamlString(serviceName) + "\n" +
                "  namespace: " + NAMESPACE_NAME + "\n" +
                "spec:\n" +
                "  ports:\n" +
                "    - name: https\n" +
                "      protocol: TCP\n" +
                "      port: " + yamlPort(clusterPort) + "\n" +
                "      targetPort: " + yamlPort(clusterPort) + "\n" +
                "    - name: redis\n" +
                "      protocol: TCP\n" +
                "      port: " + yamlPort(redisPort) + "\n" +
                "      targetPort: "+ yamlPort(redisPort) + "\n" +
                "  clusterIP: None\n";
    }

    /**
     * Update {@value SECRET_CMS_CT_SSL} with new informaion
     * @param clusterName
     * @param ctCertInfo
     * @param kubeInfo
     * @throws KubeOperationException
     */
    public void updateCmsCtSslSecret(String clusterName, CTCertInfo ctCertInfo, CTKubeInfo kubeInfo) throws KubeOperationException {
        // The Secret is not patched when no non-blank value was given.
        List<String> patcherList = buildSecretPatcherList(clusterName, ctCertInfo, kubeInfo);
        if (patcherList.size() > 0) {
            this.secretService.patch(SECRET_CMS_CT_SSL, NAMESPACE_NAME, patcherList);
        }
    }

    /**
     * Build Secret Patch list
     * @param clusterName
     * @param ctCertInfo
     * @param kubeInfo
     * @return
     */
    private List<String> buildSecretPatcherList(String clusterName, CTCertInfo ctCertInfo, CTKubeInfo kubeInfo) {
        // Each supplied field becomes one add operation under the cluster-prefixed key; blank
        // values are filtered out so absent fields leave existing keys alone, and add on an
        // existing key replaces it. Example: cluster c1 with only appPem gives one operation on
        // /data/c1.app.pem.
        Map<String, String> secretsMap = new HashMap<>();
        if (ctCertInfo != null) {
            secretsMap.put("client.pem", ctCertInfo.getClientPem());
            secretsMap.put("app.pem", ctCertInfo.getAppPem());
            secretsMap.put("client_auth_keystorejks", ctCertInfo.getClientAuthKeystorejks());
            secretsMap.put("cms_fingerprint", ctCertInfo.getCmsFingerprint());
            secretsMap.put("cms_truststorejks", ctCertInfo.getCmsTruststorejks());
            secretsMap.put("keystorepass", ctCertInfo.getKeystorepass());
        }
        if (kubeInfo != null) {
            secretsMap.put("cms_common_kubeconfig", kubeInfo.getCmsCommonKubeconfig());
        }
        // Values go into the Secret's data field exactly as received; HashMap iteration leaves the
        // order of the operations unspecified, which does not matter because their paths are
        // distinct.
        return secretsMap.entrySet().stream()
            .filter(entry -> StringUtils.isNotBlank(entry.getValue()))
            .map(entry -> jsonPatchOp("add", "/data/" + jsonPointerToken(clusterName + "." + entry.getKey()), entry.getValue()))
            .collect(Collectors.toList());
    }

    /**
     * Delete specific cluster related data and cert in {@value SECRET_CMS_CT_SSL}
     * @param clusterName
     * @throws KubeOperationException
     */
    public void removeClusterInfoFromCmsCtSslSecret(String clusterName) throws KubeOperationException {
        // Reads the Secret first because a JSON Patch remove fails on a path that does not exist;
        // only keys that are present get a remove operation.
        V1Secret secret = this.secretService.read(SECRET_CMS_CT_SSL, NAMESPACE_NAME);
        Map secretData = secret.getData();
        List<String> patcherList = buildSecretRemovePatcherList(clusterName, secretData);
        this.secretService.patch(SECRET_CMS_CT_SSL, NAMESPACE_NAME, patcherList);
    }

    /**
     * Build Secret remove patcher list
     *
     * @param clusterName
     * @param secretData
     * @return
     */
    private List<String> buildSecretRemovePatcherList(String clusterName, Map secretData) {
        // The same seven suffixes that buildSecretPatcherList writes, so registration and removal
        // cover the same keys.
        List<String> pathList = new ArrayList<>();
        pathList.add("client.pem");
        pathList.add("app.pem");
        pathList.add("client_auth_keystorejks");
        pathList.add("cms_fingerprint");
        pathList.add("cms_truststorejks");
        pathList.add("keystorepass");
        pathList.add("cms_common_kubeconfig");

        List<String> patcherList = new ArrayList<>();
        pathList.stream()
            .filter(item -> secretData.containsKey(clusterName + "." + item))
            .forEach(path -> patcherList.add(jsonPatchOp("remove", "/data/" + jsonPointerToken(clusterName + "." + path), null)));

        return patcherList;
    }

    /**
     * Update haproxy configMaps (global acl, backend and frontend)
     * @param clusterName
     * @param newBaseInfo
     * @throws JsonProcessingException
     * @throws KubeOperationException
     */
    public void updateHaproxyConfig(String clusterName, CTBaseInfo oldBaseInfo, CTBaseInfo newBaseInfo) throws JsonProcessingException, KubeOperationException {
        // With no base info none of the three HAProxy ConfigMaps changes; otherwise the ACL is
        // refreshed first, then the backend, then the frontend.
        if (newBaseInfo == null) {
            return;
        }
        // update Global acl
        updateGlobalAclInConfigMap();

        // update backend
        createCtInfoBackend(clusterName, newBaseInfo, oldBaseInfo);

        // update frontend
        createCtInfoFrontend(clusterName);
    }

    /**
     * Update Global acl data
     * @throws JsonProcessingException
     * @throws KubeOperationException
     */
    private void updateGlobalAclInConfigMap() throws JsonProcessingException, KubeOperationException {
        // check cluster num from cms-ct-info configMap
        V1ConfigMap configMap = this.configMapService.read(CONFIGMAP_NAME_CMS_CT_INFO, NAMESPACE_NAME);
        // Runs after cms-ct-info has been changed, both on registration and on unregistration, so
        // the flags reflect the current list.
        Map<String, String> configMapData = configMap.getData();
        String ctInfoJson = configMapData == null ? null : configMapData.get(CONFIGMAP_KEY_CMS_CT_INFO_JSON);

        // result
        String onlySingleLocal = "always_false";
        // Both flags stay always_false for zero or several clusters; only a list of exactly one
        // cluster turns one of them to always_true, with the type compared case-insensitively.
        String onlySingleExternal = "always_false";

        if (StringUtils.isNotEmpty(ctInfoJson)) {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            CtInfo ctInfo = mapper.readValue(ctInfoJson, CtInfo.class);
            List<CtInfoItem> itemList = ctInfo.getCtInfoItemList();
            if (itemList.size() == 1) {
                // if there is only one CT, which may be LOCAL or EXTERNAL, mark which one it is
                String type = itemList.get(0).getType();
                if (ClusterType.LOCAL.getVal().equalsIgnoreCase(type)) {
                    onlySingleLocal = "always_true";
                } else if (ClusterType.EXTERNAL.getVal().equalsIgnoreCase(type)) {
                    onlySingleExternal = "always_true";
                }
            }
        }

        // Only an existing ACL ConfigMap is updated; if read returns null, nothing is created.
        String ctAclConfigName = "cms-ct-acl-configmap";

        V1ConfigMap ctAclConfigMap = this.configMapService.read(ctAclConfigName, NAMESPACE_NAME);
        if (ctAclConfigMap != null) {
            Map<String, String> dataMap = ctAclConfigMap.getData();
            if (dataMap == null) {
                dataMap = new HashMap<>();
            }
            String globalCtAclStr = "globalCtAcl";
            String oldAclStr = dataMap.get(globalCtAclStr);
            // The second line's eight-space indent matches the indentation of the frontend rules
            // built below.
            String newAclStr = "acl single_ct_and_is_local " + onlySingleLocal + "\n" +
                    "        acl single_ct_and_is_external " + onlySingleExternal;
            // Skips the replace when the ACL text is already current.
            if (!Objects.equals(oldAclStr, newAclStr)) {
                dataMap.put(globalCtAclStr, newAclStr);
                ctAclConfigMap.setData(dataMap);
                configMapService.replace(ctAclConfigMap);
            }
        }
    }

    /**
     * Create or replace the frontend configMap
     * @param clusterName
     * @throws KubeOperationException
     */
    private void createCtInfoFrontend(String clusterName) throws KubeOperationException {
        // createOrReplace overwrites an earlier frontend, so registering the same name again is
        // repeatable.
        String frontendYaml = buildCtInfoFrontendConfigMap(clusterName);
        this.configMapService.createOrReplace(frontendYaml);
    }

    /**
     * Build Frontend ConfigMap Yaml
     * @param clusterName
     * @return
     */
    private String buildCtInfoFrontendConfigMap(String clusterName) {
        String label = "ext-ct-frontend";
        String locationParam = "ct-location";
        // For cluster c1 this declares acl-c1, true when the ct-location URL parameter equals c1,
        // and sends content_access_url or fileuploader_url requests to c1-backend, either when the
        // location matches or when the only registered cluster is external.
        String frontend = "acl acl-" + clusterName + " urlp(" + locationParam + ") " + clusterName + "\n" +
                "        use_backend " + buildBackendConfigMapName(clusterName) + " if content_access_url acl-" + clusterName + "\n" +
                "        use_backend " + buildBackendConfigMapName(clusterName) + " if fileuploader_url acl-" + clusterName + "\n" +
                "        use_backend " + buildBackendConfigMapName(clusterName) + " if content_access_url single_ct_and_is_external\n" +
                "        use_backend " + buildBackendConfigMapName(clusterName) + " if fileuploader_url single_ct_and_is_external";
        return "kind: " + KubeResEnum.CONFIGMAP.getVal() + "\n" +
                "metadata:\n" +
                "  labels:\n" +
                "    cm: " + label + "\n" +
                "  name: " + yamlString(buildFrontendConfigMapName(clusterName)) + "\n" +
                "  namespace: " + NAMESPACE_NAME + "\n" +
                "data:\n" +
                "  frontend: " + yamlString(frontend);
    }

    /**
     * create data for server part in {@code haproxy.cfg}
     * @param clusterName
     * @param newBaseInfo
     * @param oldBaseInfo
     * @throws KubeOperationException
     */
    private void createCtInfoBackend(String clusterName, CTBaseInfo newBaseInfo, CTBaseInfo oldBaseInfo) throws KubeOperationException {
        // Does nothing when neither host nor port was sent; otherwise each falls back to the
        // stored value.
        String newHost = newBaseInfo.getHost();
        String newPort = newBaseInfo.getClusterPort();
        if (StringUtils.isBlank(newHost) && StringUtils.isBlank(newPort)) {
            return;
        }

        oldBaseInfo = Optional.ofNullable(oldBaseInfo).orElse(new CTBaseInfo());
        String oldHost = oldBaseInfo.getHost();
        String oldPort = oldBaseInfo.getClusterPort();

        String finalHost = StringUtils.isNotBlank(newHost)? newHost : oldHost;
        String finalPort = StringUtils.isNotBlank(newPort)? newPort : oldPort;

        // host and port are both required
        if (StringUtils.isAnyBlank(finalHost, finalPort)) {
            return;
        }
        String backendYaml = buildCtInfoBackendConfigMap(clusterName, finalHost, finalPort);
        this.configMapService.createOrReplace(backendYaml);
    }

    /**
     * build yaml for creating or replacing in K8s
     * @return
     */
    private String buildCtInfoBackendConfigMap(String clusterName, String host, String port) {
        String kind = KubeResEnum.CONFIGMAP.getVal();
        String label = "ext-ct-backend";
        String ctLocationName = "ct-location";
        // The backend removes the ct-location=value pair from the request URI before forwarding,
        // and connects over TLS to host:port with client certificate <name>.client.pem and CA file
        // <name>.app.pem, the same suffixes the Secret keys use; the server is health-checked
        // every 5 seconds.
        String backend = "backend " + buildBackendConfigMapName(clusterName) + "\n" +
                "  mode http\n" +
                "    option forwardfor\n" +
                "    http-request replace-uri ([^/:]*://[^?]*)?([^&]*)([&]?)" + ctLocationName + "=[^&]*(.*) \\1\\2\\3\\4\n" +
                "    server ext-server-" + clusterName + " " + host + ":" + port + " ssl crt /usr/local/etc/haproxy/ct-ssl/" + clusterName + ".client.pem ca-file /usr/local/etc/haproxy/ct-ssl/" + clusterName + ".app.pem verify required check inter 5s";
        return "kind: " + kind + "\n" +
                "metadata:\n" +
                "  labels:\n" +
                "    cm: " + label + "\n" +
                "  name: " + yamlString(buildBackendConfigMapName(clusterName)) + "\n" +
                "  namespace: " + NAMESPACE_NAME + "\n" +
                "data:\n" +
                "  backend: " + yamlString(backend);

    }

    /**
     * Update Redis input pipeline {@link #CONFIGMAP_KEY_REDIS_INPUT}
     * <pre>{@code
     *  redis {
     *    host        =>    "enterprise-service"
     *    port        =>    "6379"
     *    data_type   =>    "list"
     *    password    =>    "<password>"
     *    key         =>    "logstash"
     *    threads     =>    "5"
     *  }
     * }</pre>
     * @param oldBaseInfo
     * @param newBaseInfo
     * @throws KubeOperationException
     */
    public void updateLogstashInputPipeline(CTBaseInfo oldBaseInfo, CTBaseInfo newBaseInfo, CTRedisInfo oldRedisInfo, CTRedisInfo newRedisInfo) throws KubeOperationException {
        // Returns early when the request carries no host, password or port; otherwise each value
        // falls back to the stored one, and all three must be known before the pipeline is edited.
        newBaseInfo = Optional.ofNullable(newBaseInfo).orElse(new CTBaseInfo());
        newRedisInfo = Optional.ofNullable(newRedisInfo).orElse(new CTRedisInfo());
        String newHost = newBaseInfo.getHost();
        String newPassword = newRedisInfo.getRedisPassword();
        Integer newPort = newRedisInfo.getRedisPort();
        if (StringUtils.isEmpty(newHost) && StringUtils.isEmpty(newPassword) && newPort == null) {
            return;
        }

        oldBaseInfo = Optional.ofNullable(oldBaseInfo).orElse(new CTBaseInfo());
        oldRedisInfo = Optional.ofNullable(oldRedisInfo).orElse(new CTRedisInfo());
        String oldHost = oldBaseInfo.getHost();
        String oldPassword = oldRedisInfo.getRedisPassword();
        Integer oldPort = oldRedisInfo.getRedisPort();

        String finalHost = StringUtils.isNotBlank(newHost)? newHost : oldHost;
        String finalPassword = StringUtils.isNotBlank(newPassword)? newPassword : oldPassword;
        Integer finalPort = newPort != null? newPort : oldPort;

        // Host, Password and Port must exist.
        if (StringUtils.isAnyBlank(finalHost, finalPassword) || finalPort == null) {
            return;
        }

        // A missing pipeline ConfigMap is logged and skipped instead of failing registration.
        V1ConfigMap oldConfigMap = this.configMapService.read(CONFIGMAP_NAME_CMS_LOGSTASH_REDIS, NAMESPACE_NAME);
        if (oldConfigMap == null) {
            logger.warn("Can't find the configmap: " + CONFIGMAP_NAME_CMS_LOGSTASH_REDIS + " to update, Skipping.");
            return;
        }
        Map<String, String> oldConfigMapData = oldConfigMap.getData();
        if (oldConfigMapData == null) {
            oldConfigMapData = new HashMap<>();
        }
        String oldRedisInputData = oldConfigMapData.get(CONFIGMAP_KEY_REDIS_INPUT);

        // Parsed into maps so blocks can be removed and added by host instead of by editing text.
        Map<String, List<Map<String, Object>>> dataMap = convertRedisInputToMap(oldRedisInputData);
        List<Map<String, Object>> oldInputList = dataMap.get("input");
        if (oldInputList == null) {
            oldInputList = new ArrayList<>();
        }

        // delete old configure
        oldInputList.removeIf(inputItem -> inputItem.get("host")!=null && inputItem.get("host").equals(oldHost));

        // add Map(input)
        Map<String, Object> newItem = new LinkedHashMap<>();
        newItem.put("host", finalHost);
        newItem.put("port", finalPort);
        newItem.put("data_type", "list");
        newItem.put("password", finalPassword);
        newItem.put("key", "logstash");
        // key and threads are fixed values; the Integer port and threads become quoted strings
        // when rendered.
        newItem.put("threads", 5);
        oldInputList.add(newItem);
        dataMap.put("input", oldInputList);

        String resConf = convertRedisInputToOriginalFormat(dataMap);

        // build up patch data and replace
        List<String> patcherList = Collections.singletonList(jsonPatchOp("replace", "/data/" + jsonPointerToken(CONFIGMAP_KEY_REDIS_INPUT), resConf));
        this.configMapService.patch(CONFIGMAP_NAME_CMS_LOGSTASH_REDIS, NAMESPACE_NAME, patcherList);
    }

    /**
     * Remove Redis input pipeline config
     * @param host
     */
    public void removeClusterFromLogstashInputPipline(String host) throws KubeOperationException {
        // Removes every block whose host equals the argument; a null host removes none, but the
        // re-rendered text is still patched back.
        V1ConfigMap configMap = this.configMapService.read(CONFIGMAP_NAME_CMS_LOGSTASH_REDIS, NAMESPACE_NAME);
        if (configMap == null) {
            logger.warn("Can't find the configmap: " + CONFIGMAP_NAME_CMS_LOGSTASH_REDIS + " to update, Skipping.");
            return;
        }
        Map<String, String> configMapData = configMap.getData();
        if (configMapData == null) {
            configMapData = new HashMap<>();
        }
        String redisInputData = configMapData.get(CONFIGMAP_KEY_REDIS_INPUT);

        Map<String, List<Map<String, Object>>> dataMap = convertRedisInputToMap(redisInputData);

        List<Map<String, Object>> inputList = dataMap.get("input");
        if (inputList == null) {
            inputList = new ArrayList<>();
        }
        for (Iterator<Map<String, Object>> it = inputList.iterator(); it.hasNext(); ) {
            Map<String, Object> inputItem = it.next();
            if (host != null && host.equals(inputItem.get("host"))) {
                it.remove();
            }
        }
        dataMap.put("input", inputList);

        String resConf = convertRedisInputToOriginalFormat(dataMap);

        List<String> patcherList = Collections.singletonList(jsonPatchOp("replace", "/data/" + jsonPointerToken(CONFIGMAP_KEY_REDIS_INPUT), resConf));
        this.configMapService.patch(CONFIGMAP_NAME_CMS_LOGSTASH_REDIS, NAMESPACE_NAME, patcherList);
    }

    /**
     * Convert redis input conf file to data map
     * @param conf
     * @return
     */
    private Map<String, List<Map<String,Object>>> convertRedisInputToMap(String conf) {
        // Turns the brace syntax into YAML. For input { redis { host => "h" } } the first rule,
        // anchored at the start of the string, gives input:, the second gives - redis:, => becomes
        // a colon and braces vanish; host then sits at the indent of redis, so each list item is
        // one map holding redis: null, host and the other keys.
        Map<String, List<Map<String,Object>>> map = new HashMap<>();
        if (StringUtils.isNotEmpty(conf)) {
            // convert to snakeyaml format: "input {" -> "input:"
            conf = conf.replaceAll("(^[\\w]+)[\\s]*\\{", "$1:");
            // convert to snakeyaml format: "redis {"
            conf = conf.replaceAll("([\\w]+)[\\s]*\\{", "- $1:");
            // convert to snakeyaml format: "=>"
            conf = conf.replace("=>", ":");
            // conver to snakeyaml format: delete "}"
            conf = conf.replace("}", "");

            // Quoted values stay strings, so a parsed port is the string "6379", while blocks
            // added by updateLogstashInputPipeline hold an Integer; only host is ever compared.
            map = new Yaml().load(conf);
        }
        return map;
    }

    /**
     * Convert map to origin redis input format
     * @param map
     * @return
     */
    private String convertRedisInputToOriginalFormat(Map<String, List<Map<String,Object>>> map) {
        // Both callers first put a non-null list under input; each item becomes a redis block with
        // every value quoted, and a missing key is printed as null by the %s format.
        List<Map<String, Object>> list = map.get("input");
        // An empty list still yields a valid empty section, input { followed by }, because the
        // prefix and suffix are always written.
        return list.stream()
                .map(item -> String.format(
                        "  redis {\n" +
                                "    host        =>    \"%s\"\n" +
                                "    port        =>    \"%s\"\n" +
                                "    data_type   =>    \"%s\"\n" +
                                "    password    =>    \"%s\"\n" +
                                "    key         =>    \"%s\"\n" +
                                "    threads     =>    \"%s\"\n" +
                                "  }\n",
                        item.get("host"),
                        item.get("port"),
                        item.get("data_type"),
                        item.get("password"),
                        item.get("key"),
                        item.get("threads")))
                .collect(Collectors.joining("", "input {\n", "}"));
    }
}
