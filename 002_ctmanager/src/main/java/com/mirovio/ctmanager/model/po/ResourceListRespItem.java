/*
 * One resource list entry with an id and a name, each null when absent from the JSON.
 */
package com.mirovio.ctmanager.model.po;

public class ResourceListRespItem {

    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
