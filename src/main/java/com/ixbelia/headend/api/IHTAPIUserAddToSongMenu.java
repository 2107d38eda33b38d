/*
 * POSTs to a url supplied by the caller and hands the raw reply text to the listener set through
 * setOnCallBackListener. The listener must be set before parse runs, or the reply is dropped.
 */
package com.ixbelia.headend.api;

import android.content.Context;

public class IHTAPIUserAddToSongMenu extends IHTAPIBase {

    private OnCallBack back;

    public IHTAPIUserAddToSongMenu(Context context, String url, String path) {
        super(context, url, null);
        mHttpMethod = "POST";
    }

    public void setOnCallBackListener(OnCallBack back) {
        this.back = back;
    }

    @Override
    protected void parse(String data) {
        if (back != null) {
            back.getCallBack(data);
        }
    }

    public interface OnCallBack {
        void getCallBack(String t);
    }
}
