/*
 * Issues a GET to a url supplied by the caller and delivers the raw reply to up to two listeners.
 * OnCallBack is called directly on whichever thread runs parse; OnCallBackInMain is reached
 * through mHandler.
 */
package com.ixbelia.headend.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class IHTAPIUserGet extends IHTAPIBase {
    private OnCallBack back;
    private OnCallBackInMain backInMain;
    /**
     * Built without a Looper argument, this Handler binds to the Looper of the thread that
     * constructs the object, so OnCallBackInMain runs on the main thread only if the object is
     * created there. A message with what set to 0 carries the reply body in obj.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                backInMain.onBack((String) msg.obj);
            }
            return false;
        }
    });

    public IHTAPIUserGet(Context context, String url) {
        super(context, url, null);
        mHttpMethod = "GET";
    }

    @Override
    protected void parse(String data) {
        super.parse(data);
        if (back != null) {
            back.onBack(data);
        }
        if (mHandler != null && backInMain != null) {
            Message message = mHandler.obtainMessage();
            message.what = 0;
            message.obj = data;
            mHandler.sendMessage(message);
        }

    }

    public void setOnCallBack(OnCallBack back) {
        this.back = back;
    }

    public void setOnCallBackInMain(OnCallBackInMain backInMain) {
        this.backInMain = backInMain;
    }

    public interface OnCallBack {
        void onBack(String t);
    }

    public interface OnCallBackInMain {
        void onBack(String t);
    }
}
