/*
 * Pairs a group name with a mutable list of album items. getList hands out the live list, so
 * callers fill it in place; there is no setter for it.
 */
package com.ixbelia.ximalaya.api.parser;

import com.ixbelia.headend.api.parser.AlbumItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of song-list tags (obj is the group's name).
 */
public class ContentClassifyInfo {
    private String obj;
    private List<AlbumItem> list = new ArrayList<AlbumItem>();

    public List<AlbumItem> getList() {
        return list;
    }

    public String getObj() {
        return obj;
    }

    public void setObj(String obj) {
        this.obj = obj;
    }
}
