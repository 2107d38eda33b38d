// Stand-in for seamless-util org.seamless.util.MimeType (type/subtype with optional ";name=value" parameters).
package org.seamless.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class MimeType {

    private final String type;
    private final String subtype;
    private final Map<String, String> parameters;

    public MimeType(String type, String subtype, Map<String, String> parameters) {
        this.type = type;
        this.subtype = subtype;
        this.parameters = parameters;
    }

    public static MimeType valueOf(String s) throws IllegalArgumentException {
        String[] parts = s == null ? new String[0] : s.split(";");
        int slash = parts.length == 0 ? -1 : parts[0].indexOf('/');
        if (slash <= 0 || slash == parts[0].trim().length() - 1) {
            throw new IllegalArgumentException("Not a MIME type: " + s);
        }
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                parameters.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
            }
        }
        return new MimeType(parts[0].substring(0, slash).trim(), parts[0].substring(slash + 1).trim(), parameters);
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type).append('/').append(subtype);
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            sb.append(';').append(parameter.getKey()).append('=').append(parameter.getValue());
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MimeType && toString().equalsIgnoreCase(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().toLowerCase().hashCode();
    }
}
