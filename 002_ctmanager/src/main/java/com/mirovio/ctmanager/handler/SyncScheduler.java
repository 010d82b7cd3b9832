/*
 * Runs a full resource sync with update on the cron schedule read from the fullSync.scheduled.cron
 * property. Any exception is caught and logged, so the scheduled method returns normally and later
 * runs still take place.
 */
package com.mirovio.ctmanager.handler;

import com.mirovio.ctmanager.service.WfsResourceSyncService;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
public class SyncScheduler {
    private static final Logger logger = LoggerFactory.getLogger(SyncScheduler.class);

    @Autowired
    private WfsResourceSyncService resourceSyncService;

    /**
     * The schedule comes only from configuration, and the placeholder must resolve when the bean
     * is created.
     */
    @Scheduled(cron = "${fullSync.scheduled.cron}")
    public void fullSync() {
        logger.info("Resource full sync by the scheduler. trigger time: {}", new Date());
        try {
            resourceSyncService.syncFullResourcesWithUpdate();
        } catch (Exception e) {
            logger.error("Resource full sync by the scheduler failed ", e);
        }
    }
}
