/*
 * Lets the user edit their introduction and shows a live "n/300" character count. On confirm it
 * validates the length and sends the text to the server with IHTAPIUserUpdate, showing a waiting
 * dialog meanwhile. On success the text is saved to the user preferences, user info and
 * PersonalFragment are refreshed, and the screen closes. On failure the server's message is shown
 * and the input is kept.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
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

public class IntroductionFragment extends BaseFragment implements View.OnClickListener{
    private EditText etIntroduction;
    private ImageView ivDelete;
    private TextView tvCount;
    private TextView tvSure;
    private String info;
    private DialogWaitting mDialog;

    public IntroductionFragment() {
        isStartAnimation = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_introduction, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(view, 2, R.string.Introduction);
        etIntroduction = (EditText) view.findViewById(R.id.et_introduction);
        ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
        tvCount = (TextView) view.findViewById(R.id.tv_count);
        tvSure = (TextView) view.findViewById(R.id.tv_sure);
        init();
    }

    private void init() {
        // Starts from the introduction cached in IHTUserMng.
        etIntroduction.setText(IHTUserMng.getInstance().getmUserintro());
        ivDelete.setOnClickListener(this);
        tvSure.setOnClickListener(this);
        // The counter is set once here because the setText above runs before the watcher is
        // attached, so the watcher never fires for the initial text.
        tvCount.setText(etIntroduction.getText().length() + "/300");
        etIntroduction.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The count is not capped while typing. For example, 12 characters shows "12/300"
                // and 305 shows "305/300". An over-long text is rejected only on confirm.
                tvCount.setText(etIntroduction.getText().length() + "/300");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_delete:
                // Clearing the text goes through the watcher, so the counter drops to "0/300".
                etIntroduction.setText("");
                break;
            case R.id.tv_sure:
                refresh();
                break;
        }
    }

    /**
     * Checks run in this order: empty text shows Input_failed, more than 300 characters shows
     * out_of_range, and anything else is sent. Exactly 300 characters passes, while 301 is
     * rejected.
     */
    private void refresh() {
        info = etIntroduction.getText().toString();
        if (info != null && info.length() > 0){
            if (info.length() > 300){
                ToastSNS.show(getActivity(), R.string.out_of_range);
            }
            else {
                showDialog();
                // Only the introduction is supplied; the other arguments are passed as null or -1.
                IHTAPIUserUpdate update = new IHTAPIUserUpdate(getActivity(), null, null, null, null, null, -1, info);
                update.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                    @Override
                    public void onIHTCallEndInMain(IHTAPIBase searcher) {
                        // The waiting dialog is dismissed on both outcomes before the result is
                        // handled.
                        mDialog.dismiss();
                        if (searcher.isSuccess()) {
                            // On success, the text is saved to preferences, then user info and
                            // PersonalFragment are refreshed, and only then is the back action
                            // triggered to leave this screen.
                            IHTPreferencesUser.getInstance().setUserIntro(info);
                            IHTUserMng.getInstance().refreshUserInfo();
                            PersonalFragment.refresh();
                            getContext().onBackPressed();
                        }
                        else {
                            // The server's message is shown and the text stays in the field, so
                            // the user can edit it and try again.
                            ToastSNS.show(getActivity(), searcher.getMsgString());
                        }
                    }
                });
                update.startSearch();
            }
        }
        else {
            ToastSNS.show(getActivity(), R.string.Input_failed);
        }
    }

    private void showDialog() {
        // The waiting dialog is created once and reused on every confirm.
        if (mDialog == null) {
            mDialog = new DialogWaitting(getActivity());
        }
        mDialog.show();
    }
}
