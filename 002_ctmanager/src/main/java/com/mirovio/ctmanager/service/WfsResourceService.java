/*
 * Wraps the workflow service's REST endpoints for resources under /workflow/resources, sending
 * every request through one shared HTTP client with the same JSON headers. Lookups by name or
 * prefix fetch the whole listing and filter it in memory, while lookups by id call the
 * single-resource endpoint. Update and delete first ask for the resource to go offline, then poll
 * its operational state every 10 seconds for up to 300 seconds, and send the PUT or DELETE only
 * once it reports Offline. Mutating calls log failures instead of throwing. A 503 reply, or a
 * failed offline wait, sets the global sync flag so a later sync can repair the resource.
 */
package com.mirovio.ctmanager.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirovio.ctmanager.constant.AppConstants;
import com.mirovio.ctmanager.model.po.ResourceListResp;
import com.mirovio.ctmanager.model.po.ResourceListRespItem;
import com.mirovio.ctmanager.model.po.ResourceResp;
import com.mirovio.neptune.common.http.CommonHttpClient;
import com.mirovio.neptune.common.http.ResponseEntity;
import com.mirovio.neptune.common.http.util.HttpMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class WfsResourceService {
    
    private static final Logger logger = LoggerFactory.getLogger(WfsResourceService.class);
    /**
     * Relative path shared by every request below; each call appends an id segment, an action path
     * or a query string.
     */
    private static final String RESOURCE_BASE_URL = "/workflow/resources";
    /**
     * Poll step and total budget for the offline wait. With 300 / 10 the wait makes at most 30
     * state checks and sleeps 10 seconds after each failed one.
     */
    private static final int CHECK_INTERVAL_SECONDS = 10;
    private static final int CHECK_TIMEOUT_SECONDS = 300;//5m
    /**
     * Mutable static map that the static block fills once and passes to every request, so any
     * change to it affects the headers of all calls.
     */
    private static final Map<String, String> COMMON_HEADER = new HashMap<>();
    /**
     * One client per service instance, with both builder timeouts set to 60 * 1000; no other
     * timeout is set here.
     */
    private CommonHttpClient httpClient = new CommonHttpClient.CommonHttpClientBuilder().connectionRequestTimeOut(60 * 1000)
            .connectionTimeOut(60 * 1000).build();
    
    static {
        // Requests and responses are JSON, and the version header is sent on every call.
        COMMON_HEADER.put("Content-Type", "application/json");
        COMMON_HEADER.put("Accept", "application/json");
        COMMON_HEADER.put("X-API-VERSION", "1");
    }

    /**
     * count the number of resources based on a prefix
     * 
     * @param namePattern the prefix of resources
     * @return the number of resources
     * @throws Exception if any error occurred 
     */
    public Integer countResourceByPattern(String namePattern) throws Exception {  
        // Counts by fetching the full listing, so a non-200 listing throws instead of yielding 0.
        // A null deserialized listing gives 0.
        return getResourceListByPattern(namePattern).size();
    }

    /**
     * get a list of resources based on a prefix
     * 
     * @param namePattern the prefix of resources
     * @return a list of resource whose name start with the prefix
     * @throws Exception if any error occurred 
     */
    public List<ResourceListRespItem> getResourceListByPattern(String namePattern) throws Exception {  
        // The match is a plain string prefix, not a pattern. For example, prefix "res-" matches
        // "res-1" and "res-12" alike.
        ResourceListResp resourceListResp = listWfsResources();
        List<ResourceListRespItem> itemList = new ArrayList<>();
        
        // The listing is null only when the body deserializes to JSON null; in that case the
        // result is an empty list.
        if (resourceListResp != null) {
            List<ResourceListRespItem> resourceList = resourceListResp.getResources();
            itemList = resourceList.stream().filter(item -> item.getName().startsWith(namePattern)).collect(Collectors.toList());
        }
        
        return itemList;
    }
    
    /**
     * Returns the full detail of one resource. Any status other than 200, including a missing id,
     * throws an Exception carrying the status and body. The offline wait and the sync service's
     * update path both rely on it.
     */
    public ResourceResp getResourceById(Integer id) throws Exception {
        String url = RESOURCE_BASE_URL + "/" + id;
        ResponseEntity entity = httpClient.sendHttpRequest(url, null, HttpMethod.GET, COMMON_HEADER);
        if (entity.getStatusCode() == HttpStatus.OK.value()) {
            ObjectMapper mapper = new ObjectMapper();
            // Response fields with no matching property are ignored rather than failing the read,
            // but they are also dropped. A ResourceResp that is later serialized back for a PUT
            // therefore carries only its mapped fields.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.readValue(entity.getBody(), ResourceResp.class);
        }
        throw new Exception(String.format("Get resource failed. response code:%s, message:%s", entity.getStatusCode(), entity.getBody()));
    }

    /**
     * Get a WFS resource by resource name.
     *
     * @param name resource name
     * @return null if the resource is not exist, otherwise return the detail of resource.
     * @throws Exception if any error occurred
     */
    public ResourceListRespItem getResourceByName(String name) throws Exception {
        // Exact, case-sensitive name match against the full listing. If several entries share a
        // name, findAny may return any of them.
        ResourceListResp resourceListResp = listWfsResources();
        
        if (resourceListResp != null) {
            Optional<ResourceListRespItem> first = resourceListResp.getResources().stream().filter(item -> name.equals(item.getName())).findAny();
            if (first.isPresent()) {
                return first.get();
            }
        }
        
        return null;
    }

    /**
     * Sends a single request with count=10000 and does no paging, so every name and prefix lookup
     * sees only what this one response contains.
     */
    public ResourceListResp listWfsResources() throws Exception {
        String url = RESOURCE_BASE_URL + "?count=10000";
        ResponseEntity entity = httpClient.sendHttpRequest(url, null, HttpMethod.GET, COMMON_HEADER);
        if (entity.getStatusCode() == HttpStatus.OK.value()) {
            String jsonResp = entity.getBody();
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.readValue(jsonResp, ResourceListResp.class);
        }       
        throw new Exception(String.format("Get resource failed. response code:%s, message:%s", entity.getStatusCode(), entity.getBody()));
    }
    
    /**
     * Light probe that lists one item. A non-200 status is logged and reported as false rather
     * than thrown.
     */
    public boolean isOK() {
        String url = RESOURCE_BASE_URL + "?count=1";
        ResponseEntity entity = httpClient.sendHttpRequest(url, null, HttpMethod.GET, COMMON_HEADER);
        if (entity.getStatusCode() == HttpStatus.OK.value()) {
            return true;
        }
        logger.error(String.format("Test resource api failed. response code:%s, message:%s", entity.getStatusCode(), entity.getBody()));        
        return false;
    }

    /**
     * Only status 200 counts as success. Other statuses are logged, and only a 503 also sets the
     * sync flag; the caller gets no result either way.
     */
    public void createResource(String resourceName, String body) {
        ResponseEntity entity = httpClient.sendHttpRequest(RESOURCE_BASE_URL, body, HttpMethod.POST, COMMON_HEADER);
        int statusCode = entity.getStatusCode();
        if (statusCode != HttpStatus.OK.value()) {
            logger.error("create resource {} failed. response code:{}, message:{}", resourceName,
                    statusCode, entity.getBody());
            setSyncFlag(resourceName, statusCode);
        } else {
            logger.info("Resource {} success created.", resourceName);
        }
    }

    public void updateResource(String resourceName, Integer id, String body) {
        // take the resource offline first and wait until it is offline
        takeOffline(resourceName, id);
        // The wait runs whether or not takeOffline succeeded. A false result, from timeout or a
        // failed lookup, is treated as the service being unavailable, so the sync flag is set.
        boolean isOperationalOffline = waitCompletedOffline(id, CHECK_TIMEOUT_SECONDS);
        if (!isOperationalOffline) {
            setSyncFlag(resourceName, HttpStatus.SERVICE_UNAVAILABLE.value());
            logger.error("Update resource {} failed. OperationalState is not Offline", resourceName);
            return;
        }
        logger.info("Resource {} take offline successfully.", resourceName);

        String url = RESOURCE_BASE_URL + "/" + id;
        // Sent only after the resource reports Offline; the body replaces the resource's
        // definition at this id.
        ResponseEntity entity = httpClient.sendHttpRequest(url, body, HttpMethod.PUT, COMMON_HEADER);
        int statusCode = entity.getStatusCode();
        if (statusCode != HttpStatus.OK.value()) {
            logger.error("Update resource {} failed. response code:{}, message:{}",
                    resourceName, statusCode, entity.getBody());
            setSyncFlag(resourceName, statusCode);
        } else {
            logger.info("Resource {} success updated.", resourceName);
        }
    }

    public void deleteResource(String resourceName, Integer id) {
        // take the resource offline first and wait until it is offline
        takeOffline(resourceName, id);
        // Same offline-then-wait sequence as the update, so a delete can also block for up to
        // about 300 seconds.
        boolean isOperationalOffline = waitCompletedOffline(id, CHECK_TIMEOUT_SECONDS);
        if (!isOperationalOffline) {
            setSyncFlag(resourceName, HttpStatus.SERVICE_UNAVAILABLE.value());
            logger.error("Delete resource {} failed. OperationalState is not Offline", resourceName);
            return;
        }
        logger.info("Resource {} take offline successfully.", resourceName);

        String url = RESOURCE_BASE_URL + "/" + id;
        // The DELETE is attempted only once the offline state is confirmed.
        ResponseEntity entity = httpClient.sendHttpRequest(url, null, HttpMethod.DELETE, COMMON_HEADER);
        int statusCode = entity.getStatusCode();
        if (statusCode != HttpStatus.OK.value()) {
            logger.error("Delete resource {} failed. response code:{}, message:{}",
                    resourceName, statusCode, entity.getBody());
            setSyncFlag(resourceName, statusCode);
        } else {
            logger.info("Resource {} success deleted.", resourceName);
        }
    }

    /**
     * Recursive poll: each call checks once, subtracts 10 and sleeps 10 seconds. Starting at 300,
     * checks run at budgets 300, 290, …, 10, which is 30 checks. After the last failed check it
     * still sleeps before the call with budget 0 returns false. Total time is about 300 seconds
     * plus request time, and recursion depth is at most 31.
     */
    private boolean waitCompletedOffline(Integer id, int timeoutSeconds) {
        if (timeoutSeconds <= 0) {
            return false;
        }
        ResourceResp resource;
        try {
            // A lookup error ends the wait at once as not offline, without further retries.
            resource = getResourceById(id);
        } catch (Exception e) {
            logger.error("Get resource by id failed.", e);
            return false;
        }
        // Compared case-sensitively with the exact string "Offline"; a null detail just leads to
        // another poll.
        if (resource != null && "Offline".equals(resource.getOperationalState())) {
            return true;
        }
        timeoutSeconds -= CHECK_INTERVAL_SECONDS;
        try {
            TimeUnit.SECONDS.sleep(CHECK_INTERVAL_SECONDS);
        } catch (InterruptedException e) {
            // The interrupt ends the wait as not offline, and the thread's interrupt status is
            // restored for the callers.
            logger.error("Interrupted while sleeping", e);
            Thread.currentThread().interrupt();
            return false;
        }
        return waitCompletedOffline(id, timeoutSeconds);
    }

    /**
     * The id goes in the query string of the action path. A failure is logged and flagged but not
     * thrown, so callers go on to the wait.
     */
    private void takeOffline(String resourceName, Integer id) {
        String url = RESOURCE_BASE_URL + "/actions/offline?id=" + id;
        ResponseEntity entity = httpClient.sendHttpRequest(url, null, HttpMethod.PUT, COMMON_HEADER);
        int statusCode = entity.getStatusCode();
        if (statusCode != HttpStatus.OK.value()) {
            logger.error("take resource {} offline failed. response code:{}, message:{}",
                    resourceName, statusCode, entity.getBody());
            setSyncFlag(resourceName, statusCode);
        }
    }

    /**
     * Only a 503 sets the flag; every other failure is just logged. The flag is a static field
     * shared across the process, and nothing in this file clears it.
     */
    private static void setSyncFlag(String resourceName, int statusCode) {
        if (statusCode == HttpStatus.SERVICE_UNAVAILABLE.value()) {
            // If Workflow service is down while create/delete/update resource, set the NEED_TO_TRIGGER_SYNC_FLAG = true,
            // cmmgr will try to fix the resource issue while workflow service is ok next time.
            logger.debug("Set sync flag to true for resource {} operate failed while Workflow service down.",
                    resourceName);
            AppConstants.NEED_TO_TRIGGER_SYNC_FLAG = true;
        }
    }
}
