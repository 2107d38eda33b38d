/*
 * Validates the form and sends a sign-up request. If the server reports success, it logs in with
 * the same name and password, saves them as the last user, loads the user's device list and then
 * opens MainActivity as a fresh task. Each step starts only from the main-thread callback of the
 * step before, so the order is fixed. A failure at sign-up or login shows a toast and leaves the
 * form open for another try.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserDeviceGet;
import com.ixbelia.headend.api.IHTAPIUserGet;
import com.ixbelia.headend.api.IHTAPIUserLogin;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.ToastSNS;

import org.json.JSONObject;

/**
 * 注册: a new account (user name and password, e-mail and phone if given), then logs in with it.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private EditText etName;
    private EditText etMail;
    private EditText etPhone;
    private EditText etPwd;
    private EditText etPwdAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.register);
        etName = (EditText) findViewById(R.id.et_username);
        etMail = (EditText) findViewById(R.id.et_mail);
        etPhone = (EditText) findViewById(R.id.et_phone);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        etPwdAgain = (EditText) findViewById(R.id.et_pwd_again);
        findViewById(R.id.iv_song_box_add).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // iv_song_box_add is the title bar's left icon; here it simply closes the form.
            case R.id.iv_song_box_add:
                finish();
                break;
            case R.id.btn_register:
                register();
                break;
        }
    }

    private void register() {
        // Values are trimmed, so a password made only of spaces counts as empty, and leading or
        // trailing spaces are never part of a password.
        final String name = etName.getText().toString().trim();
        final String password = etPwd.getText().toString().trim();
        String mail = etMail.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
            ToastSNS.show(this, getString(R.string.account_shoulde_not_empty));
            return;
        }
        // The confirmation is trimmed the same way before comparing, so "abc " and "abc" match.
        if (!password.equals(etPwdAgain.getText().toString().trim())) {
            ToastSNS.show(this, getString(R.string.pwd_dismatch));
            return;
        }
        // A blank e-mail or phone goes to the API builder as null rather than as an empty string.
        IHTAPIUserGet signUp = new IHTAPIUserGet(this, ApiUtils.getSignUpApi(name,
                mail.isEmpty() ? null : mail, phone.isEmpty() ? null : phone, password));
        signUp.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
            @Override
            public void onBack(String t) {
                JSONObject json;
                try {
                    json = new JSONObject(t);
                } catch (Exception e) {
                    ToastSNS.show(RegisterActivity.this, getString(R.string.register_failed));
                    return;
                }
                // A missing ret reads as -1 and counts as failure. For example, {"ret":0} leads to
                // login, while {"ret":2,"msg":"x"} shows the failure text followed by ": x".
                if (json.optInt("ret", -1) == 0) {
                    login(name, password);
                } else {
                    ToastSNS.show(RegisterActivity.this, getString(R.string.register_failed) + ": " + json.optString("msg"));
                }
            }
        });
        signUp.startSearch();
    }

    private void login(final String name, final String password) {
        IHTAPIUserLogin login = new IHTAPIUserLogin(this, name, null, null, password);
        login.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase searcher) {
                if (!searcher.isSuccess()) {
                    ToastSNS.show(RegisterActivity.this, getString(R.string.login_failed));
                    return;
                }
                // These are saved only after a successful login, with the name stored in the
                // e-mail slot, so the saved credentials are exactly the ones just used.
                IHTPreferencesUser.getInstance().setLastUserEmail(name);
                IHTPreferencesUser.getInstance().setLastUserPassword(password);
                IHTAPIUserDeviceGet get = new IHTAPIUserDeviceGet(RegisterActivity.this);
                get.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                    @Override
                    public void onIHTCallEndInMain(IHTAPIBase searcher) {
                        // This runs whether or not the device fetch succeeded, because its result
                        // is not checked here.
                        Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes this form and any earlier
                        // screens, so pressing back from MainActivity does not return here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
                get.startSearch();
            }
        });
        login.startSearch();
    }
}
