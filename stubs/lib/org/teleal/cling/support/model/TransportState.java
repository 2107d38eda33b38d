// Stand-in for Cling 1.x org.teleal.cling.support.model.TransportState (AVTransport states; getValue is the UPnP name).
package org.teleal.cling.support.model;

public enum TransportState {
    STOPPED,
    PLAYING,
    TRANSITIONING,
    PAUSED_PLAYBACK,
    PAUSED_RECORDING,
    RECORDING,
    NO_MEDIA_PRESENT,
    CUSTOM;

    public String getValue() {
        return name();
    }

    public static TransportState valueOrCustom(String value) {
        for (TransportState state : values()) {
            if (state.name().equals(value)) {
                return state;
            }
        }
        return CUSTOM;
    }
}
