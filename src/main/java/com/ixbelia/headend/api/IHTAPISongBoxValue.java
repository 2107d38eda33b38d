/*
 * POSTs to a caller-supplied URL and hands the raw body first to IHTUserMng.updateSongBoxValue,
 * then to the listener, both on the worker thread; mRet is never set, so isSuccess stays false.
 */
package com.ixbelia.headend.api;

import android.content.Context;

import com.ixbelia.headend.manager.IHTUserMng;

public class IHTAPISongBoxValue extends IHTAPIBase {
	private OnCallBack back;

	public IHTAPISongBoxValue(Context context, String url, String mLocalFile) {
		super(context, url, null);
		this.mHttpMethod = "POST";
	}

	public void setOnCallBackListener(OnCallBack back){
		this.back = back;
	}

	@Override
	protected void parse(String text) {
		IHTUserMng.getInstance().updateSongBoxValue(text);
		if(back != null){
			back.getSongBoxValue(text);
		}
	}
	public interface OnCallBack{
		void getSongBoxValue(String text);
	}
}
