/*
 * Transport that Request hands each built JSON command to, along with the target device id.
 */
package com.ixbelia.fplay.command;

import org.json.JSONObject;

public interface Sender {
	public boolean SendData(JSONObject jsonObject, long did);
}
