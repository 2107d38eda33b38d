// Stand-in for Cling 1.x org.teleal.cling.support.renderingcontrol.lastchange.ChannelVolume (volume of a channel).
package org.teleal.cling.support.renderingcontrol.lastchange;

public class ChannelVolume {

    /**
     * A String here, where Cling uses its Channel enum.
     */
    protected final String channel;
    protected final Integer volume;

    public ChannelVolume(String channel, Integer volume) {
        this.channel = channel;
        this.volume = volume;
    }

    public String getChannel() {
        return channel;
    }

    public Integer getVolume() {
        return volume;
    }

    @Override
    public String toString() {
        return "Volume: " + volume + " (" + channel + ")";
    }
}
