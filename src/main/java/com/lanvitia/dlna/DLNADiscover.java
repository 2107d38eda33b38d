/*
 * Discovers UPnP devices by binding to HomeSharedUpnpService and relaying the Cling registry's
 * additions and removals to one OnDeviceChangeListener. start binds and stop unbinds. Once
 * connected, the binder is kept as the AndroidUpnpService, devices already in the registry are
 * replayed to the listener, the registry listener is attached, and a search is sent.
 * getUpnpService returns null before connection and after disconnection.
 */
package com.lanvitia.dlna;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

public class DLNADiscover {
	private Context mContext = null;
	private AndroidUpnpService upnpService = null;
	private ControlPointRegistryListener registryListener = new ControlPointRegistryListener();
	/**
	 * Single listener slot: a new listener replaces the old one, and null silences notifications.
	 */
	private OnDeviceChangeListener mListener = null;
	public interface OnDeviceChangeListener{
		void onDeviceAdded(Device device);
		void onDeviceRemoved(Device device);
	}
	public DLNADiscover(Context context){
		this.mContext = context;
	}
	
	public void start(){
		bindService();
	}
	
	public void stop(){
		unbindService();
	}
	
	public void setOnDeviceChangeListener(OnDeviceChangeListener listener){
		mListener = listener;
	}
	
	public AndroidUpnpService getUpnpService(){
		return upnpService;
	}
	
	/**
	 * 清除当前 DeviceList
	 */
	public void clearDeviceList(){
		// Does nothing until the service is connected. Both device sets are emptied and a fresh
		// search is sent, so devices still on the network can be found again.
		if(upnpService != null){
			upnpService.getRegistry().removeAllLocalDevices();
			upnpService.getRegistry().removeAllRemoteDevices();
			upnpService.getControlPoint().search();
		}
	}
	
	/**
	 * bind service
	 */
	private void bindService(){
		try{
			// Binding through the application context keeps the connection independent of the
			// caller's own lifecycle. BIND_AUTO_CREATE starts the service if it is not running.
			mContext.getApplicationContext().bindService(new Intent(this.mContext, HomeSharedUpnpService.class),
							serviceConnection, Context.BIND_AUTO_CREATE);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * unbind service
	 */
	private void unbindService(){
		try {
			// Android throws when the connection is not bound, for example stop without a
			// successful start. That exception is ignored.
			mContext.getApplicationContext().unbindService(serviceConnection);
		} catch (Exception e) {
		}
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            upnpService = (AndroidUpnpService) service;

            // Refresh the list with all known devices
            for (Device device : upnpService.getRegistry().getDevices()) {
                // Known devices are replayed before the listener is attached, so the callback also
                // sees devices found before binding.
                registryListener.deviceAdded(device);
            }

            // Getting ready for future device advertisements
            upnpService.getRegistry().addListener(registryListener);

            // Search asynchronously for all devices
            upnpService.getControlPoint().search();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Called when the service is lost, not on unbind. Afterwards clearDeviceList does
            // nothing.
            upnpService = null;
        }
    };
    
    protected class ControlPointRegistryListener extends DefaultRegistryListener {
    	public void deviceAdded(final Device device) {
            if(mListener != null){
            	mListener.onDeviceAdded(device);
            }
        }
    	
        public void deviceRemoved(final Device device) {
        	if(mListener != null){
        		mListener.onDeviceRemoved(device);
        	}
        }   
    	   	
    	/**
    	 * A remote device is reported as added when discovery starts and as removed when discovery
    	 * fails, so the callback can see a device before its description is complete.
    	 */
    	@Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex) {
            deviceRemoved(device);
        }
        
        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            deviceRemoved(device);
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {
            deviceAdded(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            deviceRemoved(device);
        }
    }
}
