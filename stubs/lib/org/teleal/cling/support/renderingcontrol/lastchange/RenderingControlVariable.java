// Stand-in for Cling 1.x org.teleal.cling.support.renderingcontrol.lastchange.RenderingControlVariable (the
// RenderingControl variables a LastChange event can carry; here Mute and Volume, each with its channel).
package org.teleal.cling.support.renderingcontrol.lastchange;

import org.teleal.cling.support.lastchange.EventedValue;

import java.util.Map;

public class RenderingControlVariable {

    public static class Mute extends EventedValue<ChannelMute> {

        public Mute(ChannelMute value) {
            super(value);
        }

        public Mute(Map<String, String> attributes) {
            super(attributes);
        }

        @Override
        protected ChannelMute valueOf(Map<String, String> attributes) {
            String val = attributes.get("val");
            // Unknown text gives false; Cling also accepts "yes" and rejects unknown text.
            return new ChannelMute(attributes.get("channel"), "1".equals(val) || Boolean.parseBoolean(val));
        }
    }

    public static class Volume extends EventedValue<ChannelVolume> {

        public Volume(ChannelVolume value) {
            super(value);
        }

        public Volume(Map<String, String> attributes) {
            super(attributes);
        }

        @Override
        protected ChannelVolume valueOf(Map<String, String> attributes) {
            // No range check, unlike Cling's unsigned two-byte datatype.
            return new ChannelVolume(attributes.get("channel"), Integer.valueOf(attributes.get("val").trim()));
        }
    }
}
