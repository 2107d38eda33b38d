// Stand-in for Cling 1.x org.teleal.cling.support.connectionmanager.ConnectionManagerService (the UPnP
// ConnectionManager: GetProtocolInfo answers the source and sink protocol infos given to it).
package org.teleal.cling.support.connectionmanager;

import org.teleal.cling.support.model.ProtocolInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConnectionManagerService {

    protected final ProtocolInfo[] sourceProtocolInfo;
    protected final ProtocolInfo[] sinkProtocolInfo;

    public ConnectionManagerService() {
        this(new ProtocolInfo[0], new ProtocolInfo[0]);
    }

    public ConnectionManagerService(ProtocolInfo[] sourceProtocolInfo, ProtocolInfo[] sinkProtocolInfo) {
        this.sourceProtocolInfo = sourceProtocolInfo;
        this.sinkProtocolInfo = sinkProtocolInfo;
    }

    /**
     * Outputs Source and Sink, each a comma-separated list.
     */
    public Map<String, Object> getProtocolInfo() {
        Map<String, Object> outputs = new LinkedHashMap<String, Object>();
        outputs.put("Source", join(sourceProtocolInfo));
        outputs.put("Sink", join(sinkProtocolInfo));
        return outputs;
    }

    private static String join(ProtocolInfo[] infos) {
        StringBuilder sb = new StringBuilder();
        for (ProtocolInfo info : infos) {
            sb.append(sb.length() > 0 ? "," : "").append(info);
        }
        return sb.toString();
    }
}
