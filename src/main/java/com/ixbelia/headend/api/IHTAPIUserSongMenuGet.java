/*
 * The request is sent as a POST with no extra parameters. parse reads ret and the optional msg,
 * and only when isSuccess() holds hands the "lists" array to IHTUserMng.
 */
package com.ixbelia.headend.api;

import android.content.Context;

import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;

import org.json.JSONObject;

/**
 * Fetches the user's song menus (/api/usersonglistget) into IHTUserMng.
 */
public class IHTAPIUserSongMenuGet extends IHTAPIBase {
    public IHTAPIUserSongMenuGet(Context context) {
        super(context, ApiUtils.getUserSongListGetApi(), null);
        mHttpMethod = "POST";
    }

    @Override
    protected void parse(String data) {
        try {
            // Any failure ends parse without an error. The fields set before the failure stay, so
            // a success ret with no "lists" keeps its ret while the menus are left unchanged.
            JSONObject json_obj = new JSONObject(data);
            mRet = json_obj.getString("ret");
            if (json_obj.has("msg")) {
                mMsg = json_obj.getString("msg");
            }
            if (isSuccess()) {
                IHTUserMng.getInstance().updateUserSongMenuList(
                        json_obj.getJSONArray("lists"));
            }

        } catch (Exception ex) {

        }
    }

}
