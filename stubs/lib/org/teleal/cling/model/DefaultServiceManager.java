// Stand-in for Cling 1.x org.teleal.cling.model.DefaultServiceManager (creates the implementation once, on first use).
package org.teleal.cling.model;

import org.teleal.cling.model.meta.LocalService;

public class DefaultServiceManager<T> implements ServiceManager<T> {

    protected final LocalService<T> service;
    protected final Class<T> serviceClass;
    protected T serviceImpl;

    public DefaultServiceManager(LocalService<T> service, Class<T> serviceClass) {
        this.service = service;
        this.serviceClass = serviceClass;
    }

    public LocalService<T> getService() {
        return service;
    }

    /**
     * Unlike Cling's DefaultServiceManager, this stub keeps no PropertyChangeSupport, so changes
     * to the implementation are never turned into events.
     */
    public synchronized T getImplementation() {
        if (serviceImpl == null) {
            try {
                serviceImpl = createServiceInstance();
            } catch (Exception ex) {
                throw new IllegalStateException("Can't create service instance of " + service, ex);
            }
        }
        return serviceImpl;
    }

    /**
     * Builds the implementation with the class's no-argument constructor. Override when there is no class.
     */
    protected T createServiceInstance() throws Exception {
        if (serviceClass == null) {
            throw new IllegalStateException("No service class, override createServiceInstance()");
        }
        return serviceClass.newInstance();
    }
}
