/*
 * One group of a resource, identified only by its name, mapped by Jackson through the accessors.
 */
package com.mirovio.ctmanager.model.po;

public class ResourceRespGroupItem {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
