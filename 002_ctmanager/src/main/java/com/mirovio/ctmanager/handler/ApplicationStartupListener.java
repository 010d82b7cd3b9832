/*
 * Once the Spring application is ready, runs one full resource sync with update and then starts
 * the Kubernetes Deployment and ConfigMap monitors. Each step has its own try block, so a failed
 * sync is only logged and the monitors are still started afterwards. The sync block catches every
 * Exception, but the monitor block catches only IOException, so any other exception from starting
 * the monitors leaves this listener.
 */
package com.mirovio.ctmanager.handler;

import com.mirovio.ctmanager.service.KubeResMonitorService;
import com.mirovio.ctmanager.service.WfsResourceSyncService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ApplicationStartupListener implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationStartupListener.class);

    @Autowired
    private KubeResMonitorService monitorService;

    @Autowired
    private WfsResourceSyncService wfsResourceSyncService;

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        logger.info("CT manager is ready, to do a resource full sync.");
        try {
            wfsResourceSyncService.syncFullResourcesWithUpdate();
            logger.info("Resource full sync completed while CT manager startup.");
        } catch (Exception e) {
            logger.error("Workflow resources full sync failed while CT manager start up.", e);
        }

        logger.info("CT manager is ready, to monitor Deployments and ConfigMaps.");
        try {
            // Runs after the sync attempt whether or not the sync succeeded, so the monitors start
            // against whatever state the sync left.
            monitorService.startKubeResourceMonitor();
            logger.info("Deployments and ConfigMaps monitored success.");
        } catch (IOException e) {
            logger.error("Start Kubernetes resource monitor failed.", e);
        }
    }
}
