/*
 * Records a history entry, given by type, reference id, title, image url, order and content, with
 * a POST and keeps the reply's ret and optional msg. The constructor builds the url twice: once
 * for the request and once for the debug log.
 */
package com.ixbelia.headend.api;

import android.content.Context;
import android.util.Log;

import com.ixbelia.soundbox.app.ApiUtils;

import org.json.JSONObject;

public class IHTAPIUserHistoryAdd extends IHTAPIBase {
    public IHTAPIUserHistoryAdd(Context context,
                              int type, long refId, String title,String imgUrl,int order,String content) {
        super(context, ApiUtils.getUserHistoryAddApi(type,refId,title,imgUrl,order,content), null);
        Log.d("123", "history url "+ApiUtils.getUserHistoryAddApi(type,refId,title,imgUrl,order,content));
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

        } catch (Exception ex) {
        }
    }

}
