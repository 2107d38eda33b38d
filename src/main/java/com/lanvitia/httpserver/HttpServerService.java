/*
 * Contract for an HTTP server that maps URL patterns to handlers and reports its local port.
 */
package com.lanvitia.httpserver;

import org.apache.http.protocol.HttpRequestHandler;

public interface HttpServerService
{
	public void addHandler(String pattern, HttpRequestHandler handler);
	public void removeHandler(String pattern);
	public int getLocalPort();
}
