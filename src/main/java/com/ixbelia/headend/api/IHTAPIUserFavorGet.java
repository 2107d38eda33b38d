/*
 * Fetches the user's favourites with a POST. After logging the body, parse stores ret and optional
 * msg and, on success, passes the lists array to IHTUserMng.updateFavorList.
 */
package com.ixbelia.headend.api;

import android.content.Context;
import android.util.Log;

import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;

import org.json.JSONObject;

public class IHTAPIUserFavorGet extends IHTAPIBase {
    public IHTAPIUserFavorGet(Context context) {
        super(context, ApiUtils.getUserFavorGetApi(), null);
        mHttpMethod = "POST";
    }

    @Override
    protected void parse(String data) {
        try {
            Log.d("xwk_text", "Favor get" + data);
            JSONObject json_obj = new JSONObject(data);
            mRet = json_obj.getString("ret");
            if (json_obj.has("msg")) {
                mMsg = json_obj.getString("msg");
            }
            // A reply that lacks lists throws here, so the manager is only called with a real
            // array.
            if (isSuccess()) {
                IHTUserMng.getInstance().updateFavorList(
                        json_obj.getJSONArray("lists"));
            }

        } catch (Exception ex) {

        }
    }

}
