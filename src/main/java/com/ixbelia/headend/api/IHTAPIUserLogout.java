/*
 * Ends the session with a POST. It marks the user inactive in IHTUserMng when the reply reports
 * success or cannot be parsed; a well-formed failure reply leaves the active flag as it was.
 */
package com.ixbelia.headend.api;

import android.content.Context;
import android.util.Log;

import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;

import org.json.JSONObject;

public class IHTAPIUserLogout extends IHTAPIBase {
    private static final String TAG = "IHTAPIUserLogout";
    public IHTAPIUserLogout(Context context) {
        super(context, ApiUtils.getLogoutApi(), null);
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
            // ret decides here, through isSuccess, whether local state changes; msg is only
            // logged.
            if(isSuccess()){
                Log.d(TAG, "msg: "+mMsg);
                IHTUserMng.getInstance().setActiveUser(false);
            }

        } catch (Exception ex) {
            IHTUserMng.getInstance().setActiveUser(false);
        }
    }


}
