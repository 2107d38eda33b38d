/*
 * The update is sent as a POST built from every argument. The answer only sets mRet and, when
 * present, mMsg, which is how a caller can tell whether the change was accepted.
 */
package com.ixbelia.headend.api;

import android.content.Context;

import com.ixbelia.soundbox.app.ApiUtils;

import org.json.JSONObject;

/**
 * Rewrites one of the user's song menus (/api/usersonglistmod); musics is the whole id list.
 */
public class IHTAPIUserSongMenuModify extends IHTAPIBase {
    public IHTAPIUserSongMenuModify(Context context, int id, String name, String desc, boolean isshare, String imgurl, String tag, String musics, int uptime) {
        super(context, ApiUtils.getUserSongListModifyApi(id, name, desc, isshare, imgurl, tag, musics, uptime), null);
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
