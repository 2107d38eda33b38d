// Stand-in for Cling 1.x org.teleal.cling.support.model.Res (a DIDL resource: protocol info, size, duration, URL).
package org.teleal.cling.support.model;

/**
 * Keeps only protocol info, size, duration and URI. Cling's Res also has fields such as bitrate
 * and resolution.
 */
public class Res {

    protected ProtocolInfo protocolInfo;
    protected Long size;
    protected String duration;
    protected String value;

    public Res() {
    }

    public Res(ProtocolInfo protocolInfo, Long size, String value) {
        this.protocolInfo = protocolInfo;
        this.size = size;
        this.value = value;
    }

    public ProtocolInfo getProtocolInfo() {
        return protocolInfo;
    }

    public void setProtocolInfo(ProtocolInfo protocolInfo) {
        this.protocolInfo = protocolInfo;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    /**
     * "H+:MM:SS[.F+]"
     */
    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * The resource's URI.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
