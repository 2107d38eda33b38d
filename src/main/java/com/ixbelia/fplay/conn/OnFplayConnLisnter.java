/*
 * Callbacks fired when a connection is added or removed; a false return from OnFplayConnCreated
 * rejects the connection.
 */
package com.ixbelia.fplay.conn;

public interface OnFplayConnLisnter {
	public boolean OnFplayConnCreated(Object conninfo,long deviceId,long uid,String device,String name,ConnectionType conntype);
	public boolean OnFplayConnRemoved(Object conninfo,long deviceId,long uid,String device,String name,ConnectionType conntype);
}
