/*
 * Holds the items read from the resource info JSON; the getter returns null when itemList is
 * absent.
 */
package com.mirovio.ctmanager.model.po;

import java.util.List;

/**
 * The cms-ct-resource-info JSON: {"itemList":[...]}.
 */
public class CtResourceInfo {

    private List<CtResourceInfoItem> itemList;

    public List<CtResourceInfoItem> getItemList() {
        return itemList;
    }
}
