/*
 * Callback that fires when the near network reports a time stamp change.
 */
package com.ixbelia.fplay.device;

public interface onTimeStampChange {
	public void onStampChange();
}
