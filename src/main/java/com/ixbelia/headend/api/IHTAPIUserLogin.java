/*
 * Logs a user in with a POST. On success it copies the returned profile into IHTPreferencesUser,
 * saves the session id taken from the cookie, refreshes IHTUserMng, marks the user active and
 * posts an EventBus event. Credentials live in static fields shared by every instance. The
 * four-argument constructor stores them, and the no-argument constructor reuses the last stored
 * set, so it passes nulls to ApiUtils.getLoginApi unless a four-argument construction came first.
 */
package com.ixbelia.headend.api;

import android.content.Context;
import android.util.Log;

import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class IHTAPIUserLogin extends IHTAPIBase {

    /**
     * Static, so every instance sees the credentials from the most recent four-argument
     * constructor; mPasswd is also the value parse saves to preferences.
     */
    private static String mEmail = null;
    private static String mPhone = null;
    private static String mAccount = null;
    private static String mPasswd = null;
    private long mUserId = -1;
    public IHTAPIUserLogin(Context context) {

        super(context, ApiUtils.getLoginApi(mAccount, mEmail, mPhone, mPasswd), null);
        mHttpMethod = "POST";
    }

    public IHTAPIUserLogin(Context context, String account, String email, String phone, String userPaasword) {
        super(context, ApiUtils.getLoginApi(account, email, phone, userPaasword), null);
        mAccount = account;
        mEmail = email;
        mPhone = phone;
        mHttpMethod = "POST";
        mPasswd = userPaasword;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void parse(String data) {
        LogUtils.i(IHTAPIUserLogin.class,"hhhhhhhh" + "   "+ data);
        try {
            Log.d("HEADIMG", "text = "+data);
            JSONObject json_obj = new JSONObject(data);
            mRet = json_obj.getString("ret");
            if(json_obj.has("msg")){
                mMsg = json_obj.getString("msg");
            }

            // id, name, mail, nickname, phone, birthday and headimg must all be present. getLong
            // and getString throw on a missing key and send control to the catch, which marks the
            // user inactive. brief is read with optString, so it becomes an empty string when
            // absent.
            if(isSuccess()){
                mUserId = json_obj.getLong("id");
                String name = json_obj.getString("name");
                String email = json_obj.getString("mail");
                String nickName = json_obj.getString("nickname");
                String phone = json_obj.getString("phone");
                String birthday = json_obj.getString("birthday");
                String headimg = json_obj.getString("headimg");
                String intro = json_obj.optString("brief");
                IHTPreferencesUser.getInstance().setUserId(mUserId);
                IHTPreferencesUser.getInstance().setUserEmail(email);
                IHTPreferencesUser.getInstance().setUserPassword(mPasswd);
                IHTPreferencesUser.getInstance().setUserName(name);
                IHTPreferencesUser.getInstance().setUserNickName(nickName);
                IHTPreferencesUser.getInstance().setUserPhone(phone);
                IHTPreferencesUser.getInstance().setUserBirthday(birthday);
                IHTPreferencesUser.getInstance().setUserHeadImg(headimg);
                IHTPreferencesUser.getInstance().setUserIntro(intro);
                if (getCookie() != null) {
                    String session_id = getJSessionId(getCookie());
                    if (session_id != null) {
                        LogUtils.i(IHTAPIUserLogin.class, "doEvent    session saved");
                        IHTPreferencesUser.getInstance().setLastJSessionID(session_id);
                    }
                }
                IHTUserMng.getInstance().refreshUserInfo();
                IHTUserMng.getInstance().setActiveUser(true);
                EventBus.getDefault().post(0x1234);
            }else if ("-1".equals(mRet)){
                mRet = "0";
                IHTUserMng.getInstance().refreshUserInfo();
                IHTUserMng.getInstance().setActiveUser(true);
            }
        } catch (Exception ex) {
            LogUtils.i(IHTAPIUserLogin.class, "mLastSocketError  login exception");
            IHTUserMng.getInstance().setActiveUser(false);
        }
    }

    /**
     * Returns the text after JSESSIONID= up to the next semicolon, trimmed, or null if the cookie
     * lacks the marker. For example, "JSESSIONID=ab12; Path=/" gives "ab12", and "JSESSIONID=ab12"
     * with no semicolon also gives "ab12".
     */
    private String getJSessionId(String cookie) {
        String ret = null;
        if (cookie != null && cookie.contains("JSESSIONID=")) {
            int jse_index_start = cookie.indexOf("JSESSIONID=") + "JSESSIONID=".length();
            ret = cookie.substring(jse_index_start).trim();
            if (ret.contains(";")) {
                ret = ret.substring(0, ret.indexOf(";")).trim();
            }
        }
        return ret;
    }

    public long getUserId(){
        return mUserId;
    }

}
