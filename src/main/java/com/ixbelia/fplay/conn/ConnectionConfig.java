/*
 * Holds the fixed connection settings: server endpoint, TCP and UDP ports, start code.
 */
package com.ixbelia.fplay.conn;

public class ConnectionConfig {
	public static String WS_SERVER = "ws://server.example:9001/mpp/command.cmd";
	public static final int TCP_PORT = 19211;
	public static int UDP_PORT = 19210;
	public static final String START_CODE = "hitinga";

}
