/*
 * Shows the sign-in screen and takes the user to MainActivity by one of three paths: account and
 * password, QQ, or WeChat. QQ and WeChat icons are shown when LanguageUtils.isZh returns 0;
 * otherwise a Facebook button is shown instead. Password login saves the typed credentials, starts
 * IHTAPIUserLogin and arms a five-second timeout on mHandler. The result callback cancels that
 * timeout and, on success, posts MESSAGE_GET_USER_DEV, which fetches the device list before
 * calling enterMain. The QQ and WeChat paths store "QQ:" or "WECHAT:" plus the openid as the last
 * email, so initData can tell those logins apart.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserDeviceGet;
import com.ixbelia.headend.api.IHTAPIUserLogin;
import com.ixbelia.headend.api.IHTAPIUserQQLogin;
import com.ixbelia.headend.api.IHTAPIUserWechatLogin;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.bean.QqTokenBean;
import com.ixbelia.soundbox.bean.QqUserBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.wxapi.WXEntryActivity;
import com.ixbelia.soundbox.utils.DialogWaitting;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.UIFactory;
import com.ixbelia.soundbox.utils.XSharedParamManager;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The what codes used on mHandler; the success, failure and timeout cases all end by removing
     * the dialog or leaving the screen.
     */
    private final static int MESSAGE_LOGIN_SUCCESS = 0x100;
    private final static int MESSAGE_LOGIN_FAILED = 0x101;
    private final static int MESSAGE_LOGIN_TIMEOUT = 0x102;
    private final static int MESSAGE_GET_USER_DEV = 0x103;
    private IHTPreferencesUser pref;

    public final static String APP_WECHAT_SECRET = "YOUR_WECHAT_SECRET";
    public final static String WECHAT_APPID = "YOUR_WECHAT_APP_ID";
    private static String QQ_Scope = "all";
    private String QQ_AppId = "YOUR_QQ_APP_ID";
    private QqTokenBean qqLoginBean;
    private QqUserBean qqBean;
    private DialogWaitting mWaitDialog;
    private EditText etAccount;
    private EditText etPwd;
    private ImageView ivEye;

    /**
     * Created on the main thread, so every case here runs there and can safely show toasts and
     * start activities.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LOGIN_SUCCESS: {
                    // Cancelling the pending timeout first stops a "login timeout" toast from
                    // appearing after the screen has already moved on.
                    mHandler.removeMessages(MESSAGE_LOGIN_TIMEOUT);
                    enterMain();
                    break;
                }
                case MESSAGE_LOGIN_FAILED: {
                    ToastSNS.show(LoginActivity.this, getString(R.string.login_failed));
                    hideWaitDialog();
                    break;
                }
                case MESSAGE_LOGIN_TIMEOUT: {
                    ToastSNS.show(LoginActivity.this, getString(R.string.login_timeout));
                    hideWaitDialog();
                    break;
                }
                case MESSAGE_GET_USER_DEV: {
                    //切换了用户时清除上次使用的设备
                    XSharedParamManager paramManager = new XSharedParamManager(LoginActivity.this);
                    // When the user who just logged in differs from the last stored one, the
                    // remembered device id is reset to -1 and the current user id is recorded, so
                    // another account's device is not reused.
                    if (paramManager.getLastUid() != IHTPreferencesUser.getInstance().getUserId()) {
                        paramManager.setLastDid(-1);
                        paramManager.setLastUdid(IHTPreferencesUser.getInstance().getUserId());
                    }
                    mHandler.removeMessages(MESSAGE_LOGIN_TIMEOUT);
                    // Entering the main screen is delayed until the device list request finishes,
                    // because enterMain is called only from that request's callback.
                    getUserDev();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };
    private IWXAPI wechatApi;
    private Tencent mTencent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Button btnLogin = (Button) findViewById(R.id.btn_login);
        Button btnRegister = (Button) findViewById(R.id.btn_register);
        Button btnForgetPwd = (Button) findViewById(R.id.btn_forget);

        RelativeLayout rlChLogin = (RelativeLayout) findViewById(R.id.rl_ch_login);
        ImageView ivWechat = (ImageView) findViewById(R.id.iv_wechat);
        ImageView ivQQ = (ImageView) findViewById(R.id.iv_qq);
        ImageButton itbnFaceBook = (ImageButton) findViewById(R.id.ibtn_facbook);
        etAccount = (EditText) findViewById(R.id.et_account);
        etPwd = (EditText) findViewById(R.id.et_pwd);

        ivEye = (ImageView) findViewById(R.id.iv_eye);

        if (LanguageUtils.isZh(getApplicationContext()) == 0) { //根据设置的语言切换显示
            rlChLogin.setVisibility(View.VISIBLE);
            itbnFaceBook.setVisibility(View.GONE);

            ivWechat.setOnClickListener(this);
            ivQQ.setOnClickListener(this);
        } else {
            rlChLogin.setVisibility(View.GONE);
            itbnFaceBook.setVisibility(View.VISIBLE);

            itbnFaceBook.setOnClickListener(this);
        }

        ivEye.setSelected(false);
        ivEye.setOnClickListener(this);

        btnLogin.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        btnForgetPwd.setOnClickListener(this);

        HandlerThread thread = new HandlerThread("login_thread");
        initData();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initData() {
        pref = IHTPreferencesUser.getInstance();
        String email = pref.getLastUserEmail();
        // Third-party logins save "QQ:<openid>" or "WECHAT:<openid>" as the email and an access
        // token as the password, so those values are not put in the form.
        if (!email.contains("QQ") && !email.contains("WECHAT")) {
            LogUtils.i(LoginActivity.class, "init = " + email);
            etAccount.setText(email);
            etPwd.setText(pref.getLastUserPassword());
        }
    }

    //获取用户设备列表
    private void getUserDev() {
        IHTAPIUserDeviceGet get = new IHTAPIUserDeviceGet(this);
        get.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase searcher) {
                LoginActivity.this.enterMain();
            }
        });
        get.startSearch();
    }

    private void StartUserLogin() {
        String account = etAccount.getText().toString();
        String password = etPwd.getText().toString();
        // Both fields must be non-empty; otherwise only a toast is shown and no request starts.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            // The raw input is saved before trimming, so initData later fills the form with
            // exactly what was typed.
            pref.setLastUserEmail(account);
            pref.setLastUserPassword(password);

            String email = null;
            String phone = null;
            if (UIFactory.isEmail(account)) {
                email = account;
                account = null;
            } else if (UIFactory.isPhoneNo(account)) {
                phone = account;
                account = null;
            }
            showWaitDialog(R.string.logining);
            IHTAPIUserLogin userLogin = new IHTAPIUserLogin(this,
                    account != null ? account.trim() : account,
                    email != null ? email.trim() : email,
                    phone != null ? phone.trim() : phone,
                    password != null ? password.trim() : password);
            if (mHandler != null) {
                // 5 * 1000 = 5000 ms. If no callback arrives within that time, the timeout case
                // shows a toast and hides the dialog. The request itself keeps running, and a late
                // success still continues the flow.
                mHandler.sendEmptyMessageDelayed(MESSAGE_LOGIN_TIMEOUT, 5 * 1000);
            }
            userLogin.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase searcher) {
                    mHandler.removeMessages(MESSAGE_LOGIN_TIMEOUT);
                    if (searcher.isSuccess()) {
                        mHandler.sendEmptyMessage(MESSAGE_GET_USER_DEV);
                    } else {
                        String errMsg = getString(R.string.login_failed);
                        // The server message is matched by substring. "Password error" gives the
                        // wrong-password text, "Not found user" gives the no-such-user text, and
                        // anything else keeps the generic failure text.
                        if (searcher.getMsgString().contains("Password error")) {
                            errMsg = getString(R.string.user_password_err);
                        } else if (searcher.getMsgString().contains("Not found user")) {
                            errMsg = getString(R.string.user_not_exist);
                        }
                        ToastSNS.show(LoginActivity.this, errMsg);
                        hideWaitDialog();
                    }
                }
            });
            userLogin.startSearch();
        } else {
            ToastSNS.show(this, getString(R.string.account_shoulde_not_empty));
        }
    }

    /**
     * The dialog is created once and reused for later calls; a strid of 0 or less shows it without
     * a custom message.
     */
    private void showWaitDialog(int strid) {
        if (mWaitDialog == null) {
            mWaitDialog = new DialogWaitting(this);
        }
        if (strid > 0) {
            mWaitDialog.show(strid);
        } else {
            mWaitDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideWaitDialog();
        if (mHandler != null) {
            // Dropping all pending messages, including the timeout, and nulling the field makes
            // the null-guarded sends in this class do nothing after the activity is gone.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    private void hideWaitDialog() {
        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
        }
    }

    private void enterMain() {
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        // Finishing the login screen means Back from MainActivity does not return here.
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_eye: {
                // The selected state of the eye icon means the password is visible. Each tap flips
                // it and switches between plain and masked display.
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                etPwd.postInvalidate();
                // After the transformation method is swapped, the cursor is put back at the end of
                // the text.
                CharSequence charSequence = etPwd.getText();
                if (charSequence instanceof Spannable) {
                    Spannable spanText = (Spannable) charSequence;
                    Selection.setSelection(spanText, charSequence.length());
                }
                break;
            }
            case R.id.btn_login: {
                StartUserLogin();
                break;
            }
            case R.id.btn_register: {
                enterRegister();
                break;
            }
            case R.id.btn_forget: {
                enterForgetPage();
                break;
            }
            case R.id.iv_qq: {
                thirdPartyLogin(ThirdParty.QQ);
                break;
            }
            case R.id.iv_wechat: {
                thirdPartyLogin(ThirdParty.WECHAT);
                break;
            }
            default:
                break;
        }
    }

    private void enterRegister() {
        startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
    }

    private void enterForgetPage() {
        startActivity(new Intent(LoginActivity.this, ForgetPasswordActivity.class));
    }

    private void thirdPartyLogin(ThirdParty party) {
        ToastSNS.show(this, getString(R.string.login_loading));
        if (party == ThirdParty.QQ) { //QQ登录
            // The Tencent instance is created on the first QQ tap and reused afterwards. If its
            // session is already valid, nothing beyond the loading toast happens.
            if (mTencent == null) {
                mTencent = Tencent.createInstance(QQ_AppId, getApplicationContext());
            }
            if (!mTencent.isSessionValid()) {
                mTencent.login(this, QQ_Scope, listener);
            }
        } else if (party == ThirdParty.WECHAT) { //微信登录
            // The WeChat API is created and registered only once, on the first WeChat tap.
            if (wechatApi == null) {
                wechatApi = WXAPIFactory.createWXAPI(LoginActivity.this, WECHAT_APPID, true);
                wechatApi.registerApp(WECHAT_APPID);
            }
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            wechatApi.sendReq(req);
            // The callback is kept by WXEntryActivity and replaced on every tap, so only the
            // latest request's callback runs. It calls the login API and, when that answers, saves
            // the prefixed openid and token and enters the main screen.
            WXEntryActivity.setOnWechatBack(new WXEntryActivity.WechatBack() {
                @Override
                public void login(String access_token, final String openid, String head, String nickname, String head2, int sex) {
                    final IHTAPIUserWechatLogin login = new IHTAPIUserWechatLogin(LoginActivity.this, access_token, openid, head, nickname, sex);
                    login.setOnCallBackInMain(new IHTAPIUserWechatLogin.OnCallBackInMain() {
                        @Override
                        public void onBack(String value) {
                            IHTPreferencesUser.getInstance().setLastUserEmail("WECHAT:" + openid);
                            IHTPreferencesUser.getInstance().setLastUserPassword(access_token);
                            LoginActivity.this.enterMain();
                        }
                    });
                    login.startSearch();
                }
            });
        }
    }

    /**
     * Receives the QQ authorization result. On success it parses the token JSON with Gson and
     * loads the token and openid into mTencent, because UserInfo builds its request from
     * mTencent.getQQToken(). It then fetches the profile and passes both to IHTAPIUserQQLogin. The
     * error and cancel handlers are empty, so in those cases only the earlier loading toast is
     * seen.
     */
    private IUiListener listener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            JSONObject obj = (JSONObject) o;
            Gson gson = new Gson();
            qqLoginBean = gson.fromJson(obj.toString(), QqTokenBean.class);
            LogUtils.d(LoginActivity.class, qqLoginBean.toString());
            mTencent.setOpenId(qqLoginBean.getOpenid());
            mTencent.setAccessToken(qqLoginBean.getAccess_token(), qqLoginBean.getExpires_in());
            UserInfo info = new UserInfo(LoginActivity.this, mTencent.getQQToken());
            info.getUserInfo(new IUiListener() {
                @Override
                public void onComplete(Object o) {
                    Gson gson = new Gson();
                    String result = ((JSONObject) o).toString();
                    qqBean = gson.fromJson(result, QqUserBean.class);
                    // A sex value of 0 from the profile is sent as 1; other values pass through
                    // unchanged.
                    if (qqBean.sex == 0) {
                        qqBean.sex = 1;
                    }
                    LogUtils.d(LoginActivity.class, "reuslt is :" + result);
                    IHTAPIUserQQLogin login = new IHTAPIUserQQLogin(LoginActivity.this, qqLoginBean.getAccess_token(), qqLoginBean.getOpenid(), qqBean.figureurl_qq_2, qqBean.nickname, qqBean.sex);
                    login.setOnCallBackInMain(new IHTAPIUserQQLogin.OnCallBackInMain() {
                        @Override
                        public void onBack(String value) {
                            IHTPreferencesUser.getInstance().setLastUserEmail("QQ:" + qqLoginBean.getOpenid());
                            IHTPreferencesUser.getInstance().setLastUserPassword(qqLoginBean.getAccess_token());
                            enterMain();
                        }
                    });
                    login.startSearch();
                }

                @Override
                public void onError(UiError uiError) {

                }

                @Override
                public void onCancel() {

                }
            });
        }

        @Override
        public void onError(UiError uiError) {

        }

        @Override
        public void onCancel() {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(LoginActivity.class, "data:" + data);
        // Forwards every activity result to the Tencent SDK with the same listener, so the QQ
        // login screen's answer reaches onComplete above.
        Tencent.onActivityResultData(requestCode, resultCode, data, listener);
        //QQ登录返回结果
        if (requestCode == 10100) {
            if (resultCode == 11101) {
                Tencent.handleResultData(data, listener);
            }
        }
    }

    enum ThirdParty {
        QQ,
        WECHAT,
        FACEBOOK,
    }
}
