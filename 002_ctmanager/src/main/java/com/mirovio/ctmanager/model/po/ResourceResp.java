/*
 * Carries a resource through a read and an update. Field visibility ANY lets Jackson read and
 * write every private field, with or without accessors. A caller changes connection strings,
 * heartbeat, usage, timeout or groups through the setters and serialises the object back, and the
 * other fields keep the values that were read.
 */
package com.mirovio.ctmanager.model.po;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.List;

/**
 * A workflow resource as read by id and sent back whole for an update, so the fields without
 * accessors (name, resourceTypeName, adminState) go back as they were read.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class ResourceResp {

    private Integer id;
    private String name;
    private String resourceTypeName;
    private String adminState;
    /**
     * Only read here. The tests expect "Online" again after an update.
     */
    private String operationalState;
    private String connectionString;
    /**
     * Has only a setter, yet field visibility still puts it into the JSON that an update sends.
     */
    private String heartbeatConnectionString;
    /**
     * Boxed types keep null apart from zero, so a value absent from the JSON read stays null when
     * sent back.
     */
    private Integer heartbeatFrequency;
    private Integer maxConcurrentUsage;
    private Boolean ignoreTimeout;
    /**
     * Each group is known only by its name. Replacing the list through the setter changes the
     * groups an update sends.
     */
    private List<ResourceRespGroupItem> resourceGroups;

    public Integer getId() {
        return id;
    }

    public String getOperationalState() {
        return operationalState;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public void setHeartbeatConnectionString(String heartbeatConnectionString) {
        this.heartbeatConnectionString = heartbeatConnectionString;
    }

    public Integer getHeartbeatFrequency() {
        return heartbeatFrequency;
    }

    public void setHeartbeatFrequency(Integer heartbeatFrequency) {
        this.heartbeatFrequency = heartbeatFrequency;
    }

    public Integer getMaxConcurrentUsage() {
        return maxConcurrentUsage;
    }

    public void setMaxConcurrentUsage(Integer maxConcurrentUsage) {
        this.maxConcurrentUsage = maxConcurrentUsage;
    }

    public Boolean getIgnoreTimeout() {
        return ignoreTimeout;
    }

    public void setIgnoreTimeout(Boolean ignoreTimeout) {
        this.ignoreTimeout = ignoreTimeout;
    }

    public List<ResourceRespGroupItem> getResourceGroups() {
        return resourceGroups;
    }

    public void setResourceGroups(List<ResourceRespGroupItem> resourceGroups) {
        this.resourceGroups = resourceGroups;
    }
}
