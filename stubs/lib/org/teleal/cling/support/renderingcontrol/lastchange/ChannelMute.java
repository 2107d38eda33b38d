// Stand-in for Cling 1.x org.teleal.cling.support.renderingcontrol.lastchange.ChannelMute (mute state of a channel).
package org.teleal.cling.support.renderingcontrol.lastchange;

public class ChannelMute {

    /**
     * A String here, where Cling uses its Channel enum.
     */
    protected final String channel;
    protected final Boolean mute;

    public ChannelMute(String channel, Boolean mute) {
        this.channel = channel;
        this.mute = mute;
    }

    public String getChannel() {
        return channel;
    }

    public Boolean getMute() {
        return mute;
    }

    @Override
    public String toString() {
        return "Mute: " + mute + " (" + channel + ")";
    }
}
