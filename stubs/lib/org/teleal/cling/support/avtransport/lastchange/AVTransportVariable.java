// Stand-in for Cling 1.x org.teleal.cling.support.avtransport.lastchange.AVTransportVariable (the AVTransport
// variables a LastChange event can carry; here TransportState).
package org.teleal.cling.support.avtransport.lastchange;

import org.teleal.cling.support.lastchange.EventedValue;

import java.util.Map;

/**
 * Only TransportState is declared here. Cling's AVTransportVariable also declares classes for the
 * other AVTransport state variables, so a parser given this set reads no other variable.
 */
public class AVTransportVariable {

    public static class TransportState extends EventedValue<org.teleal.cling.support.model.TransportState> {

        public TransportState(org.teleal.cling.support.model.TransportState value) {
            super(value);
        }

        public TransportState(Map<String, String> attributes) {
            super(attributes);
        }

        @Override
        protected org.teleal.cling.support.model.TransportState valueOf(Map<String, String> attributes) {
            return org.teleal.cling.support.model.TransportState.valueOrCustom(attributes.get("val"));
        }
    }
}
