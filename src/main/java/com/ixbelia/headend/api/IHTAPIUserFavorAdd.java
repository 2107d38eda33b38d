/*
 * Adds a favourite entry through a POST built by ApiUtils from type, reference id, title, image
 * url, order and content. parse logs the raw reply, then stores ret and optional msg; no local
 * favourite list is updated here.
 */
package com.ixbelia.headend.api;

import android.content.Context;

import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.utils.LogUtils;

import org.json.JSONObject;

public class IHTAPIUserFavorAdd extends IHTAPIBase {
    public IHTAPIUserFavorAdd(Context context,
                              int type, long refId, String title, String imgUrl, int order, String content) {
        super(context, ApiUtils.getUserFavorAddApi(type, refId, title, imgUrl, order, content), null);
        mHttpMethod = "POST";
    }

    @Override
    protected void parse(String data) {
        LogUtils.i(IHTAPIUserFavorAdd.class,data);
        try {
            JSONObject json_obj = new JSONObject(data);
            mRet = json_obj.getString("ret");
            if(json_obj.has("msg")){
                mMsg = json_obj.getString("msg");
            }

        } catch (Exception ex) {
        }
    }

}
