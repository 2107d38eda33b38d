/*
 * Asks the server by POST whether a firmware update exists for a device with the given software
 * and hardware versions, all carried in the URL. parse copies ret, msg, the update url and the
 * version strings into fields read by the getters.
 */
package com.ixbelia.headend.api;

import android.content.Context;
import android.util.Log;

import com.ixbelia.soundbox.app.ApiUtils;

import org.json.JSONObject;

public class IHTAPIHardwareUpdate extends IHTAPIBase {
    private String mUpdateUrl = null;
    private String mSw;
    private String mHw;
    private String mTsw;
	private Boolean isForceUpdate = false;

    public IHTAPIHardwareUpdate(Context context, String devId, String sw, String hw) {
        super(context, ApiUtils.getHardwareUpdateApi(devId, sw, hw), null);
		Log.e("xwk_text",ApiUtils.getHardwareUpdateApi(devId, sw, hw));
        this.mHttpMethod = "POST";
    }

    @Override
    protected void parse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            mRet = json.getString("ret");
            if (json.has("msg")) {
                mMsg = json.getString("msg");
            }
            // optString gives empty strings for absent keys; if the reply is not JSON or lacks
            // ret, every field keeps its default and mUpdateUrl stays null.
            mUpdateUrl = json.optString("url");
			isForceUpdate = json.optBoolean("isforce");

            mHw = json.optString("hw");
            mSw = json.optString("sw");
            mTsw = json.optString("tsw");
        } catch (Exception ex) {
        }
    }

    public String getUpdateUrl() {
        return mUpdateUrl;
    }

    public String getTsw() {
        return mTsw;
    }

    public String getCurSw() {
        return mSw;
    }

    public String getCurHw() {
        return mHw;
    }
}
