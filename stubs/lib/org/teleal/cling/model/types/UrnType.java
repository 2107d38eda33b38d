// Part of the Cling 1.x stand-in: what DeviceType and ServiceType share, a type named
// urn:<namespace>:<kind>:<type>:<version> and equal to another by that name.
package org.teleal.cling.model.types;

abstract class UrnType {

    private final String type;
    private final String urn;

    UrnType(String namespace, String kind, String type, int version) {
        this.type = type;
        this.urn = "urn:" + namespace + ":" + kind + ":" + type + ":" + version;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return urn;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UrnType && urn.equals(o.toString());
    }

    @Override
    public int hashCode() {
        return urn.hashCode();
    }
}
