/*
 * Shows the signed-in user's personal center: the avatar and display name from the user manager,
 * rows that open the collection, history, music menu and authorization screens, a badge with the
 * count of pending requests, and a logout confirmation. When the view is created, a waiting dialog
 * appears and a favorites fetch starts, and mHandler ties the two together. A successful fetch
 * cancels the 5-second timeout message and posts a hide message; without success, the timeout
 * dismisses the dialog and shows a toast. The request badge is refreshed on every onStart, and
 * onDestroy clears pending handler messages.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserGet;
import com.ixbelia.headend.api.IHTAPIUserLogout;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.FriendBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.ActivityMyMusicMenu;
import com.ixbelia.soundbox.ui.activity.HistoryActivity;
import com.ixbelia.soundbox.ui.activity.ImpowerActivity;
import com.ixbelia.soundbox.ui.activity.LoginActivity;
import com.ixbelia.soundbox.ui.activity.MyCollectionActivity;
import com.ixbelia.soundbox.ui.activity.PersonalActivity;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * 个人 页面
 */

public class PresonFragment extends BaseFragment implements View.OnClickListener {
    private ImageView ivIcon;
    private TextView tvName,tvRequest;
    private RelativeLayout rlMyCollection;
    private RelativeLayout rlHistory;
    private RelativeLayout rlMyMusicMenu;
    private RelativeLayout rlAuthorization;
    private Button btnExit;
    private ImageOptions options;
    /**
     * These two message codes are the only values handleMessage reacts to; any other what value is
     * ignored.
     */
    private static final int MESSAGE_GET_INFO_TIMEOUT = 1;
    private static final int MESSAGE_HIDE_DIALOG = 2;
    private Dialog exitDialog;
    private Dialog dialog;
    private List<FriendBean> friends;

    /**
     * The timeout branch calls getActivity() for the toast, so it needs the fragment to be
     * attached when it runs; onDestroy removes queued messages for that reason.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_GET_INFO_TIMEOUT:
                    if (dialog != null) dialog.dismiss();
                    ToastSNS.show(getActivity(), getActivity().getString(R.string.date_get_timeout));
                    break;
                case MESSAGE_HIDE_DIALOG:
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
                    break;
            }
        }
    };

    public PresonFragment() {
        super();
        isStartAnimation = true;
        // The same no-picture drawable is used while headImg is loading and when it fails, so the
        // avatar shows that icon in both cases.
        options = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.icon_no_pic)
                .setFailureDrawableId(R.drawable.icon_no_pic)
                .build();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preson, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ivIcon = (ImageView) view.findViewById(R.id.iv_user_icon);
        tvName = (TextView) view.findViewById(R.id.tv_user_name);
        rlMyCollection = (RelativeLayout) view.findViewById(R.id.rl_my_collection);
        rlHistory = (RelativeLayout) view.findViewById(R.id.rl_history);
        rlMyMusicMenu = (RelativeLayout) view.findViewById(R.id.rl_my_music_menu);
        rlAuthorization = (RelativeLayout) view.findViewById(R.id.rl_equipment_authorization);
        btnExit = (Button) view.findViewById(R.id.btn_exit);
        tvRequest = (TextView) view.findViewById(R.id.tv_request);
        setTitle(view, 3, R.string.PersonalCenter);
        // A bitmap already held by the user manager takes priority; the remote headImg is loaded
        // only when that bitmap is null.
        if (IHTUserMng.getInstance().getHeadBmp() != null){
            ivIcon.setImageBitmap(IHTUserMng.getInstance().getHeadBmp());
        }else {
            x.image().bind(ivIcon, IHTUserMng.getInstance().headImg, options);
        }
        tvName.setText(IHTUserMng.getInstance().getDispName());
        ivIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), PersonalActivity.class));
            }
        });
        rlMyCollection.setOnClickListener(this);
        rlHistory.setOnClickListener(this);
        rlMyMusicMenu.setOnClickListener(this);
        rlAuthorization.setOnClickListener(this);
        btnExit.setOnClickListener(this);
        // The dialog is shown and the timeout armed before the request starts, so even a fast
        // callback finds the timeout message queued and can remove it.
        showDialog();
        IHTAPIUserFavorGet favorGet = new IHTAPIUserFavorGet(getContext());
        favorGet.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {

            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                // Only success cancels the timeout; on failure the dialog stays up until the 5000
                // ms message fires, which dismisses it and toasts date_get_timeout.
                if (searcher.isSuccess()) {
                    mHandler.removeMessages(MESSAGE_GET_INFO_TIMEOUT);
                    mHandler.sendEmptyMessage(MESSAGE_HIDE_DIALOG);
                }

            }
        });
        favorGet.startSearch();


        setMusicMenu(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Running this in onStart rather than onViewCreated refreshes the badge each time the
        // fragment starts again, such as after returning from ImpowerActivity.
        getImpowerRequest();
    }

    private void getImpowerRequest() {
        IHTAPIUserGet impowerRequest = new IHTAPIUserGet(getActivity(),ApiUtils.myFriendRequest());
        impowerRequest.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
            @Override
            public void onBack(String value) {
                // A fresh list on each callback keeps entries from an earlier response from being
                // counted again.
                friends = new ArrayList<>();
                List<FriendBean> requestList = new ArrayList<>();
                FriendBean.fromJson(FriendBean.TYPE_SEARCH, value, friends);
                // With an empty result the badge is hidden, so a count from an earlier start does
                // not stay on screen.
                if(friends.size() > 0){
                    // The badge counts the filtered requestList, not all parsed friends; if three
                    // entries parse and none pass the filter, the badge is visible and shows 0.
                    FriendBean.FilterFriendBean(friends, requestList);
                    tvRequest.setText(String.valueOf(requestList.size()));
                    tvRequest.setVisibility(View.VISIBLE);
                } else {
                    tvRequest.setVisibility(View.GONE);
                }
            }
        });
        impowerRequest.startSearch();

    }

    private void showDialog() {
        // The dialog is created once and reused, but every call re-arms a new 5000 ms timeout
        // message.
        if (dialog == null) {
            dialog = new Dialog(getContext(), R.style.draw_dialog);
            dialog.setContentView(R.layout.dialog_waiting);
        }
        dialog.show();
        mHandler.sendEmptyMessageDelayed(MESSAGE_GET_INFO_TIMEOUT, 5000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_my_collection:
                Intent intentCollection = new Intent(getContext(), MyCollectionActivity.class);
                startActivity(intentCollection);
                break;
            case R.id.rl_history:
                Intent intent = new Intent(getContext(), HistoryActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_my_music_menu:
                Intent intentMusic = new Intent(getContext(), ActivityMyMusicMenu.class);
                startActivity(intentMusic);
                break;
            case R.id.rl_equipment_authorization:
                Intent intentAuth = new Intent(getContext(), ImpowerActivity.class);
                startActivity(intentAuth);
                break;
            case R.id.btn_exit:
                showExitDialog();
                break;
            // btn_yes has no break: after cancellation starts logout and finishes the activity,
            // control falls into the btn_no case and also dismisses the exit dialog.
            case R.id.btn_yes:
                cancellation();
            case R.id.btn_no:
                exitDialog.dismiss();
                break;
        }
    }

    /**
     * 会员登出
     **/
    private void showExitDialog() {
        // The dialog is built on the first tap, and its yes/no buttons use this fragment as their
        // listener, which is why onClick handles btn_yes and btn_no.
        if (exitDialog == null) {
            exitDialog = new Dialog(getContext(), R.style.draw_dialog);
            exitDialog.setContentView(R.layout.dialog_exit);
            Button btnYes = (Button) exitDialog.findViewById(R.id.btn_yes);
            Button btnNO = (Button) exitDialog.findViewById(R.id.btn_no);
            btnYes.setOnClickListener(this);
            btnNO.setOnClickListener(this);
        }
        exitDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null drops every queued message, including a pending timeout that would
        // otherwise call getActivity() after destruction.
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 用户登出
     **/
    private void cancellation() {
        // The logout call's result is not checked; the login screen is launched and the host
        // activity finished right after startSearch returns.
        IHTAPIUserLogout logout = new IHTAPIUserLogout(getActivity());
        logout.startSearch();
        getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
        getActivity().finish();
    }
}
