/*
 * Wraps a list of resource entries; the getter returns null if the resources key is absent.
 */
package com.mirovio.ctmanager.model.po;

import java.util.List;

public class ResourceListResp {

    private List<ResourceListRespItem> resources;

    public List<ResourceListRespItem> getResources() {
        return resources;
    }
}
