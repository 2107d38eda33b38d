// Stand-in for Cling 1.x org.teleal.cling.model.meta.ManufacturerDetails.
package org.teleal.cling.model.meta;

import java.net.URI;

public class ManufacturerDetails {

    private final String manufacturer;
    private final URI manufacturerURI;

    public ManufacturerDetails(String manufacturer, String manufacturerURI) {
        this.manufacturer = manufacturer;
        this.manufacturerURI = manufacturerURI == null ? null : URI.create(manufacturerURI);
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public URI getManufacturerURI() {
        return manufacturerURI;
    }
}
