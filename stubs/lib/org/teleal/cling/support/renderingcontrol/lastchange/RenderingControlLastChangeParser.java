// Stand-in for Cling 1.x org.teleal.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser.
package org.teleal.cling.support.renderingcontrol.lastchange;

import org.teleal.cling.support.lastchange.EventedValue;
import org.teleal.cling.support.lastchange.LastChangeParser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RenderingControlLastChangeParser extends LastChangeParser {

    @Override
    protected Set<Class<? extends EventedValue>> getEventedVariables() {
        // Only Mute and Volume, where Cling returns every RenderingControl variable
        // (RenderingControlVariable.ALL).
        return new HashSet<Class<? extends EventedValue>>(Arrays.<Class<? extends EventedValue>>asList(
                RenderingControlVariable.Mute.class, RenderingControlVariable.Volume.class));
    }
}
