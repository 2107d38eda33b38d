/*
 * Fetches the user's history with a POST. parse stores ret and optional msg and, on success,
 * passes the lists array to IHTUserMng.updateHistoryList.
 */
package com.ixbelia.headend.api;

import android.content.Context;
import android.util.Log;

import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;

import org.json.JSONObject;

public class IHTAPIUserHistoryGet extends IHTAPIBase {
    public IHTAPIUserHistoryGet(Context context) {
        super(context,  ApiUtils.getUserHistoryGetApi(), null);
        Log.d("123", "get HISTTORY "+ApiUtils.getUserHistoryGetApi());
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
            // If lists is missing, the exception stops the method here, so the stored history
            // changes only when the reply carries an array.
            if(isSuccess()){
                IHTUserMng.getInstance().updateHistoryList(
                        json_obj.getJSONArray("lists"));
            }

        } catch (Exception ex) {
        }
    }

}
