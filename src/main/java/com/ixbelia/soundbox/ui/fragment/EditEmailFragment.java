/*
 * Lets the user change the account e-mail: the field starts with the address IHTUserMng holds, and
 * the delete icon empties it. The confirm button checks the trimmed text with UIFactory.isEmail
 * and sends it in a user update request while a waiting dialog is shown. On success the address is
 * saved to the user preferences, the user info and the personal screen are refreshed and the
 * screen is closed; otherwise the server message becomes a toast.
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
import com.ixbelia.soundbox.utils.UIFactory;

/**
 * 更改邮箱Fragment: as the phone editor, for the e-mail address (refused here unless it looks like one).
 */
public class EditEmailFragment extends BaseFragment implements View.OnClickListener {

    private EditText etEmail;
    private TextView tvSure;
    private ImageView ivDelete;
    /**
     * Address last sent. The callback stores this value rather than the current field text, so
     * edits made while waiting do not change what is saved.
     */
    private String email;
    private DialogWaitting mDialog;

    public EditEmailFragment() {
        isStartAnimation = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_email, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(view, MODE_TEXT_SURE, R.string.EditEmail);
        etEmail = (EditText) view.findViewById(R.id.et_email);
        ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
        tvSure = (TextView) view.findViewById(R.id.tv_sure);
        etEmail.setText(IHTUserMng.getInstance().getEmail());
        ivDelete.setOnClickListener(this);
        tvSure.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_delete:
                etEmail.setText("");
                break;
            case R.id.tv_sure:
                refresh();
                break;
        }
    }

    private void refresh() {
        // Trimmed before validation, so surrounding spaces are never checked or sent.
        email = etEmail.getText().toString().trim();
        if (UIFactory.isEmail(email)) {
            showDialog();
            // Only the e-mail argument is filled; the others are passed as null or -1.
            IHTAPIUserUpdate update = new IHTAPIUserUpdate(getActivity(), null, email, null, null, null, -1, null);
            update.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase mAPIBase) {
                    // Dismissed before any branch, so the dialog closes on success and on failure
                    // alike.
                    mDialog.dismiss();
                    if (mAPIBase.isSuccess()) {
                        IHTPreferencesUser.getInstance().setUserEmail(email);
                        IHTUserMng.getInstance().refreshUserInfo();
                        PersonalFragment.refresh();
                        getContext().onBackPressed();
                    } else if (mAPIBase.getMsgString().contains("No moduser")) {
                        ToastSNS.show(getActivity(), getString(R.string.input_diff_email));
                    } else {
                        ToastSNS.show(getActivity(), mAPIBase.getMsgString());
                    }
                }
            });
            update.startSearch();
        } else {
            ToastSNS.show(getActivity(), R.string.email_format_error);
        }
    }

    private void showDialog() {
        // One dialog is created on the first attempt and reused for every later one.
        if (mDialog == null) {
            mDialog = new DialogWaitting(getActivity());
        }
        mDialog.show();
    }
}
