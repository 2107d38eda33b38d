/*
 * Callback that receives add and remove updates for a device's connections.
 */
package com.ixbelia.fplay.device;

import com.ixbelia.fplay.conn.ConnectionType;

public interface OnFplayDeviceMng {
	public void OnFplayDeviceUpdate(long did,ConnectionType conntype,boolean add,FplayDevice device);
}
