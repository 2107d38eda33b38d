/*
 * Maps a base reference to an object ID, and a DIDL object to its URL.
 */
package com.lanvitia.content;

import org.teleal.cling.support.model.DIDLObject;

public interface URLBuilder {
	String getObjectId(String baseRef);
	String getURL(DIDLObject item);
}
