/*
 * Contract for supplying the device's local network address.
 */
package com.lanvitia.httpserver;

import java.net.InetAddress;

public interface LocalInetAddressResolver 
{
	public InetAddress getLocalInetAddress();
}
