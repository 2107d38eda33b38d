/*
 * Lets the user change their password through three masked fields: the current password, a new
 * password and its confirmation. Each checkbox toggles whether its own field shows plain text or
 * masked characters. The confirm button runs refresh, which requires all three fields to be
 * non-empty and the two new entries to be equal before it sends an IHTAPIUserChangePasswd request
 * with the old and new passwords. A wait dialog covers the request, and the callback dismisses it,
 * then either shows a success toast and goes back or shows the server's message.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserChangePasswd;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.DialogWaitting;
import com.ixbelia.soundbox.utils.ToastSNS;

/**
 * 更改密码Fragment
 */
public class EditPasswardFragment extends BaseFragment implements View.OnClickListener{

    private EditText etOriginal1,etOriginal2,etConfirm;
    /**
     * Filled in by refresh just before the request is built.
     */
    private String oldPass,newPass;
    private CheckBox cbOrginal1,cbOrginal2,cbConfirm;
    private TextView tvSure;
    private DialogWaitting mDialog;

    public EditPasswardFragment() {
        isStartAnimation = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_passward, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(view, MODE_TEXT_SURE, R.string.EditPassword);
        etOriginal1 = (EditText) view.findViewById(R.id.et_original1);
        etOriginal2 = (EditText) view.findViewById(R.id.et_original2);
        etConfirm = (EditText) view.findViewById(R.id.et_confirm);
        cbOrginal1 = (CheckBox) view.findViewById(R.id.cb_original1);
        cbOrginal2 = (CheckBox) view.findViewById(R.id.cb_original2);
        cbConfirm = (CheckBox) view.findViewById(R.id.cb_confirm);
        tvSure = (TextView) view.findViewById(R.id.tv_sure);

        // All three fields start masked, matching the unchecked boxes.
        etOriginal1.setTransformationMethod(PasswordTransformationMethod.getInstance());
        etOriginal2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        etConfirm.setTransformationMethod(PasswordTransformationMethod.getInstance());

        tvSure.setOnClickListener(this);
        cbOrginal1.setOnClickListener(this);
        cbOrginal2.setOnClickListener(this);
        cbConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A checked box switches to HideReturnsTransformationMethod so the text shows; an
            // unchecked box restores masking. Only the field paired with the clicked box changes.
            case R.id.cb_original1:
                etOriginal1.setTransformationMethod(cbOrginal1.isChecked()?
                        HideReturnsTransformationMethod.getInstance():
                        PasswordTransformationMethod.getInstance());
                break;
            case R.id.cb_original2:
                etOriginal2.setTransformationMethod(cbOrginal2.isChecked()?
                        HideReturnsTransformationMethod.getInstance():
                        PasswordTransformationMethod.getInstance());
                break;
            case R.id.cb_confirm:
                etConfirm.setTransformationMethod(cbConfirm.isChecked()?
                        HideReturnsTransformationMethod.getInstance():
                        PasswordTransformationMethod.getInstance());
                break;
            case R.id.tv_sure:
                refresh();
                break;
        }
    }

    private void refresh() {
        oldPass = etOriginal1.getText().toString();
        String pass1 = etOriginal2.getText().toString();
        String pass2 = etConfirm.getText().toString();
        // If any of the three fields is empty, a single "cannot be empty" toast is shown, and this
        // happens before the match check.
        if (!TextUtils.isEmpty(oldPass)
              && !TextUtils.isEmpty(pass1)
              && !TextUtils.isEmpty(pass2)) {
            // Compares the new entries exactly, e.g. "abc1" and "abc1 " differ by the space and
            // are rejected without a request.
            if (!pass1.equals(pass2)) {
                ToastSNS.show(getActivity(), getString(R.string.pwd_dismatch));
            }else{
                newPass = pass1;
                showDialog();
                IHTAPIUserChangePasswd passwd = new IHTAPIUserChangePasswd(getActivity(), oldPass, newPass);
                passwd.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                    @Override
                    public void onIHTCallEndInMain(IHTAPIBase mAPIBase) {
                        // Dismissed first so the dialog closes on both the success path and the
                        // failure path.
                        mDialog.dismiss();
                        if (mAPIBase.isSuccess()) {
                            ToastSNS.show(getActivity(), getString(R.string.motify_success));
                            getContext().onBackPressed();
                        }else {
                            ToastSNS.show(getActivity(), mAPIBase.getMsgString());
                        }
                    }
                });
                passwd.startSearch();
            }
        }else{
            ToastSNS.show(getActivity(), getString(R.string.input_can_not_null));
        }
    }

    private void showDialog() {
        // Created lazily once and reused across submissions.
        if (mDialog == null) {
            mDialog = new DialogWaitting(getActivity());
        }
        mDialog.show();
    }

}
