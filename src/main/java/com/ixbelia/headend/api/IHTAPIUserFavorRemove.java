/*
 * Removes one favourite on the server and, once the reply reports success, drops the same entry
 * locally through IHTUserMng.removeFavor.
 */
package com.ixbelia.headend.api;

import android.content.Context;

import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;

import org.json.JSONObject;

public class IHTAPIUserFavorRemove extends IHTAPIBase {
    /**
     * Holds the id passed to the constructor, since the reply is not read for it; the local
     * removal after success uses this value.
     */
    private int mFavorId = -1;

    public IHTAPIUserFavorRemove(Context context, int favorId) {
        super(context, ApiUtils.getUserFavorRemoveApi(favorId), null);
        mFavorId = favorId;
        mHttpMethod = "POST";
    }

    @Override
    protected void parse(String data) {
        try {
            JSONObject json_obj = new JSONObject(data);
            mRet = json_obj.getString("ret");
            if(json_obj.has("msg")){
                mMsg = json_obj.getString("msg");
            }
            if(isSuccess()){
                IHTUserMng.getInstance().removeFavor(mFavorId);
            }

        } catch (Exception ex) {
        }
    }

}
