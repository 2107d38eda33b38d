/*
 * Pairs another owner's LAN speaker with wifi and battery values; both stay 0 until a caller sets
 * them.
 */
package com.ixbelia.soundbox.bean;

import com.ixbelia.fplay.device.FplayDevice;

/**
 * A speaker on the LAN that is not the user's, with the signal and battery of its last status.
 */
public class OtherSpeakerBean {
    public FplayDevice device;
    public int wifi;
    public int battery;

    public OtherSpeakerBean(FplayDevice device) {
        this.device = device;
    }
}
