/*
 * Lists the kinds of connection that listeners and messages are tagged with.
 */
package com.ixbelia.fplay.conn;

public enum ConnectionType {
	CONNECTION_TYPE_NEAR,
	CONNECTION_TYPE_REMOTE,
	CONNECTION_FULL
}
