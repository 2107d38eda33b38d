/*
 * Callback that receives each incoming text message with its sender ids.
 */
package com.ixbelia.fplay.conn;

public interface OnFplayMsgLisnter {
    void OnFplayConnMsg(long uid, long did, ConnectionType type, String message);
}
