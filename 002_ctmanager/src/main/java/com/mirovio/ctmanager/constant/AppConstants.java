package com.mirovio.ctmanager.constant;

import java.util.HashMap;
import java.util.Map;

public class AppConstants {

    /**
     * Set when a sync was skipped or a resource call met a 503; ProbeScheduler clears it and runs
     * one full sync once the workflow service is up.
     */
    public static boolean NEED_TO_TRIGGER_SYNC_FLAG = false;

    /**
     * Resource type name to the base URL of a resource's connection string. The haproxy frontend
     * of RegistrationService routes the content access and file uploader URLs to a cluster by
     * their ct-location parameter.
     */
    public static final Map<String, String> WFS_RESOURCE_BASEURL_MAP = new HashMap<>();

    static {
        // Keys must match the resourceType values in the resource info. Connection strings are
        // these URLs with ct-location, deployment, server and name-prefix appended.
        WFS_RESOURCE_BASEURL_MAP.put("content_access", "https://app:8443/content_access");
        WFS_RESOURCE_BASEURL_MAP.put("fileuploader", "https://app:8443/fileuploader");
    }
}
