/*
 * POSTs a password change built from the old and new passwords, then reads the reply's ret and
 * optional msg into the inherited result fields.
 */
package com.ixbelia.headend.api;

import android.content.Context;

import com.ixbelia.soundbox.app.ApiUtils;

import org.json.JSONObject;

public class IHTAPIUserChangePasswd extends IHTAPIBase {
    public IHTAPIUserChangePasswd(Context context, String oldPaaswd, String newPaaswd) {
        super(context, ApiUtils.getUserChangePasswdApi(oldPaaswd,newPaaswd), null);
        mHttpMethod = "POST";
    }

    @Override
    protected void parse(String data) {
        try {
            JSONObject json_obj = new JSONObject(data);
            // A reply without ret throws here and leaves both fields as they were.
            mRet = json_obj.getString("ret");
            if(json_obj.has("msg")){
                mMsg = json_obj.getString("msg");
            }

        } catch (Exception ex) {
        }
    }

}
