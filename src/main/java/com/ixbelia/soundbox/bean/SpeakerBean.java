/*
 * Holds the fields a list row shares. SpeakerGroup sets type to 1 and copies its leader's values
 * into them.
 */
package com.ixbelia.soundbox.bean;

/**
 * A row of the speaker list: type 0 is one speaker (SpeakerMsg), any other type a group
 * (SpeakerGroup).
 */
public class SpeakerBean {
    public int type;
    public long did;
    public String curSong = "";
    public String curSinger = "";
    public boolean isPlaying;
}
