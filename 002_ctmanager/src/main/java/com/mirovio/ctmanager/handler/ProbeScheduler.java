/*
 * Every minute, at second 0, checks the shared static flag AppConstants.NEED_TO_TRIGGER_SYNC_FLAG.
 * When the flag is set and both the workflow health check and the resource check pass, it clears
 * the flag and runs one full resource sync with update. The flag is state that other code can set
 * to ask for a sync, and this probe consumes it.
 */
package com.mirovio.ctmanager.handler;

import com.mirovio.ctmanager.constant.AppConstants;
import com.mirovio.ctmanager.service.WfsHealthService;
import com.mirovio.ctmanager.service.WfsResourceService;
import com.mirovio.ctmanager.service.WfsResourceSyncService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
public class ProbeScheduler {
    private static final Logger logger = LoggerFactory.getLogger(ProbeScheduler.class);

    @Autowired
    private WfsResourceSyncService resourceSyncService;

    @Autowired
    private WfsHealthService wfsHealthService;

    @Autowired
    private WfsResourceService wfsResourceService;

    @Scheduled(cron = "0 * * * * ?")
    public void wfsProbe() {
        if (logger.isDebugEnabled()) {
            logger.debug("Workflow ReadinessProbe scheduler. Need sync flag is {}",
                    AppConstants.NEED_TO_TRIGGER_SYNC_FLAG);
        }
        // The flag is tested first, and && short-circuits, so the health and resource checks are
        // called only while a sync is pending.
        if (AppConstants.NEED_TO_TRIGGER_SYNC_FLAG && wfsHealthService.isUp() && wfsResourceService.isOK()) {
            logger.info("Sync flag is true and workflow service is up, so do a full resource sync.");
            // The flag is cleared before the sync starts, so a later tick will not begin a second
            // sync for the same request; this method has no handler, so an exception from the sync
            // propagates to the scheduler.
            AppConstants.NEED_TO_TRIGGER_SYNC_FLAG = false;
            resourceSyncService.syncFullResourcesWithUpdate();
        }
    }
}
