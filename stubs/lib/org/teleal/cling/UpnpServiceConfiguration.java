// Stand-in for Cling 1.x org.teleal.cling.UpnpServiceConfiguration (here: the threads callbacks run on).
package org.teleal.cling;

import java.util.concurrent.ExecutorService;

public interface UpnpServiceConfiguration {

    ExecutorService getDefaultExecutorService();

    void shutdown();
}
