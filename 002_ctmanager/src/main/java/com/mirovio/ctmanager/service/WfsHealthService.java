/*
 * Answers whether the workflow service is up with one GET to its health path, sent through a
 * single HTTP client that the service builds once and keeps.
 */
package com.mirovio.ctmanager.service;

import com.mirovio.neptune.common.http.CommonHttpClient;
import com.mirovio.neptune.common.http.ResponseEntity;
import com.mirovio.neptune.common.http.util.HttpMethod;

import java.util.HashMap;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Asks the workflow service's health path; only a 200 counts as up.
 */
@Service
public class WfsHealthService {

    private static final String HEALTH_URL = "/workflow/health";

    private CommonHttpClient httpClient = new CommonHttpClient.CommonHttpClientBuilder().connectionRequestTimeOut(60 * 1000)
            .connectionTimeOut(60 * 1000).build();

    public boolean isUp() {
        // Sends a GET with an empty header map. A 503 or any other status besides 200 makes isUp
        // false.
        ResponseEntity entity = httpClient.sendHttpRequest(HEALTH_URL, null, HttpMethod.GET, new HashMap<>());
        return entity.getStatusCode() == HttpStatus.OK.value();
    }

    /**
     * Each call sends its own request, so an isUp call followed by an isDown call can disagree if
     * the service changes state between them.
     */
    public boolean isDown() {
        return !isUp();
    }
}
