/*
 * Combines HTTP request handling with looking up a DIDL object by its identifier.
 */
package com.lanvitia.content;

import org.apache.http.protocol.HttpRequestHandler;
import org.teleal.cling.support.model.DIDLObject;

public interface Content extends HttpRequestHandler
{
    public DIDLObject findObjectWithId(String id);
}
