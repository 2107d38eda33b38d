// Stand-in for seamless-util org.seamless.util.URIUtil (absolute http URLs on a local address and port).
package org.seamless.util;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class URIUtil {

    /**
     * An absolute URI is returned as it is; a relative one becomes http://address:port/path.
     */
    public static URL createAbsoluteURL(InetAddress address, int localStreamPort, URI relativeOrNot)
            throws IllegalArgumentException {
        try {
            if (relativeOrNot.isAbsolute()) {
                return relativeOrNot.toURL();
            }
            String path = relativeOrNot.toString();
            return new URL("http", address.getHostAddress(), localStreamPort, path.startsWith("/") ? path : "/" + path);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("Address, port and URI don't make a URL: " + relativeOrNot, ex);
        }
    }
}
