// Stand-in for Cling 1.x org.teleal.cling.model.meta.Device (identity, type, details, icons and services).
package org.teleal.cling.model.meta;

import org.teleal.cling.model.ValidationException;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceType;

public abstract class Device {

    protected final DeviceIdentity identity;
    protected final DeviceType type;
    protected final DeviceDetails details;
    protected final Icon[] icons;
    protected final Service[] services;

    protected Device(DeviceIdentity identity, DeviceType type, DeviceDetails details, Icon[] icons, Service[] services)
            throws ValidationException {
        if (identity == null || identity.getUdn() == null) {
            throw new ValidationException("Device has no UDN");
        }
        if (type == null) {
            throw new ValidationException("Device " + identity.getUdn() + " has no type");
        }
        this.identity = identity;
        this.type = type;
        this.details = details;
        this.icons = icons == null ? new Icon[0] : icons;
        this.services = services == null ? new Service[0] : services;
        for (Service service : this.services) {
            service.setDevice(this);
        }
    }

    public DeviceIdentity getIdentity() {
        return identity;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public Icon[] getIcons() {
        return icons;
    }

    public Service[] getServices() {
        return services;
    }

    public Service findService(ServiceType serviceType) {
        // Only this device's own services are searched, while Cling's findService also searches
        // embedded devices, which this stub does not model.
        for (Service service : services) {
            if (service.getServiceType() != null && service.getServiceType().equals(serviceType)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Manufacturer, model name and model number, as far as the details give them.
     */
    public String getDisplayString() {
        StringBuilder sb = new StringBuilder();
        if (details != null && details.getManufacturerDetails() != null) {
            append(sb, details.getManufacturerDetails().getManufacturer());
        }
        if (details != null && details.getModelDetails() != null) {
            append(sb, details.getModelDetails().getModelName());
            append(sb, details.getModelDetails().getModelNumber());
        }
        return sb.length() > 0 ? sb.toString() : type.getType();
    }

    private static void append(StringBuilder sb, String part) {
        if (part != null && part.length() > 0) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(part);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && identity.getUdn().equals(((Device) o).identity.getUdn());
    }

    @Override
    public int hashCode() {
        return identity.getUdn().hashCode();
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + identity + ", type: " + type;
    }
}
