package com.mirovio.ctmanager.model.dto;

/**
 * Redis connection of a CT cluster, used for the logstash redis input pipeline.
 */
public class CTRedisInfo {

    /**
     * When null, the cluster's own stored input supplies it. A new cluster without one gets no
     * pipeline input.
     */
    private String redisPassword;
    /**
     * Used as both the redis Service/Endpoints port and the input port.
     */
    private Integer redisPort;

    public String getRedisPassword() {
        return redisPassword;
    }

    public void setRedisPassword(String redisPassword) {
        this.redisPassword = redisPassword;
    }

    public Integer getRedisPort() {
        return redisPort;
    }

    public void setRedisPort(Integer redisPort) {
        this.redisPort = redisPort;
    }
}
