// Stand-in for Cling 1.x org.teleal.cling.support.avtransport.lastchange.AVTransportLastChangeParser.
package org.teleal.cling.support.avtransport.lastchange;

import org.teleal.cling.support.lastchange.EventedValue;
import org.teleal.cling.support.lastchange.LastChangeParser;

import java.util.Collections;
import java.util.Set;

public class AVTransportLastChangeParser extends LastChangeParser {

    @Override
    protected Set<Class<? extends EventedValue>> getEventedVariables() {
        // Only TransportState is registered here, so other AVTransport variables are skipped;
        // Cling's parser registers all of them.
        return Collections.<Class<? extends EventedValue>>singleton(AVTransportVariable.TransportState.class);
    }
}
