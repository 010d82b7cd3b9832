/*
 * Mutable bean holding one entry of the CT resource info JSON, which CTResourceInfoService parses
 * with Jackson. Its deployment value is what the monitor and the per-deployment filters group
 * items by.
 */
package com.mirovio.ctmanager.model.po;

import java.util.List;

public class CtResourceInfoItem {

    private String resourceType;
    private List<String> group;
    private String namePrefix;
    /**
     * Primitive ints, so a key that is absent from the JSON leaves the value at 0.
     */
    private int heartbeatFrequency;
    private int maxConcurrentUsage;
    /**
     * Boxed, so an absent key leaves null rather than false.
     */
    private Boolean ignoreTimeout;
    private String deployment;

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public List<String> getGroup() {
        return group;
    }

    public void setGroup(List<String> group) {
        this.group = group;
    }

    public String getNamePrefix() {
        return namePrefix;
    }

    public void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public int getHeartbeatFrequency() {
        return heartbeatFrequency;
    }

    public void setHeartbeatFrequency(int heartbeatFrequency) {
        this.heartbeatFrequency = heartbeatFrequency;
    }

    public int getMaxConcurrentUsage() {
        return maxConcurrentUsage;
    }

    public void setMaxConcurrentUsage(int maxConcurrentUsage) {
        this.maxConcurrentUsage = maxConcurrentUsage;
    }

    public String getDeployment() {
        return deployment;
    }

    /**
     * Because this setter is named setDeploymentName, Jackson fills the deployment field from a
     * JSON key called deploymentName, while getDeployment exposes it under the name deployment.
     */
    public void setDeploymentName(String deployment) {
        this.deployment = deployment;
    }

    public Boolean getIgnoreTimeout() {
        return ignoreTimeout;
    }

    public void setIgnoreTimeout(Boolean ignoreTimeout) {
        this.ignoreTimeout = ignoreTimeout;
    }
}
