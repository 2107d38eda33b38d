// Stand-in for Cling 1.x org.teleal.cling.registry.Registry: keeps the local and remote devices added to it and tells
// its listeners, on the calling thread. Remote devices once added are remembered as being on the network, so that
// ControlPoint.search finds them again after removeAllRemoteDevices.
package org.teleal.cling.registry;

import org.teleal.cling.UpnpService;
import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDN;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Registry {

    protected final UpnpService upnpService;
    private final Map<UDN, LocalDevice> localDevices = new LinkedHashMap<UDN, LocalDevice>();
    private final Map<UDN, RemoteDevice> remoteDevices = new LinkedHashMap<UDN, RemoteDevice>();
    private final Map<UDN, RemoteDevice> seenRemoteDevices = new LinkedHashMap<UDN, RemoteDevice>();
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<RegistryListener>();

    public Registry(UpnpService upnpService) {
        this.upnpService = upnpService;
    }

    public UpnpService getUpnpService() {
        return upnpService;
    }

    public void addListener(RegistryListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    public Collection<RegistryListener> getListeners() {
        return new ArrayList<RegistryListener>(listeners);
    }

    public void addDevice(LocalDevice device) {
        synchronized (this) {
            if (localDevices.put(device.getIdentity().getUdn(), device) != null) {
                return;
            }
        }
        for (RegistryListener listener : listeners) {
            listener.localDeviceAdded(this, device);
        }
    }

    /**
     * A new device is announced as discovery started, then added; a known one as updated.
     */
    public void addDevice(RemoteDevice device) {
        boolean known;
        synchronized (this) {
            seenRemoteDevices.put(device.getIdentity().getUdn(), device);
            known = remoteDevices.put(device.getIdentity().getUdn(), device) != null;
        }
        for (RegistryListener listener : listeners) {
            if (known) {
                listener.remoteDeviceUpdated(this, device);
            } else {
                listener.remoteDeviceDiscoveryStarted(this, device);
                listener.remoteDeviceAdded(this, device);
            }
        }
    }

    /**
     * True when the device is in the registry.
     */
    public synchronized boolean update(RemoteDeviceIdentity identity) {
        // This only checks presence, while Cling's registry also refreshes the device's expiry.
        // There, a maintenance thread removes remote devices whose max age has run out, which
        // never happens in this stub.
        return remoteDevices.containsKey(identity.getUdn());
    }

    public boolean removeDevice(UDN udn) {
        LocalDevice local;
        RemoteDevice remote;
        synchronized (this) {
            local = localDevices.get(udn);
            remote = remoteDevices.get(udn);
        }
        return local != null ? removeDevice(local) : remote != null && removeDevice(remote);
    }

    public boolean removeDevice(LocalDevice device) {
        synchronized (this) {
            if (localDevices.remove(device.getIdentity().getUdn()) == null) {
                return false;
            }
        }
        endSubscriptions(device);
        for (RegistryListener listener : listeners) {
            listener.localDeviceRemoved(this, device);
        }
        return true;
    }

    public boolean removeDevice(RemoteDevice device) {
        synchronized (this) {
            if (remoteDevices.remove(device.getIdentity().getUdn()) == null) {
                return false;
            }
        }
        endSubscriptions(device);
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceRemoved(this, device);
        }
        return true;
    }

    private void endSubscriptions(Device device) {
        for (Service service : device.getServices()) {
            for (GENASubscription subscription : service.getSubscriptions()) {
                service.removeSubscription(subscription);
                subscription.ended(CancelReason.DEVICE_WAS_REMOVED, null);
            }
        }
    }

    public void removeAllLocalDevices() {
        for (LocalDevice device : getLocalDevices()) {
            removeDevice(device);
        }
    }

    public void removeAllRemoteDevices() {
        for (RemoteDevice device : getRemoteDevices()) {
            removeDevice(device);
        }
    }

    public synchronized Collection<LocalDevice> getLocalDevices() {
        return new ArrayList<LocalDevice>(localDevices.values());
    }

    public synchronized Collection<RemoteDevice> getRemoteDevices() {
        return new ArrayList<RemoteDevice>(remoteDevices.values());
    }

    /**
     * Remote devices that were ever added: the ones a search on the network finds.
     */
    public synchronized Collection<RemoteDevice> getSeenRemoteDevices() {
        return new ArrayList<RemoteDevice>(seenRemoteDevices.values());
    }

    public synchronized Collection<Device> getDevices() {
        List<Device> devices = new ArrayList<Device>(localDevices.values());
        devices.addAll(remoteDevices.values());
        return devices;
    }

    public synchronized Device getDevice(UDN udn) {
        Device device = localDevices.get(udn);
        return device != null ? device : remoteDevices.get(udn);
    }

    public void shutdown() {
        for (RegistryListener listener : listeners) {
            listener.beforeShutdown(this);
        }
        removeAllLocalDevices();
        removeAllRemoteDevices();
        for (RegistryListener listener : listeners) {
            listener.afterShutdown();
        }
        listeners.clear();
    }
}
