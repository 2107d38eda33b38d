/*
 * Plain holder for a channel's title, position and type, where title starts with a fixed default
 * text until it is set.
 */
package com.ixbelia.soundbox.bean;

public class ChannelItem {
    public String title = "无内容";
    public int position;
    public int type;
}
