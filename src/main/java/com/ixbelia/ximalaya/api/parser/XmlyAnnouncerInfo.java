/*
 * Declares the three announcer fields that the record reads and writes.
 */
package com.ixbelia.ximalaya.api.parser;

/**
 * Announcer of a track.
 */
public class XmlyAnnouncerInfo extends XmlyRecord {

    public XmlyAnnouncerInfo() {
        super("id", "nickname", "avatar_url");
    }
}
