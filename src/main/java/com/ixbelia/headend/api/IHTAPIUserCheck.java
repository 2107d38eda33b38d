/*
 * Confirms the current session with a POST and records in IHTUserMng whether the user is active.
 * parse reads ret, the optional msg and sid, then sets the active flag from isSuccess.
 */
package com.ixbelia.headend.api;

import android.content.Context;
import android.util.Log;

import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.utils.LogUtils;

import org.json.JSONObject;

public class IHTAPIUserCheck extends IHTAPIBase{

    public IHTAPIUserCheck(Context context) {
        super(context, ApiUtils.getCheckApi(), null);
        mHttpMethod = "POST";
    }


    @Override
    protected void parse(String data) {
        try {
            Log.d("HEADIMG", "text = "+data);
            JSONObject json_obj = new JSONObject(data);
            mRet = json_obj.getString("ret");
            if(json_obj.has("msg")){
                mMsg = json_obj.getString("msg");
            }
            // The value is not kept, but a missing sid throws. The catch then marks the user
            // inactive, even when ret reported success, just as it does for any malformed body.
            json_obj.getString("sid");
            LogUtils.d(IHTAPIBase.class, "Api check sid received");

            if (isSuccess()) {
                IHTUserMng.getInstance().setActiveUser(true);
            } else {
                LogUtils.i(IHTAPIUserLogin.class, "mLastSocketError  check");
               IHTUserMng.getInstance().setActiveUser(false);
            }

        } catch (Exception ex) {
            LogUtils.i(IHTAPIUserLogin.class, "mLastSocketError  check exception");
            IHTUserMng.getInstance().setActiveUser(false);
        }
    }
}
