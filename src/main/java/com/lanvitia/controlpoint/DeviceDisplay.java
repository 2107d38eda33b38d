/*
 * Derives display text and network details for a Cling UPnP Device, and wraps one device so lists
 * can hold it. The static helpers accept a null device. The wrapper passes equals, hashCode and
 * toString on to the wrapped device, which must be non-null.
 */
package com.lanvitia.controlpoint;

import java.net.URL;

import org.teleal.cling.model.meta.Device;

/**
 * 
 * This class is a wrapper around a UPnP device with its <tt>toString()</tt> method 
 * prepared for display on Android devices.用于显示android device的
 * 
 */
public class DeviceDisplay {

	/**
	 * Prefers the friendly name from the device details and falls back to the library's display
	 * string.
	 */
	public static String getDeviceName(Device input_device){
		return input_device == null ? null
			: input_device.getDetails() != null && input_device.getDetails().getFriendlyName() != null ? input_device
				.getDetails().getFriendlyName() : input_device.getDisplayString();
	}
	
	public static String getDeviceIPAddr(Device input_device){
		String ip_addr = null;
		if(input_device == null)
			return ip_addr;
		// The host of the base URL is tried first. Only when it is missing is the descriptor URL
		// in the identity text parsed.
		if(input_device.getDetails() != null && input_device.getDetails().getBaseURL() != null){
			ip_addr = input_device.getDetails().getBaseURL().getHost();
		}
		if(ip_addr == null){
			try {
				String tmpStr = input_device.getIdentity().toString();
				if(tmpStr.contains("Descriptor")) {//eg:tmpStr:UDN: uuid:24C1E020-001A-389A-A922-C4A7081B4D4E, Descriptor: http://192.168.120.93:80/desc.xml, Max-Age: 1800
					tmpStr = tmpStr.substring(tmpStr.indexOf("Descriptor"));
					tmpStr = tmpStr.substring(tmpStr.indexOf("http://")).trim();
					if(tmpStr.contains(" ")){
						tmpStr = tmpStr.substring(0, tmpStr.indexOf(" "));
					}
					URL tmpURL = new URL(tmpStr);
					ip_addr = tmpURL.getHost();
				}
			} catch (Exception e) {
				
			}
		}
		return ip_addr;
	}
	
	public static String getDeviceMac(Device input_device){
		String mac = "";
		try{
			String uuid = input_device.getIdentity().getUdn().getIdentifierString();
			String endWords = uuid;
			// Takes the text after the last dash and joins its two-character groups with colons,
			// then upper-cases them. A segment under 10 characters throws, and the method returns
			// "". Any characters past the tenth all go into the last group.
			if(uuid.contains("-")){//eg:uuid:24ADDE7B-FA42-8785-E403-24ADDE7BFA42
				endWords = uuid.substring(uuid.lastIndexOf("-")+1);
			}
			
			mac = endWords.substring(0, 2) + ":" +        	
		            endWords.substring(2, 4) + ":" +        
		            endWords.substring(4, 6) + ":" +        
		            endWords.substring(6, 8) + ":" +        
		            endWords.substring(8,10) + ":" +        
		            endWords.substring(10);
			mac = mac.toUpperCase();
		}catch(Exception e){
			
		}
		return mac;
	}

    Device device;//UPnP Device sitting behind

    public DeviceDisplay(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceDisplay that = (DeviceDisplay) o;

        // Two wrappers of one device compare equal, so a list never holds duplicates of the same
        // device.
        if (!device.equals(that.device)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    @Override
    public String toString() {
        return device.getDetails() != null && device.getDetails().getFriendlyName() != null
            ? device.getDetails().getFriendlyName()
            : device.getDisplayString();
    }
}
