// Stand-in for a DLNA media renderer on the LAN (UPnP MediaRenderer:1 with AVTransport and RenderingControl), as a device of the Cling stand-in.
package standin.renderer;

import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionExecutor;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.ManufacturerDetails;
import org.teleal.cling.model.meta.ModelDetails;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.state.StateVariableValue;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.UDADeviceType;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.registry.Registry;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A renderer at an address (its base URL's host). SetAVTransportURI loads the media over HTTP (716 when it can't);
 * Play, Pause, Stop and Seek move the transport state (701 for a transition the state doesn't allow, 711 for a bad
 * seek target); the position runs while playing. SetVolume (0-100, else 601) and SetMute keep the levels. Every
 * change is evented as LastChange on its service. With setLockedWhilePlaying(true) a new URI while playing is
 * refused with 705 "Transport is locked", as some renderers do. announce/byebye add it to and remove it from a
 * registry, as its SSDP messages would.
 */
public class RendererDevice {

    private final RemoteDevice device;
    private final RemoteService avTransport;
    private final RemoteService renderingControl;

    private String uri = "";
    private String metaData = "";
    private String state = "NO_MEDIA_PRESENT";
    private long positionMs;
    private long playingSince;
    private long durationMs;
    private long loadedBytes = -1;
    private int volume = 20;
    private boolean mute;
    private boolean lockedWhilePlaying;

    public RendererDevice(String name, String host) throws Exception {
        Map<Action, ActionExecutor> avt = new LinkedHashMap<Action, ActionExecutor>();
        avt.put(new Action("SetAVTransportURI"), inv -> setUri(inv));
        avt.put(new Action("Play"), inv -> transition("Play", "PLAYING"));
        avt.put(new Action("Pause"), inv -> transition("Pause", "PAUSED_PLAYBACK"));
        avt.put(new Action("Stop"), inv -> transition("Stop", "STOPPED"));
        avt.put(new Action("Seek"), inv -> seek(inv));
        avt.put(new Action("GetPositionInfo"), inv -> positionInfo(inv));
        Map<Action, ActionExecutor> rc = new LinkedHashMap<Action, ActionExecutor>();
        rc.put(new Action("SetVolume"), inv -> setVolume(inv));
        rc.put(new Action("GetVolume"), inv -> inv.setOutput("CurrentVolume", volume()));
        rc.put(new Action("SetMute"), inv -> setMute(inv));
        rc.put(new Action("GetMute"), inv -> inv.setOutput("CurrentMute", isMute() ? "1" : "0"));
        avTransport = new RemoteService(new UDAServiceType("AVTransport"), new ServiceId("upnp-org", "AVTransport"), avt);
        renderingControl = new RemoteService(new UDAServiceType("RenderingControl"),
                new ServiceId("upnp-org", "RenderingControl"), rc);
        UDN udn = new UDN(UUID.nameUUIDFromBytes((name + "|" + host).getBytes(StandardCharsets.UTF_8)));
        device = new RemoteDevice(new RemoteDeviceIdentity(udn, 1800, new URL("http://" + host + ":49152/description.xml")),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(new URL("http://" + host + ":49152/"), name,
                        new ManufacturerDetails("Stand-in", "http://" + host + "/"),
                        new ModelDetails("Stand-in renderer", "DLNA renderer", "1")),
                avTransport, renderingControl);
        eventTransport();
        eventRendering();
    }

    public RemoteDevice device() {
        return device;
    }

    public void announce(Registry registry) {
        registry.addDevice(device);
    }

    public void byebye(Registry registry) {
        registry.removeDevice(device);
    }

    public synchronized void setLockedWhilePlaying(boolean locked) {
        lockedWhilePlaying = locked;
    }

    public synchronized String transportState() {
        return state;
    }

    public synchronized String uri() {
        return uri;
    }

    public synchronized String metaData() {
        return metaData;
    }

    /** Bytes of the current URI the renderer loaded; -1 before any. */
    public synchronized long loadedBytes() {
        return loadedBytes;
    }

    public synchronized long positionMs() {
        // The position keeps growing from the wall clock for as long as the state is PLAYING, even
        // past durationMs, and nothing here ever moves the state to STOPPED at the end of the
        // track; a real renderer reaches the end of the media, stops there and reports STOPPED.
        return "PLAYING".equals(state) ? positionMs + System.currentTimeMillis() - playingSince : positionMs;
    }

    public synchronized int volume() {
        return volume;
    }

    public synchronized boolean isMute() {
        return mute;
    }

    private void setUri(ActionInvocation inv) throws ActionException {
        String newUri = String.valueOf(inv.getInput("CurrentURI"));
        synchronized (this) {
            if (lockedWhilePlaying && "PLAYING".equals(state)) {
                throw new ActionException(705, "Transport is locked");
            }
        }
        long bytes = 0;
        // The whole resource is downloaded and counted before the action answers, so a slow or
        // endless URL holds up the SetAVTransportURI reply; a real renderer usually reads the
        // media while it plays rather than fetching all of it up front.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(newUri).openConnection();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes += n;
                }
            }
        } catch (Exception e) {
            throw new ActionException(716, "Resource not found: " + newUri);
        }
        Object meta = inv.getInput("CurrentURIMetaData");
        synchronized (this) {
            uri = newUri;
            metaData = meta == null ? "" : meta.toString();
            loadedBytes = bytes;
            Matcher m = Pattern.compile("duration=\"([0-9:.]+)\"").matcher(metaData);
            durationMs = m.find() ? parseTime(m.group(1)) : 0;
            positionMs = 0;
            state = "STOPPED";
        }
        eventTransport();
    }

    private void transition(String action, String next) throws ActionException {
        synchronized (this) {
            if (uri.isEmpty() || ("Pause".equals(action) && !"PLAYING".equals(state))) {
                throw new ActionException(701, "Transition not available: " + action + " in " + state);
            }
            positionMs = "Stop".equals(action) ? 0 : positionMs();
            playingSince = System.currentTimeMillis();
            state = next;
        }
        eventTransport();
    }

    private void seek(ActionInvocation inv) throws ActionException {
        long target = "REL_TIME".equals(inv.getInput("Unit")) ? parseTime(String.valueOf(inv.getInput("Target"))) : -1;
        synchronized (this) {
            if (uri.isEmpty()) {
                throw new ActionException(701, "Transition not available: Seek in " + state);
            }
            if (target < 0 || (durationMs > 0 && target > durationMs)) {
                throw new ActionException(711, "Illegal seek target: " + inv.getInput("Target"));
            }
            positionMs = target;
            playingSince = System.currentTimeMillis();
        }
    }

    private synchronized void positionInfo(ActionInvocation inv) {
        inv.setOutput("Track", uri.isEmpty() ? 0 : 1);
        inv.setOutput("TrackDuration", formatTime(durationMs));
        inv.setOutput("TrackMetaData", metaData);
        inv.setOutput("TrackURI", uri);
        inv.setOutput("RelTime", formatTime(positionMs()));
        inv.setOutput("AbsTime", formatTime(positionMs()));
    }

    private void setVolume(ActionInvocation inv) throws ActionException {
        long desired = Long.parseLong(String.valueOf(inv.getInput("DesiredVolume")));
        if (desired < 0 || desired > 100) {
            throw new ActionException(601, "Argument Value Out of Range: " + desired);
        }
        synchronized (this) {
            volume = (int) desired;
        }
        eventRendering();
    }

    private void setMute(ActionInvocation inv) {
        String desired = String.valueOf(inv.getInput("DesiredMute"));
        synchronized (this) {
            mute = "1".equals(desired) || Boolean.parseBoolean(desired);
        }
        eventRendering();
    }

    private void eventTransport() {
        String xml;
        synchronized (this) {
            xml = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">"
                    + "<TransportState val=\"" + state + "\"/><AVTransportURI val=\"" + escape(uri) + "\"/>"
                    + "</InstanceID></Event>";
        }
        avTransport.sendEvent(new StateVariableValue("LastChange", xml));
    }

    private void eventRendering() {
        String xml;
        synchronized (this) {
            xml = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\">"
                    + "<Volume channel=\"Master\" val=\"" + volume + "\"/>"
                    + "<Mute channel=\"Master\" val=\"" + (mute ? 1 : 0) + "\"/></InstanceID></Event>";
        }
        renderingControl.sendEvent(new StateVariableValue("LastChange", xml));
    }

    /** "H:MM:SS[.F]" in ms; -1 when it isn't a time. */
    private static long parseTime(String text) {
        String[] parts = text.split(":");
        if (parts.length != 3) {
            return -1;
        }
        try {
            return (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60) * 1000
                    + (long) (Double.parseDouble(parts[2]) * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String formatTime(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
