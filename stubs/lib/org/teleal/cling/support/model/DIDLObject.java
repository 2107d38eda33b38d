// Stand-in for Cling 1.x org.teleal.cling.support.model.DIDLObject (an object of the DIDL-Lite content model: ids,
// title, creator, class, flags, resources, and further dc:/upnp: properties by element name).
package org.teleal.cling.support.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class DIDLObject {

    /**
     * The upnp:class, e.g. "object.item.audioItem.musicTrack".
     */
    public static class Class {

        protected final String value;

        public Class(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Class && value.equals(((Class) o).value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString() {
            return value;
        }
    }

    protected String id;
    protected String parentID;
    protected String title;
    protected String creator;
    protected boolean restricted = true;
    protected WriteStatus writeStatus;
    protected Class clazz;
    protected final List<Res> resources = new ArrayList<Res>();
    /**
     * Holds one text value per element name. Cling's DIDLObject keeps a list of typed Property
     * objects instead, so there an element name can repeat.
     */
    protected final Map<String, String> properties = new LinkedHashMap<String, String>();

    protected DIDLObject(Class clazz) {
        this.clazz = clazz;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public WriteStatus getWriteStatus() {
        return writeStatus;
    }

    public void setWriteStatus(WriteStatus writeStatus) {
        this.writeStatus = writeStatus;
    }

    public Class getClazz() {
        return clazz;
    }

    public void setClazz(Class clazz) {
        this.clazz = clazz;
    }

    public List<Res> getResources() {
        return resources;
    }

    public void addResource(Res resource) {
        resources.add(resource);
    }

    /**
     * Further properties by DIDL element name ("upnp:album", "dc:date", ...), in the order set.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    protected void setProperty(String element, String value) {
        if (value == null) {
            properties.remove(element);
        } else {
            properties.put(element, value);
        }
    }

    protected String getProperty(String element) {
        return properties.get(element);
    }
}
