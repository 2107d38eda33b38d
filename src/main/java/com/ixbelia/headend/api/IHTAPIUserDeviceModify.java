/*
 * Sends a device's new configuration string with a POST and records the reply's ret and optional
 * msg. The raw reply is logged before parsing, so it shows up even when it is not valid JSON.
 */
package com.ixbelia.headend.api;

import android.content.Context;
import android.util.Log;

import com.ixbelia.soundbox.app.ApiUtils;

import org.json.JSONObject;

public class IHTAPIUserDeviceModify extends IHTAPIBase {
    public IHTAPIUserDeviceModify(Context context , long deviceid, String configs) {
        super(context, ApiUtils.getUserDeviceModApi(deviceid, configs), null);
        mHttpMethod = "POST";
    }

    @Override
    protected void parse(String data) {
        Log.d("BOXMNG"," text = "+data);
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
