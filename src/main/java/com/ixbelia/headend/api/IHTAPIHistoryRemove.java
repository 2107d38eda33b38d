/*
 * Deletes one history entry on the server by POST and, only once the server answers ret 0, removes
 * the same id from the list held by IHTUserMng.
 */
package com.ixbelia.headend.api;

import android.content.Context;

import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;

import org.json.JSONObject;

public class IHTAPIHistoryRemove extends IHTAPIBase {
    /**
     * The id is kept because the response does not carry it, and parse needs it to update local
     * state.
     */
    private int mHistoryId = -1;

    public IHTAPIHistoryRemove(Context context, int historyId) {
        super(context, ApiUtils.getUserHistoryRemoveApi(historyId), null);
        mHistoryId = historyId;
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
            // Local removal waits for a confirmed success, so a failed call leaves the local
            // history unchanged.
            if(isSuccess()) {
                IHTUserMng.getInstance().removeHistory(mHistoryId);
            }
        }catch (Exception e) {
        }
    }

	@Override
	public String getMsgString() {
		return mMsg;
	}

	@Override
	public boolean isSuccess() {
		return "0".equals(mRet);
	}
}
