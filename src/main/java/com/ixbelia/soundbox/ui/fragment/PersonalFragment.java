/*
 * Shows the signed-in user's profile and lets the user edit it. Text fields are filled from
 * IHTUserMng. Name, introduction, email, phone and password rows open edit fragments on the back
 * stack. Birthday and gender are picked in bottom popup windows and sent straight to the server
 * with IHTAPIUserUpdate; on success, preferences and the shown value are updated. The sign-out
 * button calls the logout API, then switches to the login screen.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserLogout;
import com.ixbelia.headend.api.IHTAPIUserUpdate;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.LoginActivity;
import com.ixbelia.soundbox.ui.window.DatePickWindow;
import com.ixbelia.soundbox.ui.window.GenderWindow;
import com.ixbelia.soundbox.utils.DialogWaitting;
import com.ixbelia.soundbox.utils.ToastSNS;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class PersonalFragment extends BaseFragment implements View.OnClickListener, DatePickWindow.DateCallback, GenderWindow.GenderCallback {
    private View phone;
    private View introduction;
    private View password;
    private View name;
    private View sex;
    private View birthday;
    private View email;
    private ImageView ivIcon;
    private GenderWindow genderWindow;
    private DatePickWindow datePickWindow;
    /**
     * Static so that the static refresh() can reach them. They hold the views of the most recently
     * created instance and stay null until onViewCreated runs.
     */
    private static TextView tvName;
    private static TextView tvUserName;
    private static TextView tvPhone;
    private static TextView tvEmail;
    private static TextView tvInfo;
    private TextView tvBirthday;
    private TextView tvSex;
    private Button btnCancellation;
    private DialogWaitting mDialog;

    /**
     * The same placeholder is shown while the head image loads and when loading fails.
     */
    private ImageOptions options = new ImageOptions.Builder()
            .setFailureDrawableId(R.drawable.icon_no_pic)
            .setLoadingDrawableId(R.drawable.icon_no_pic)
            .build();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personal, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        phone = view.findViewById(R.id.rl_phone);
        introduction = view.findViewById(R.id.rl_introduction);
        password = view.findViewById(R.id.rl_password);
        name = view.findViewById(R.id.rl_name);
        email = view.findViewById(R.id.rl_email);
        birthday = view.findViewById(R.id.rl_birthday);
        sex=view.findViewById(R.id.rl_sex);
        ivIcon= (ImageView) view.findViewById(R.id.iv_user_icon);
        tvName= (TextView) view.findViewById(R.id.tv_user_name);
        tvUserName= (TextView) view.findViewById(R.id.tv_name);
        tvEmail= (TextView) view.findViewById(R.id.tv_email);
        tvPhone= (TextView) view.findViewById(R.id.tv_phone);
        tvBirthday= (TextView) view.findViewById(R.id.tv_birthday);
        tvSex= (TextView) view.findViewById(R.id.tv_sex);
        tvInfo= (TextView) view.findViewById(R.id.tv_info);
        btnCancellation= (Button) view.findViewById(R.id.btn_cancellation);
        phone.setOnClickListener(this);
        introduction.setOnClickListener(this);
        password.setOnClickListener(this);
        name.setOnClickListener(this);
        email.setOnClickListener(this);
        birthday.setOnClickListener(this);
        sex.setOnClickListener(this);
        btnCancellation.setOnClickListener(this);
        setTitle(view,0,R.string.infomation_change);

        // A bitmap cached in IHTUserMng is used when present; otherwise xUtils loads the image at
        // headImg into the view.
        if(IHTUserMng.getInstance().getHeadBmp() != null) {
            ivIcon.setImageBitmap(IHTUserMng.getInstance().getHeadBmp());
        } else {
            x.image().bind(ivIcon, IHTUserMng.getInstance().headImg,options);
        }
        tvBirthday.setText(IHTUserMng.getInstance().getBirthday());
        // A sex value of 2 shows the woman label, and any other value shows man.
        tvSex.setText(IHTUserMng.getInstance().getmUsetsex()==2?R.string.woman:R.string.man);
        refresh();
    }

    /**
     * Copies name, display name, email, phone and introduction from IHTUserMng into the static
     * views. It needs onViewCreated to have run at least once, or the fields are still null.
     */
    public static void refresh(){
        tvName.setText(IHTUserMng.getInstance().getUserName());
        tvUserName.setText(IHTUserMng.getInstance().getDispName());
        tvEmail.setText(IHTUserMng.getInstance().getEmail());
        tvPhone.setText(IHTUserMng.getInstance().getPhone());
        tvInfo.setText(IHTUserMng.getInstance().getmUserintro());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_name:
                getContext().pushFragmentToBackStack(EditNameFragment.class);
                break;
            case R.id.rl_introduction:
                getContext().pushFragmentToBackStack(IntroductionFragment.class);
                break;
            case R.id.rl_email:
                getContext().pushFragmentToBackStack(EditEmailFragment.class);
                break;
            case R.id.rl_phone:
                getContext().pushFragmentToBackStack(EditPhoneFragment.class);
                break;
            case R.id.rl_birthday:
                showDatepickWindow();
                break;
            case R.id.rl_sex:
                showGenderWindow();
                break;
            case R.id.rl_password:
                getContext().pushFragmentToBackStack(EditPasswardFragment.class);
                break;
            case R.id.btn_cancellation:
                cancellation();
                break;
        }
    }

    /**
     * Shows the wait dialog. On the logout callback it dismisses the dialog, opens LoginActivity
     * and finishes the host activity without checking isSuccess.
     */
    private void cancellation() {
        showDialog();
        IHTAPIUserLogout logout=new IHTAPIUserLogout(getActivity());
        logout.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase searcher) {
                mDialog.dismiss();
                getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
            }
        });
        logout.startSearch();
    }

    /**
     * The window is built once and reused. It is shown at the bottom of the activity view with id
     * frame and reports the pick through onDateChanged.
     */
    private void showDatepickWindow() {
        if (datePickWindow == null) {
            datePickWindow = new DatePickWindow(getActivity());
            datePickWindow.setOnDateCallback(this);
            datePickWindow.setTitle(getContext().getResources().getString(R.string.date_setting));
        }
        datePickWindow.showAtLocation(getActivity().findViewById(R.id.frame), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Built once and reused; the picked value comes back through OnCallback.
     */
    private void showGenderWindow() {
        if (genderWindow == null) {
            genderWindow = new GenderWindow(getActivity());
            genderWindow.setOnCallback(this);
        }
        genderWindow.showAtLocation(getActivity().findViewById(R.id.frame), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onDateChanged(int year, final int monthOfYear, final int dayOfMonth) {
        // Example: 1990, 5 and 3 give "1990-5-3 12:00:00". The parts are not zero-padded, and
        // monthOfYear is used as received.
        final String birthday=year+"-"+monthOfYear+"-"+dayOfMonth+" 12:00:00";
        // Only the birthday slot is filled; the other arguments are null, with -1 in the slot
        // OnCallback uses for sex.
        IHTAPIUserUpdate userUpdate=new IHTAPIUserUpdate(getActivity(),null,null,null,birthday,null,-1,null);
        userUpdate.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase searcher) {
                if(searcher.isSuccess()){
                    // The new value is saved locally and user info is reloaded. The label then
                    // shows the birthday IHTUserMng reports, not the string built here.
                    IHTPreferencesUser.getInstance().setUserBirthday(birthday);
                    IHTUserMng.getInstance().refreshUserInfo();
                    tvBirthday.setText(IHTUserMng.getInstance().getBirthday());
                }else{
                    // On failure the server's message is shown, and nothing local changes.
                    ToastSNS.show(getActivity(),searcher.getMsgString());
                }
            }
        });
        userUpdate.startSearch();

    }

    /**
     * Sends the picked sex alone, in the slot where onDateChanged passes -1, with null in the
     * others. On success the value is stored and the label redrawn with the same rule, where 2
     * means woman.
     */
    @Override
    public void OnCallback(final int sex) {
        IHTAPIUserUpdate userUpdate=new IHTAPIUserUpdate(getActivity(), null,null,null, null,null,sex,null);
        userUpdate.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase searcher) {
                if(searcher.isSuccess()){
                    IHTPreferencesUser.getInstance().setUserSex(sex);
                    IHTUserMng.getInstance().refreshUserInfo();
                    tvSex.setText(IHTUserMng.getInstance().getmUsetsex()==2?R.string.woman:R.string.man);
                }else{
                    ToastSNS.show(getActivity(),searcher.getMsgString());
                }
            }
        });
        userUpdate.startSearch();


    }
    /**
     * One wait dialog is created lazily and reused for each sign-out.
     */
    private void showDialog() {
        if(mDialog==null){
            mDialog=new DialogWaitting(getActivity());
        }
        mDialog.show();
    }

}
