package com.ixbelia.headend.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class IHTAPIUserGet extends IHTAPIBase {
    private OnCallBack back;
    private OnCallBackInMain back2;
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                back2.onBack((String) msg.obj);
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
        if (mHandler != null && back2 != null) {
            Message message = mHandler.obtainMessage();
            message.what = 0;
            message.obj = data;
            mHandler.sendMessage(message);
        }

    }

    public void setOnCallBack(OnCallBack back2) {
        this.back = back2;
    }

    public void setOnCallBackInMain(OnCallBackInMain back3) {
        this.back2 = back3;
    }

    public interface OnCallBack {
        void onBack(String t);
    }

    public interface OnCallBackInMain {
        void onBack(String t);
    }
}
