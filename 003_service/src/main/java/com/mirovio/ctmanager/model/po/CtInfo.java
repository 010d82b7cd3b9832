package com.mirovio.ctmanager.model.po;

import java.util.ArrayList;
import java.util.List;

/**
 * The cms-ct-info.json document: the list of CT clusters.
 */
public class CtInfo {

    /**
     * Starts empty, so a document without the list reads as no clusters rather than null.
     */
    private List<CtInfoItem> ctInfoItemList = new ArrayList<>();

    public List<CtInfoItem> getCtInfoItemList() {
        return ctInfoItemList;
    }
}
