/*
 * Callback that receives a device message with its function name and did.
 */
package com.ixbelia.fplay.device;

public interface OnFplayDevice {

	public abstract void onFplayDeviceMsg(String funcName,long did);
}
