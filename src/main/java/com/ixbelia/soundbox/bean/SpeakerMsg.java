/*
 * Holds one speaker's display state as public fields on top of SpeakerBean, read and written
 * directly by the code that shows the speaker list.
 */
package com.ixbelia.soundbox.bean;

/**
 * One speaker in the speaker list.
 */
public class SpeakerMsg extends SpeakerBean {
    public String deviceName = "";
    public String img = "";
    public int battary;
    public int volume;
    /**
     * The volume last put on the bar; -1 so the first bind sets it.
     */
    public int preVolume = -1;
    public int wifiSignal;
    public boolean isOnline;
    public boolean isRemote;
}
