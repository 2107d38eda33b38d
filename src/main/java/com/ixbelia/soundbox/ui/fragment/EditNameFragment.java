/*
 * Lets the user change their display name: the field is pre-filled with the name held by
 * IHTUserMng, and the confirm button sends the edited text through an IHTAPIUserUpdate request.
 * The name loaded in init is kept so an unchanged submission is rejected before any request is
 * made. On success the nickname is stored in IHTPreferencesUser, the user info and
 * PersonalFragment are refreshed, and the screen goes back. Failures show a toast, and a wait
 * dialog stays up until the callback runs.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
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
 * 更改昵称Fragment
 */
public class EditNameFragment extends BaseFragment implements View.OnClickListener{

    private EditText edName;
    /**
     * name holds the name loaded when the view was created, for the unchanged-input check; newName
     * holds the submitted text so the asynchronous callback can save it.
     */
    private String name,newName;
    private TextView tvSure;
    private ImageView ivDelete;
    private DialogWaitting mDialog;

    public EditNameFragment() {
        isStartAnimation = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_name, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(view, MODE_TEXT_SURE, R.string.EditName);
        tvSure = (TextView) view.findViewById(R.id.tv_sure);
        edName = (EditText) view.findViewById(R.id.et_name);
        ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
        // init uses the views found above, so it must run after these lookups.
        init();
    }

    private void init() {
        name = IHTUserMng.getInstance().getDispName();
        edName.setText(name);
        tvSure.setOnClickListener(this);
        ivDelete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_delete:
                edName.setText("");
                break;
            case R.id.tv_sure:
                // Rejects only non-empty text equal to the loaded name, e.g. "Amy" loaded and
                // "Amy" submitted gives a toast; an empty field falls through so refreshName can
                // report it instead.
                if (edName.getText() != null && edName.getText().length() > 0 && edName.getText().toString().equals(name)) {
                    ToastSNS.show(getActivity(), R.string.Input_is_the_same);
                    break;
                }
                refreshName();
                break;
        }
    }

    private void refreshName() {
        newName = edName.getText().toString();
        if (TextUtils.isEmpty(newName)) {
            ToastSNS.show(getActivity(),  getString(R.string.Input_cant_be_null));
        }else {
            showDialog();
            IHTAPIUserUpdate update = new IHTAPIUserUpdate(getActivity(),
                    edName.getText().toString(), null, null, null, null, -1, null);
            update.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase mAPIBase) {
                    if (mAPIBase.isSuccess()) {
                        // Saves newName rather than rereading the field, because the callback runs
                        // after the request ends.
                        IHTPreferencesUser.getInstance().setUserNickName(newName);
                        IHTUserMng.getInstance().refreshUserInfo();
                        PersonalFragment.refresh();
                        getContext().onBackPressed();
                    }else if (mAPIBase.getMsgString().contains("mMsg is null")) {
                        ToastSNS.show(getActivity(), getString(R.string.enter_diff_name));
                    }else {
                        ToastSNS.show(getActivity(), mAPIBase.getMsgString());
                    }
                    mDialog.dismiss();
                }
            });
            update.startSearch();
        }
    }

    private void showDialog() {
        // Created on first use and reused, so repeated submissions share one dialog that the
        // callback can dismiss.
        if (mDialog == null) {
            mDialog = new DialogWaitting(getActivity());
        }
        mDialog.show();
    }

}
