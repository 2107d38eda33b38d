// Stand-in for Cling 1.x org.teleal.cling.support.model.ProtocolInfo ("protocol:network:contentFormat:additionalInfo").
package org.teleal.cling.support.model;

public class ProtocolInfo {

    private final String protocol;
    private final String network;
    private final String contentFormat;
    private final String additionalInfo;

    public ProtocolInfo(String s) {
        String[] parts = s == null ? new String[0] : s.trim().split(":", 4);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Can't parse ProtocolInfo string: " + s);
        }
        this.protocol = parts[0];
        this.network = parts[1];
        this.contentFormat = parts[2];
        this.additionalInfo = parts[3];
    }

    public String getProtocol() {
        return protocol;
    }

    public String getNetwork() {
        return network;
    }

    public String getContentFormat() {
        return contentFormat;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    @Override
    public String toString() {
        return protocol + ":" + network + ":" + contentFormat + ":" + additionalInfo;
    }
}
