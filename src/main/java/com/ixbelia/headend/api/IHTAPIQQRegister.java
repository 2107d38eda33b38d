/*
 * Signs a user in through a POST whose URL carries the QQ token and profile data, and on success
 * copies the returned profile into IHTPreferencesUser and marks the user active in IHTUserMng. The
 * session id is cut out of the Set-Cookie header collected by the base class and stored as the
 * last JSESSIONID. After parsing, the raw reply is posted to this class's own handler, which
 * passes it to OnCallBackInMain on the thread that built the object.
 */
package com.ixbelia.headend.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.app.ApiUtils;

import org.json.JSONObject;

public class IHTAPIQQRegister extends IHTAPIBase {
	/**
	 * Set before startSearch; with no callback, parse posts no message.
	 */
	private OnCallBackInMain backInMain;

	public void setOnCallBackInMain(OnCallBackInMain back){
		this.backInMain = back;
	}


	public interface  OnCallBackInMain{
		void onBack(String response);

	}

	private String mEmail = null;
	private String mPhone = null;
	private String mAccount = null;
	private long mUserId = -1;

	public IHTAPIQQRegister(Context context, String access_token, String openId,String headimg,String nickname,int sex,String name,String mail,String onetimepwd) {
		super(context, ApiUtils.getQQLoginAPI2(access_token,openId,headimg, nickname, sex,name,mail,onetimepwd), null);
		this.mHttpMethod = "POST";
	}

	/** The same sign-in answer from another route (QQ or WeChat login). */
	protected IHTAPIQQRegister(Context context, String url) {
		super(context, url, null);
		this.mHttpMethod = "POST";
	}

	@Override
	protected void parse(String text) {
		try {
			Log.d("HEADIMG","text = "+text);
			JSONObject json = new JSONObject(text);
			mRet = json.getString("ret");
			if (json.has("msg")) {
				mMsg = json.getString("msg");
			}
			// Any of these keys missing makes getString throw, which lands in the catch and marks
			// the user inactive even though ret was 0.
			if (isSuccess()) {
				mUserId = json.getLong("id");
				String userName = json.getString("name");
				String mail = json.getString("mail");
				String nickName = json.getString("nickname");
				String phone = json.getString("phone");
				String birthday = json.getString("birthday");
				String headImg = json.getString("headimg");
				String intro = json.optString("brief");
				mEmail = mail;
				mPhone = phone;
				IHTPreferencesUser.getInstance().setUserId(mUserId);
				IHTPreferencesUser.getInstance().setUserEmail(mail);
				IHTPreferencesUser.getInstance().setUserName(userName);
				IHTPreferencesUser.getInstance().setUserNickName(nickName);
				IHTPreferencesUser.getInstance().setUserPhone(phone);
				IHTPreferencesUser.getInstance().setUserBirthday(birthday);
				IHTPreferencesUser.getInstance().setUserHeadImg(headImg);
                IHTPreferencesUser.getInstance().setUserIntro(intro);

				// Uses the cookie from this same request, since the base class stores it before
				// calling parse.
				if (getCookie() != null) {
					String jsessionid = getJSessionId(getCookie());
					if (jsessionid != null) {
						IHTPreferencesUser.getInstance().setLastJSessionID(jsessionid);
					}
				}
				IHTUserMng.getInstance().refreshUserInfo();
				IHTUserMng.getInstance().setActiveUser(true);
			} else {
                // A ret of -1 is rewritten to 0, so isSuccess reports true and the user is marked
                // active without any profile fields being stored.
                if ("-1".equals(mRet)) {
                    mRet = "0";
                    IHTUserMng.getInstance().refreshUserInfo();
                    IHTUserMng.getInstance().setActiveUser(true);
                }
            }
		} catch (Exception e) {
            // Also reached when the reply is not JSON, so a garbled answer marks the user
            // inactive.
            IHTUserMng.getInstance().setActiveUser(false);
		}
		// Sent even after a failed parse, so the callback always receives the raw text once a body
		// arrived.
		if(mHandler != null && backInMain != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = 0;
			msg.obj = text;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Example: "a=1; JSESSIONID=abc ; Path=/" yields "abc"; without a following ";" the rest of
	 * the string, trimmed, is returned.
	 */
	private String getJSessionId(String cookie) {
		if (cookie != null && cookie.contains("JSESSIONID=")) {
			String jsessionid = cookie.substring(cookie.indexOf("JSESSIONID=") + "JSESSIONID=".length());
			jsessionid = jsessionid.trim();
			if (jsessionid.contains(";")) {
				jsessionid = jsessionid.substring(0, jsessionid.indexOf(";")).trim();
			}
			return jsessionid;
		}
		return null;
	}

	public long getUserId() {
		return mUserId;
	}
	/**
	 * Handler(Callback) binds to the looper of the thread that constructs this object, so onBack
	 * runs on that thread; this field is separate from the base class's private main-looper
	 * handler.
	 */
	private Handler mHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0){
				backInMain.onBack((String)msg.obj);
			}
			return false;
		}
	});

}
