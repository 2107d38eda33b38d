// Stand-in for Cling 1.x org.teleal.cling.support.model.WriteStatus (DIDL upnp:writeStatus values).
package org.teleal.cling.support.model;

public enum WriteStatus {
    WRITABLE,
    NOT_WRITABLE,
    UNKNOWN,
    MIXED
}
