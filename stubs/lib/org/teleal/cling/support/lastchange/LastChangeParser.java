// Stand-in for Cling 1.x org.teleal.cling.support.lastchange.LastChangeParser: reads a LastChange document
// (<Event><InstanceID val="n"><Variable val=".." .../></InstanceID></Event>) into evented values per instance.
// Elements with no matching variable class are skipped.
package org.teleal.cling.support.lastchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public abstract class LastChangeParser {

    protected abstract Set<Class<? extends EventedValue>> getEventedVariables();

    /**
     * Returns the evented values grouped by instance ID, not the Event object that Cling's
     * LastChangeParser returns.
     */
    public Map<Integer, List<EventedValue>> parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Element event = document.getDocumentElement();
        if (!"Event".equals(localName(event))) {
            throw new Exception("Not a LastChange event: " + event.getNodeName());
        }
        Map<String, Class<? extends EventedValue>> variables = new HashMap<String, Class<? extends EventedValue>>();
        for (Class<? extends EventedValue> variable : getEventedVariables()) {
            variables.put(variable.getSimpleName(), variable);
        }
        Map<Integer, List<EventedValue>> instances = new LinkedHashMap<Integer, List<EventedValue>>();
        for (Node instance = event.getFirstChild(); instance != null; instance = instance.getNextSibling()) {
            if (!(instance instanceof Element) || !"InstanceID".equals(localName(instance))) {
                continue;
            }
            List<EventedValue> values = new ArrayList<EventedValue>();
            instances.put(Integer.valueOf(((Element) instance).getAttribute("val").trim()), values);
            for (Node child = instance.getFirstChild(); child != null; child = child.getNextSibling()) {
                Class<? extends EventedValue> variable = variables.get(localName(child));
                if (!(child instanceof Element) || variable == null) {
                    continue;
                }
                Map<String, String> attributes = new HashMap<String, String>();
                NamedNodeMap map = child.getAttributes();
                for (int i = 0; i < map.getLength(); i++) {
                    attributes.put(localName(map.item(i)), map.item(i).getNodeValue());
                }
                values.add(variable.getConstructor(Map.class).newInstance(attributes));
            }
        }
        return instances;
    }

    private static String localName(Node node) {
        String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }
}
