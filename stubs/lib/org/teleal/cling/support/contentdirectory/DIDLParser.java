// Stand-in for Cling 1.x org.teleal.cling.support.contentdirectory.DIDLParser: generate writes a DIDL-Lite document
// for the content's top-level containers (without their children) and items.
package org.teleal.cling.support.contentdirectory;

import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

import java.util.Map;

public class DIDLParser {

    public String generate(DIDLContent content) throws Exception {
        StringBuilder xml = new StringBuilder();
        xml.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"")
                .append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"")
                .append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (Container container : content.getContainers()) {
            xml.append("<container");
            attributes(xml, container);
            if (container.getChildCount() != null) {
                attribute(xml, "childCount", container.getChildCount().toString());
            }
            attribute(xml, "searchable", Boolean.toString(container.isSearchable()));
            xml.append('>');
            elements(xml, container);
            xml.append("</container>");
        }
        for (Item item : content.getItems()) {
            xml.append("<item");
            attributes(xml, item);
            xml.append('>');
            elements(xml, item);
            xml.append("</item>");
        }
        return xml.append("</DIDL-Lite>").toString();
    }

    private static void attributes(StringBuilder xml, DIDLObject object) {
        if (object.getId() == null || object.getParentID() == null) {
            throw new IllegalArgumentException("DIDL object without id or parentID: " + object);
        }
        attribute(xml, "id", object.getId());
        attribute(xml, "parentID", object.getParentID());
        attribute(xml, "restricted", Boolean.toString(object.isRestricted()));
    }

    private static void elements(StringBuilder xml, DIDLObject object) {
        element(xml, "dc:title", object.getTitle());
        element(xml, "dc:creator", object.getCreator());
        element(xml, "upnp:writeStatus", object.getWriteStatus() == null ? null : object.getWriteStatus().name());
        element(xml, "upnp:class", object.getClazz() == null ? null : object.getClazz().getValue());
        for (Map.Entry<String, String> property : object.getProperties().entrySet()) {
            element(xml, property.getKey(), property.getValue());
        }
        for (Res res : object.getResources()) {
            xml.append("<res");
            if (res.getProtocolInfo() != null) {
                attribute(xml, "protocolInfo", res.getProtocolInfo().toString());
            }
            if (res.getSize() != null) {
                attribute(xml, "size", res.getSize().toString());
            }
            if (res.getDuration() != null) {
                attribute(xml, "duration", res.getDuration());
            }
            xml.append('>').append(escape(res.getValue())).append("</res>");
        }
    }

    private static void attribute(StringBuilder xml, String name, String value) {
        xml.append(' ').append(name).append("=\"").append(escape(value)).append('"');
    }

    private static void element(StringBuilder xml, String name, String value) {
        if (value != null) {
            xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
        }
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
