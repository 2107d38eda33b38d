/*
 * Runs the Cling Android UPnP service with a configuration built from the WifiManager, through an
 * anonymous subclass that overrides nothing.
 */
package com.lanvitia.dlna;

import android.net.wifi.WifiManager;

import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

public class HomeSharedUpnpService extends AndroidUpnpServiceImpl
{
	@Override
	protected AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifiManager) 
	{
		return new AndroidUpnpServiceConfiguration(wifiManager)
		{
		};
	}
}
