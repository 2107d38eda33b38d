/*
 * Collects feedback text plus a contact, either phone or e-mail, and submits them through
 * IHTAPIUserOpinion. onCreate turns the base class's tvSure into a submit button and registers
 * this activity as a TextWatcher that updates a length counter. feedback() requires both fields to
 * be non-empty and shows a waiting dialog. The completion callback dismisses the dialog, thanks
 * the user and closes the screen.
 */
package com.ixbelia.soundbox.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserOpinion;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.DialogWaitting;
import com.ixbelia.soundbox.utils.ToastSNS;

public class OpinionActivity extends HTBaseActivity implements TextWatcher, View.OnClickListener {

    private EditText etFeedback;
    private EditText etPhone;
    private TextView tvCount;
    private DialogWaitting mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_opinion);
        setTitle(2, R.string.setting_feedback);
        // tvSure is a view from the base class. Here it is relabeled as the submit action and
        // routed to this activity's onClick.
        tvSure.setText(R.string.submit);
        tvSure.setOnClickListener(OpinionActivity.this);
        etFeedback = (EditText) findViewById(R.id.et_feedback);
        etPhone = (EditText) findViewById(R.id.et_phone);
        tvCount = (TextView) findViewById(R.id.tv_count);
        etFeedback.addTextChangedListener(this);
    }

    @Override
    protected String getCloseWarning() {
        return null;
    }

    @Override
    protected int getFragmentContainerId() {
        return 0;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the current length over 300, for example 42 characters gives "42/300". It only
        // displays the count and does not limit input.
        tvCount.setText(s.length() + "/300");
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        // Only the submit view is handled. Clicks from any other id are ignored.
        switch (v.getId()) {
            case R.id.tv_sure:
                feedback();
                break;
        }
    }

    private void feedback() {
        String feedback = etFeedback.getText().toString();
        String phone = etPhone.getText().toString();
        IHTAPIUserOpinion opinion = null;
        // Feedback is checked first, so with both fields empty only the no-suggestion message
        // appears. Nothing is sent in either failing case.
        if (feedback.isEmpty()) {
            ToastSNS.show(this, getString(R.string.no_suggestion));
        } else if (phone.isEmpty()) {
            ToastSNS.show(this, getString(R.string.please_input_your_msg));
        } else {
            // contact containing "@" is sent as e-mail, otherwise as phone number
            if (phone.contains("@")) {
                // The contact goes in the third argument of ApiUtils.feekback here and in the
                // fourth one below. The unused slot is null in each case.
                opinion = new IHTAPIUserOpinion(this, ApiUtils.feekback(IHTPreferencesUser.getInstance().getUserName(), feedback, phone, null));
            } else {
                opinion = new IHTAPIUserOpinion(this, ApiUtils.feekback(IHTPreferencesUser.getInstance().getUserName(), feedback, null, phone));
            }
            // The dialog is shown before the request starts, so mDialog exists when the callback
            // dismisses it.
            showDialog();
            opinion.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase base) {
                    mDialog.dismiss();
                    ToastSNS.show(OpinionActivity.this, getString(R.string.thanks_for_advice));
                    finish();
                }
            });
            opinion.startSearch();
        }
    }

    /**
     * One dialog instance is created lazily and reused across submissions.
     */
    private void showDialog() {
        if (mDialog == null) {
            mDialog = new DialogWaitting(OpinionActivity.this);
        }
        mDialog.show();

    }
}
