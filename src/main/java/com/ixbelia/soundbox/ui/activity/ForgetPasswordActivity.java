/*
 * Asks the back end to reset the password for the account typed in. reset classifies the trimmed
 * input as an email, a phone number or otherwise a user name, and sends it in the matching slot
 * only. The reply's ret decides between finishing with a success toast and staying on the screen
 * with the back end's message.
 */
package com.ixbelia.soundbox.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIUserGet;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.UIFactory;

import org.json.JSONObject;

/**
 * 找回密码: the back-end sets a new password and mails it to the account's address.
 */
public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText etAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.forget_password);
        etAccount = (EditText) findViewById(R.id.et_account);
        // Despite its id, this view closes the screen.
        findViewById(R.id.iv_song_box_add).setOnClickListener(this);
        findViewById(R.id.btn_reset).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_song_box_add:
                finish();
                break;
            case R.id.btn_reset:
                reset();
                break;
        }
    }

    private void reset() {
        String account = etAccount.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            ToastSNS.show(this, getString(R.string.account_shoulde_not_empty));
            return;
        }
        String user = account, mail = null, phone = null;
        if (UIFactory.isEmail(account)) {
            mail = account;
            user = null;
        } else if (UIFactory.isPhoneNo(account)) {
            phone = account;
            user = null;
        }
        IHTAPIUserGet get = new IHTAPIUserGet(this, ApiUtils.getResetApi(user, mail, phone));
        get.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
            @Override
            public void onBack(String value) {
                JSONObject json;
                try {
                    json = new JSONObject(value);
                } catch (Exception e) {
                    // A reply that is not JSON counts as a failure, and the screen stays open.
                    ToastSNS.show(ForgetPasswordActivity.this, getString(R.string.reset_failed));
                    return;
                }
                if (json.optInt("ret", -1) == 0) {
                    ToastSNS.show(ForgetPasswordActivity.this, getString(R.string.reset_mail_sent));
                    finish();
                } else {
                    // The back end's msg is appended; when there is no msg, optString gives "" and
                    // the toast ends in ": ".
                    ToastSNS.show(ForgetPasswordActivity.this, getString(R.string.reset_failed) + ": " + json.optString("msg"));
                }
            }
        });
        get.startSearch();
    }
}
