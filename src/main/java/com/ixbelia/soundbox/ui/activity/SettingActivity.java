/*
 * Settings screen: onCreate shows the user name and avatar, either cached or loaded from the
 * server, plus the installed version name. It binds every settings row to onClick, which either
 * toggles the saved network flag or opens another screen. The version row shows a waiting dialog
 * and asks the server for APK entries. If the chosen entry's number is above the installed
 * versionCode, an update dialog offers to start a DownloadManager download. The exit button opens
 * a confirmation dialog whose buttons are routed back into the same onClick. Each resume
 * re-queries pending friend requests and shows their count on the authorize row.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixbelia.headend.api.IHTAPIUserGet;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.ApkBean;
import com.ixbelia.soundbox.bean.ApkItem;
import com.ixbelia.soundbox.bean.FriendBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.ActivityUtils;
import com.ixbelia.soundbox.utils.DipToPx;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.XSharedParamManager;

import java.util.ArrayList;
import java.util.List;

import org.xutils.http.RequestParams;
import org.xutils.x;

public class SettingActivity extends BaseActivity implements OnClickListener {

    private ImageView ivBack, ivSetting,ivIcon;
    private RadioGroup rg;
    private TextView tvTitle, tvVersion,tvName,tvAuthorize;
    private RelativeLayout rlNetwork, rlPlayQuality, rlDownloadQuality,
            rlFeedback, rlLink, rlUpdate, rlAuthorize;
    private Button btnExit;
    private TextView tvNetMod;
    /**
     * Stays -1 if the package lookup fails; then any server entry with a number of 0 or more
     * counts as newer in isShouldUpdate.
     */
    private int versionCode = -1;
    /**
     * Read in onCreate from the "language" preferences, with a default of 0.
     */
    private int index;
    private Dialog dialog,updateDialog,exitDialog;
    private static final String IS_OPEN = "is_open";
    /**
     * Preference file name and key for the network flag that rl_network toggles; a missing key
     * reads as true.
     */
    private static final String NET_WORK = "net_work"; 
    private SharedPreferences preferences;
    private CheckBox cbNetwork;
    private String updateUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        if(Build.VERSION.SDK_INT >= 19){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        ivBack = (ImageView) findViewById(R.id.iv_song_box_add);
        rg = (RadioGroup) findViewById(R.id.rg);
        ivSetting = (ImageView) findViewById(R.id.iv_song_box_setting);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvVersion = (TextView) findViewById(R.id.tv_version);
        rlNetwork = (RelativeLayout) findViewById(R.id.rl_network);
        rlPlayQuality = (RelativeLayout) findViewById(R.id.rl_play_the_sound_quality_choice);
        rlDownloadQuality = (RelativeLayout) findViewById(R.id.rl_download_quality_selection);
        rlFeedback = (RelativeLayout) findViewById(R.id.rl_feedback);
        rlLink = (RelativeLayout) findViewById(R.id.rl_distribution_network_model);
        rlUpdate = (RelativeLayout) findViewById(R.id.rl_version);
        rlAuthorize = (RelativeLayout) findViewById(R.id.rl_authorize);
        tvNetMod = (TextView) findViewById(R.id.tv_distribution_network_model);
        tvAuthorize = (TextView) findViewById(R.id.tv_authorize);
        btnExit = (Button) findViewById(R.id.btn_exit);
        cbNetwork = (CheckBox) findViewById(R.id.cb_network);
        ivIcon = (ImageView) findViewById(R.id.iv_user_icon);
        tvName = (TextView) findViewById(R.id.tv_user_name);
        tvName.setText(IHTUserMng.getInstance().getUserName());
        // A cached avatar bitmap is shown at once; otherwise goDownUserImg fetches it from the
        // server by URL.
        Bitmap bmp = IHTUserMng.getInstance().getHeadBmp();
        if (bmp != null) {
            ivIcon.setImageBitmap(bmp);
        } else {
            goDownUserImg();
        }
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            String versionName = pi.versionName;
            // Kept in a field because isShouldUpdate compares the server's version number against
            // it.
            versionCode = pi.versionCode;
            tvVersion.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // init must run after all views are found, because it sets their listeners and initial
        // state.
        init();
        index = getSharedPreferences("language", MODE_PRIVATE).getInt("language", 0);
    }
    
    /**
     * Returns the installed version name and lets the package lookup exception pass up to the
     * caller.
     */
    private String getVersionName() throws Exception
    {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // getPackageName()是你当前类的包名，0代表是获取版本信息
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
                                                      0);
        return packInfo.versionName;
    }
    
    private void goDownUserImg() {
        String headImg = IHTPreferencesUser.getInstance().getUserHeadImg();
        String url = ApiUtils.getUserHeadApi(headImg);
        
        // xUtils loads the image from the URL asynchronously and sets it on ivIcon when it
        // arrives.
        x.image().bind(ivIcon, url);
    }

    /**
     * Reuses the shared title bar: the left icon becomes a back arrow, the settings icon and radio
     * group are hidden, and the title is shown.
     */
    private void init() {
        ivBack.setImageResource(R.drawable.common_icon_back);
        ivSetting.setVisibility(View.GONE);
        rg.setVisibility(View.GONE);
        tvTitle.setText(R.string.optimised);
        tvTitle.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.this.onBackPressed();
            }
        });
        rlNetwork.setOnClickListener(this);
        rlPlayQuality.setOnClickListener(this);
        rlDownloadQuality.setOnClickListener(this);
        rlFeedback.setOnClickListener(this);
        rlLink.setOnClickListener(this);
        rlUpdate.setOnClickListener(this);
        btnExit.setOnClickListener(this);
        rlAuthorize.setOnClickListener(this);
        findViewById(R.id.rl_language).setOnClickListener(this);
        ivIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, PersonalActivity.class));
                
            }
        });
        preferences = getSharedPreferences(NET_WORK, MODE_PRIVATE);
        boolean isOpen = preferences.getBoolean(IS_OPEN, true);
        /**设置checkbox的状态*/
        cbNetwork.setChecked(isOpen);
        // The network-mode label is read once here and not re-read when the activity resumes.
        tvNetMod.setText(getNetMode());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_network:
                // The checkbox is flipped first, and its new state is what gets stored; commit
                // writes synchronously.
                cbNetwork.setChecked(!cbNetwork.isChecked());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(IS_OPEN,cbNetwork.isChecked());
                editor.commit();
                break;
            case R.id.rl_play_the_sound_quality_choice:
                startActivity(new Intent(this, PlayQualityActivity.class));
                break;
            case R.id.rl_download_quality_selection:
                startActivity(new Intent(this, DownloadQualityActivity.class));
                break;
            case R.id.rl_distribution_network_model:
                startActivity(new Intent(this, NetworkModeActivity.class));
                break;
            case R.id.rl_version:
                updataversion();
                break;
            case R.id.rl_feedback:
                startActivity(new Intent(this, OpinionActivity.class));
                break;
            case R.id.rl_authorize:
                startActivity(new Intent(this, ImpowerActivity.class));
                break;
            case R.id.rl_language:
                startActivity(new Intent(this, LanguageActivity.class));
                break;
            case R.id.btn_exit:
                showExitDialog();
                break;
                
            // Reached from the exit dialog's yes button. With no break it falls through to btn_no,
            // so the dialog is dismissed after ActivityUtils.exitAll.
            case R.id.btn_yes:
                ActivityUtils.exitAll();
            case R.id.btn_no:
                exitDialog.dismiss();
                break;
            default:
                break;
        }

    }

    /**
     * Maps the stored network-configuration mode to a label: 0 is direct config, 1 is sound wave,
     * 2 is smartlink.
     */
    private String getNetMode() {
        XSharedParamManager param = new XSharedParamManager(this);
        int position = param.getNetConigMode();
        String modeName = "";
        switch(position){
            // direct network config
            case 0:
                modeName = getString(R.string.direct_net_config);
                break;
            // sound wave config
            case 1:
                modeName = getString(R.string.sound_wave);
                break;
            // smartlink config
            case 2:
                modeName = getString(R.string.smartlink);
                break;
            // Any other stored value gives an empty label.
            default:
                break;
        }
        return modeName;
    }
    
    /**
     * The dialog is shown before the request starts; the request's onFinished callback dismisses
     * it.
     */
    private void updataversion(){
        showUpdateDialog();
        isShouldUpdate();
        
    }
    private void showUpdateDialog() {
        // Built once on first use and reused on later taps.
        if(dialog == null){
            dialog = new Dialog(this, R.style.dialog_style);
            dialog.setContentView(R.layout.dialog);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.CENTER_VERTICAL);
            DipToPx.px2dip(this,50.0F);
            window.setAttributes(lp);
        }
        dialog.show();
    }
    
    private void isShouldUpdate(){
        RequestParams requestParams = new RequestParams(ApiUtils.isAppUpdata());
        x.http().get(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                ApkBean bean = gson.fromJson(result, ApkBean.class);
                ApkItem item;
                // An empty or missing list is reported as already up to date, and the search stops
                // there.
                if(bean.getLists() == null || bean.getLists().size()==0){
                    ToastSNS.show(SettingActivity.this,R.string.lastest_version);
                    return;
                }else{
                    item = bean.getLists().get(0);
                }
                // Starting from the first entry, item is replaced whenever ApkItem.compareTo
                // returns exactly 1 against a later entry. For example, with entries [A, B] where
                // A.compareTo(B) == 1, item ends as B.
                for(int i = 1 ; i < bean.getLists().size(); i++){
                    if(item.compareTo(bean.getLists().get(i)) == 1){
                        item = bean.getLists().get(i);
                    }
                }
                // Only a strictly larger number offers an update; for example, sw 12 against
                // installed versionCode 12 shows the up-to-date toast.
                if(item.getSw() > versionCode){
                    
                    // Stored in a field because the update dialog's button handler reads it later,
                    // after this callback has returned.
                    updateUrl = item.getUrl();
                    showAppUpdateDialog();
                    
                    
                }else{
                    ToastSNS.show(SettingActivity.this,R.string.lastest_version);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastSNS.show(SettingActivity.this,R.string.update_error);
            }
            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
            }
            // Called after success, error or cancel, so the waiting dialog is closed in every
            // case.
            @Override
            public void onFinished() {
                if(dialog!=null){
                    dialog.dismiss();
                }
            }
        });
    }
    
    /**
     * A null URL does nothing. Otherwise the download is queued with the system DownloadManager.
     */
    private void startDownloadApp(String url){
        if(url != null){
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The title is the last path segment; for example, ".../apk/app.apk" gives "app.apk".
            String[] strings = url.split("/");
            String title = strings[strings.length-1];
            request.setTitle(title);
            // The enqueue id is kept in the static reference field.
            reference = manager.enqueue(request);
        }
    }
    
    /**
     * Created once and reused; both buttons share the listener field.
     */
    private void showAppUpdateDialog() {
        if(updateDialog == null){
            updateDialog = new Dialog(this, R.style.draw_dialog);
            updateDialog.setContentView(R.layout.dialog_app_updata);
            Button btnUpdate = (Button) updateDialog.findViewById(R.id.btn_update);
            Button btnCancel = (Button) updateDialog.findViewById(R.id.btn_cancel);
            btnUpdate.setOnClickListener(listener);
            btnCancel.setOnClickListener(listener);
        }
        updateDialog.show();
    }
    
    /**
     * DownloadManager id of the last queued APK download; it is -2 until one is queued.
     */
    public static long reference = -2;
    private OnClickListener listener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
           switch(v.getId()){
                // With no break it falls through to btn_cancel, so the update dialog closes after
                // the download starts.
                case R.id.btn_update:
                    startDownloadApp(updateUrl);
                    ToastSNS.show(SettingActivity.this,R.string.download_apk);
                case R.id.btn_cancel:
                    if( updateDialog != null)
                        updateDialog.dismiss();
                    break;
                default: 
                    break;
            }
            
        }
    };
    
    /**
     * Its buttons use the activity itself as the listener, which is why onClick handles btn_yes
     * and btn_no.
     */
    private void showExitDialog() {
        if(exitDialog == null){
            exitDialog = new Dialog(this, R.style.draw_dialog);
            exitDialog.setContentView(R.layout.dialog_exit);
            Button btnYes = (Button) exitDialog.findViewById(R.id.btn_yes);
            Button btnNO = (Button) exitDialog.findViewById(R.id.btn_no);
            btnYes.setOnClickListener(this);
            btnNO.setOnClickListener(this);
        }
        exitDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the badge reflects requests that arrived while another screen
        // was open.
        IHTAPIUserGet get = new IHTAPIUserGet(this, ApiUtils.queryFriendRequest());
        get.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
            @Override
            public void onBack(String value) {
                List<FriendBean> list = new ArrayList<FriendBean>();
                FriendBean.fromJson(FriendBean.TYPE_SEARCH, value, list);
                // No parsed requests hides the count; otherwise the text shows the number, for
                // example "3".
                if(list.size() == 0) {
                    tvAuthorize.setVisibility(View.GONE);
                }
                else {
                    tvAuthorize.setVisibility(View.VISIBLE);
                    tvAuthorize.setText("" + list.size());
                }
            }
        });
        get.startSearch();
    }
}
