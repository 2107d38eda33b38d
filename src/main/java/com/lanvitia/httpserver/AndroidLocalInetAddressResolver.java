/*
 * Tries three sources in order and returns the first address found: the Wi-Fi connection info,
 * then the network interfaces, then loopback. A missing WifiManager, missing connection info or an
 * address of 0 all skip to the interface scan. A SocketException during that scan falls through to
 * loopback.
 */
package com.lanvitia.httpserver;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * The phone's address on the Wi-Fi network, so that a speaker on that network can fetch from the local HTTP server.
 * Without a Wi-Fi address, the first IPv4 address of an interface that is up and not loopback, else loopback; never
 * null.
 */
public class AndroidLocalInetAddressResolver implements LocalInetAddressResolver
{
	private static final String TAG = "LocalInetAddress";

	private final WifiManager wifiManager;

	public AndroidLocalInetAddressResolver(WifiManager wifiManager)
	{
		this.wifiManager = wifiManager;
	}

	@Override
	public InetAddress getLocalInetAddress()
	{
		WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
		int ip = info == null ? 0 : info.getIpAddress();
		if (ip != 0)
		{
			// The int holds the address least significant byte first.
			byte[] bytes = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
			// For example, ip 0x0101A8C0 gives the bytes C0, A8, 01, 01, which is 192.168.1.1.
			try
			{
				return InetAddress.getByAddress(bytes);
			}
			catch (UnknownHostException e)
			{
				Log.d(TAG, "bad Wi-Fi address " + ip);
			}
		}
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// null when the phone has no network interface at all
			for (NetworkInterface ni : interfaces == null ? new ArrayList<NetworkInterface>() : Collections.list(interfaces))
			{
				// Interfaces are taken in the order the system lists them, so when several are up,
				// the first one with an IPv4 address wins.
				if (!ni.isUp() || ni.isLoopback())
				{
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses()))
				{
					// IPv6 addresses are skipped; an interface that has only those passes the scan
					// on to the next interface.
					if (address instanceof Inet4Address)
					{
						return address;
					}
				}
			}
		}
		catch (SocketException e)
		{
			Log.d(TAG, "no network interfaces: " + e.getMessage());
		}
		return InetAddress.getLoopbackAddress();
	}
}
