/*
 * Binds a device id to the user through a POST. On success it keeps the id the server sends back,
 * for getDeviceId.
 */
package com.ixbelia.headend.api;

import android.content.Context;

import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.fragment.BindFragment;
import com.ixbelia.soundbox.utils.LogUtils;

import org.json.JSONObject;

public class IHTAPIUserDeviceAdd extends IHTAPIBase {
    private String mDeviceId = null;
    public IHTAPIUserDeviceAdd(Context context,String deviceId) {
        super(context, ApiUtils.getUserDeviceAddApi(deviceId), null);
        mHttpMethod = "POST";
    }

    @Override
    protected void parse(String data) {
        LogUtils.i(BindFragment.class, data);
        try {
            JSONObject json_obj = new JSONObject(data);
            mRet = json_obj.getString("ret");
            if(json_obj.has("msg")){
                mMsg = json_obj.getString("msg");
            }

            // On success, username, uid, did and devid must all be present. getString and getInt
            // throw on a missing key, so if any one is absent, mDeviceId stays null.
            if(isSuccess()){
                String username = json_obj.getString("username");
                int uid = json_obj.getInt("uid");
                int did = json_obj.getInt("did");
                mDeviceId = json_obj.getString("devid");
            }

        } catch (Exception ex) {
        }
    }

    public String getDeviceId() {
        return mDeviceId;
    }
}
