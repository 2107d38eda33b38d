// Stand-in for Cling 1.x org.teleal.cling.android.AndroidUpnpServiceConfiguration (the Wi-Fi manager and the threads
// the UPnP stack runs callbacks on).
package org.teleal.cling.android;

import android.net.wifi.WifiManager;

import org.teleal.cling.UpnpServiceConfiguration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class AndroidUpnpServiceConfiguration implements UpnpServiceConfiguration {

    protected final WifiManager wifiManager;
    private final ExecutorService executorService;

    public AndroidUpnpServiceConfiguration(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
        final AtomicInteger count = new AtomicInteger();
        this.executorService = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "cling-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public ExecutorService getDefaultExecutorService() {
        return executorService;
    }

    public void shutdown() {
        executorService.shutdown();
    }
}
