/*
 * Sends a GET to the URL the caller builds and hands the raw reply to the OnCallBack listener on
 * the worker thread; mRet keeps -101, so isSuccess is false.
 */
package com.ixbelia.headend.api;

import android.content.Context;

public class IHTAPISongBoxValueEditName extends IHTAPIBase {

	private OnCallBack back;

	public IHTAPISongBoxValueEditName(Context context, String url, String mLocalFile) {
		super(context, url, null);
		this.mHttpMethod = "GET";
	}

	public void setOnCallBackListener(OnCallBack back){
		this.back = back;
	}

	@Override
	protected void parse(String text) {
		if(back != null){
			back.getCallBack(text);
		}

	}

	public interface OnCallBack{
		void getCallBack(String text);
	}

}
