/*
 * Hosts the alarm-clock add screen as a fragment for the device passed in device_id and, when that
 * fragment reports it is done, opens the music player and closes. The player gets the last used
 * device id with play type 3 if that device is still both in the user's device list and in the
 * device manager's list, or -1 with play type 2 otherwise.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.headend.api.parser.MusicUserDevice;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.ClockAddFragment;
import com.ixbelia.soundbox.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：闹钟
 */
public class ClockActivity extends HTBaseActivity implements ClockAddFragment.onBackListener {

    private ClockAddFragment fragment;
    private String did;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock);
        did = getIntent().getStringExtra("device_id");

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, pushing ClockAddFragment with the device id, then registering
        // this activity as its back listener.
        pushFragmentToBackStack(ClockAddFragment.class, did);
        fragment = (ClockAddFragment) getCurrentFragment();
        fragment.setOnBack(this);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet
            attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected String getCloseWarning() {
        return null;
    }

    @Override
    protected int getFragmentContainerId() {
        // Fragments pushed by this activity are placed in the frame view of its layout.
        return R.id.frame;
    }

    @Override
    public void onBack() {
        Intent intent = new Intent();
        long did = getRecentDevice();
        // Play type 2 means no usable recent device; a positive id switches it to 3.
        int type = 2;
        if (did > 0) {
            type = 3;
        }
        LogUtils.i(MainActivity.class, "dididididid == " + did);
        intent.putExtra("DEVICE_ID", did);
        intent.putExtra("PLAY_TYPE", type);
        intent.setClass(this, MusicPlayerActivity.class);
        startActivity(intent);
        finish();
    }

    private long getRecentDevice() {

        Long did = IHTPreferencesUser.getInstance().getLastDid();
        LogUtils.d(MainActivity.class, "did" + did);

        // Ids of 0 or below are treated as no stored device and fall through to -1.
        if (did > 0) {
            List<FplayDevice> mDeviceList = FplayDeviceMng.getInstance().getDevicesList();
            List<MusicUserDevice> userDevice = new ArrayList<>();
            IHTUserMng.getInstance().getUserDeviceList(userDevice);
            boolean isOnline = false;

            LogUtils.d(MainActivity.class, "userDevice size :" + userDevice.size());
            // Marks the device as present when it appears anywhere in the user's device list; the
            // loop does not stop at the first match.
            for (MusicUserDevice uDev : userDevice) {

                if (uDev.id == did.longValue()) {
                    isOnline = true;
                }
            }

            if (isOnline) {

                // The id is returned only if the device manager also holds a device with it, so a
                // device listed for the user but absent here still yields -1.
                for (FplayDevice dev : mDeviceList) {
                    if (dev.getDid() == did.longValue()) {
                        return did;
                    }
                }
            } else {
                LogUtils.d(MainActivity.class, "DEVICE is not on line");
            }
        }
        return -1;
    }
}
