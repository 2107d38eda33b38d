/*
 * Lets the user change their phone number: the field is pre-filled from IHTUserMng, the delete
 * icon clears it, and the confirm button sends the text through an IHTAPIUserUpdate request. On
 * success the number is saved in IHTPreferencesUser, the user info and PersonalFragment are
 * refreshed, and the screen goes back. Failures map to one of two toasts, and a wait dialog covers
 * the request.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserUpdate;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.DialogWaitting;
import com.ixbelia.soundbox.utils.ToastSNS;

/**
 * 更改手机号码Fragment
 */
public class EditPhoneFragment extends BaseFragment implements View.OnClickListener{

    private EditText etPhone;
    private TextView tvSure;
    private ImageView ivDelete;
    /**
     * Holds the submitted number in a field so the callback can save it after the request ends.
     */
    private String phone;
    private DialogWaitting mDialog;

    public EditPhoneFragment() {
        isStartAnimation = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_phone, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(view, MODE_TEXT_SURE, R.string.EditPhone);
        etPhone = (EditText) view.findViewById(R.id.et_phone);
        ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
        tvSure = (TextView) view.findViewById(R.id.tv_sure);
        init();
    }

    private void init() {
        etPhone.setText(IHTUserMng.getInstance().getPhone());
        ivDelete.setOnClickListener(this);
        tvSure.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_delete:
                etPhone.setText("");
                break;
            case R.id.tv_sure:
                refresh();
                break;
        }
    }

    private void refresh() {
        phone = etPhone.getText().toString();
        // Only emptiness is checked here; an empty field shows the same format-error toast as a
        // failed request.
        if (phone != null && phone.length() > 0) {
            showDialog();
            // The phone number goes in the fourth argument; the other arguments are null or -1.
            IHTAPIUserUpdate update = new IHTAPIUserUpdate(getActivity(), null, null, phone, null, null, -1, null);
            update.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase mAPIBase) {
                    // Dismissed before the branches so every outcome closes it.
                    mDialog.dismiss();
                    if (mAPIBase.isSuccess()) {
                        IHTPreferencesUser.getInstance().setUserPhone(phone);
                        IHTUserMng.getInstance().refreshUserInfo();
                        PersonalFragment.refresh();
                        getContext().onBackPressed();
                    }else if (mAPIBase.getMsgString().contains("No moduser")) {
                        ToastSNS.show(getActivity(), getString(R.string.input_diff_phone));
                    }else {
                        ToastSNS.show(getActivity(), R.string.format_error);
                    }
                }
            });
            update.startSearch();
        }else{
            ToastSNS.show(getActivity(), R.string.format_error);
        }
    }

    private void showDialog() {
        // Created on first use and reused for later submissions.
        if (mDialog == null) {
            mDialog = new DialogWaitting(getActivity());
        }
        mDialog.show();
    }

}
