/*
 * The profile change is sent as a POST built from ApiUtils.getUserModify. Only ret and the
 * optional msg are read back from the answer.
 */
package com.ixbelia.headend.api;

import android.content.Context;

import com.ixbelia.soundbox.app.ApiUtils;

import org.json.JSONObject;

/**
 * Changes the user's profile (/api/usermod); null fields and a sex outside 1..3 stay unchanged.
 */
public class IHTAPIUserUpdate extends IHTAPIBase {
    public IHTAPIUserUpdate(Context context, String nickName, String email, String phone, String birthday, String address, int sex, String brief) {
        super(context, ApiUtils.getUserModify(nickName, email, phone, birthday, address, sex, brief), null);
        mHttpMethod = "POST";
    }

    @Override
    protected void parse(String data) {
        try {
            // A body that is not JSON or has no "ret" is ignored, and mRet keeps whatever value it
            // had before.
            JSONObject json_obj = new JSONObject(data);
            mRet = json_obj.getString("ret");
            if(json_obj.has("msg")){
                mMsg = json_obj.getString("msg");
            }

        } catch (Exception ex) {
        }
    }

}
