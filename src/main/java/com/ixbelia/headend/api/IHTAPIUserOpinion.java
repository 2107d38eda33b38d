/*
 * POSTs to the url given as param and adds no reply handling of its own.
 */
package com.ixbelia.headend.api;

import android.content.Context;

public class IHTAPIUserOpinion extends IHTAPIBase {

    public IHTAPIUserOpinion(Context context, String param) {
        super(context, param, null);
        mHttpMethod = "POST";
    }

}
