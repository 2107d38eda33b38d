// Stand-in for Cling 1.x org.teleal.cling.model.ServiceManager (gives a local service its implementation object).
package org.teleal.cling.model;

import org.teleal.cling.model.meta.LocalService;

public interface ServiceManager<T> {

    LocalService<T> getService();

    T getImplementation();
}
