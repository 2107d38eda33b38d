/*
 * Fetches the user's device list with a POST. When the reply reports success, its devices array is
 * passed to IHTUserMng.updateUserDeviceList; the raw body is logged first.
 */
package com.ixbelia.headend.api;

import android.content.Context;

import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.utils.LogUtils;

import org.json.JSONObject;

public class IHTAPIUserDeviceGet extends IHTAPIBase {
    public IHTAPIUserDeviceGet(Context context) {
        super(context, ApiUtils.getUserDeviceGetApi(), null);
        mHttpMethod = "POST";
    }

    @Override
    protected void parse(String data) {
        try {
            LogUtils.i(IHTAPIUserDeviceGet.class,"device msg:" + data);
            JSONObject json_obj = new JSONObject(data);
            mRet = json_obj.getString("ret");
            if(json_obj.has("msg")){
                mMsg = json_obj.getString("msg");
            }
            // A missing devices key throws before the manager is called, so a failed or malformed
            // reply never reaches updateUserDeviceList.
            if(isSuccess()){
                LogUtils.i(IHTAPIUserDeviceGet.class,data);
                IHTUserMng.getInstance().updateUserDeviceList(
                        json_obj.getJSONArray("devices"));
            }

        } catch (Exception ex) {

        }
    }

}
