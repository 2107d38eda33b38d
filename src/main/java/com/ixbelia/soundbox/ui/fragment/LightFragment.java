/*
 * Controls one speaker's light. The mode buttons are built from a string array with their index as
 * tag, and the saved custom colour groups are turned into clickable rows of swatches. Every change
 * is sent to the device and never applied to the views directly: the views change only when a
 * state answer (action 626) arrives through onFplayDeviceMsg and mHandler. The colour and custom
 * screens are pushed with the same device id, and onBack reloads the groups and queries the light
 * again on return.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.fplay.device.OnFplayDevice;
import com.ixbelia.soundbox.bean.UserColorBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The light of one speaker (input data: its id as a decimal string): on/off, its colour (the
 * colour grid), a mode (R.array.light_mode, type = index) and the custom colour groups saved by
 * CustomColorFragment (prefs "user_color"), one of which a tap sends to the speaker. The state is
 * read from the speaker (625 -> 626) when the screen opens or comes back.
 */
public class LightFragment extends BaseFragment implements View.OnClickListener, OnFplayDevice {

    private CheckBox cbLight;
    private View vColor;
    private RadioGroup rgMode;
    private LinearLayout llUserColor;
    private FplayDevice mDevice;
    /**
     * One entry per shown custom row; a row's tag is its index here.
     */
    private List<UserColorBean> mUserColors = new ArrayList<>();

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The answer carries On (1 means on), the colour as R, G and B, and the mode index as
            // type.
            JSONObject json = (JSONObject) msg.obj;
            cbLight.setChecked(json.optInt("On") == 1);
            vColor.setBackgroundColor(Color.rgb(json.optInt("R"), json.optInt("G"), json.optInt("B")));
            // A missing type gives -1, and an index outside the built buttons is ignored. With
            // three modes, type 3 leaves the selection unchanged.
            int type = json.optInt("type", -1);
            if (type >= 0 && type < rgMode.getChildCount()) {
                rgMode.check(rgMode.getChildAt(type).getId());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_light, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(view, 0, R.string.light);
        cbLight = (CheckBox) view.findViewById(R.id.cb_light);
        vColor = view.findViewById(R.id.v_color);
        rgMode = (RadioGroup) view.findViewById(R.id.rg_mode);
        llUserColor = (LinearLayout) view.findViewById(R.id.ll_user_color);
        cbLight.setOnClickListener(this);
        view.findViewById(R.id.rl_color).setOnClickListener(this);
        view.findViewById(R.id.rl_custom).setOnClickListener(this);

        String[] modes = getResources().getStringArray(R.array.light_mode);
        for (int i = 0; i < modes.length; i++) {
            RadioButton rb = new RadioButton(getActivity());
            // Generated ids let rgMode.check select a button by id; the tag keeps the index that
            // is sent as the mode.
            rb.setId(View.generateViewId());
            rb.setText(modes[i]);
            rb.setTag(i);
            rb.setOnClickListener(this);
            rgMode.addView(rb);
        }

        mDevice = FplayDeviceMng.getInstance().GetDeviceByID(Long.valueOf((String) getInputData()));
        if (mDevice != null) {
            mDevice.registerMsgListener(this);
        }
        showUserColors();
        queryLight();
    }

    private void queryLight() {
        if (mDevice != null) {
            mDevice.cmdSearchLight();
        }
    }

    /**
     * One row per saved group: "colors" holds the groups (";") of colours (","), "times" their
     * times in the same order.
     */
    private void showUserColors() {
        // "null" stands for a missing preference; colours without groups show no rows.
        SharedPreferences preferences = getContext().getSharedPreferences("user_color", Context.MODE_PRIVATE);
        String colors = preferences.getString("colors", "null");
        String[] times = preferences.getString("times", "null").split(";");
        mUserColors.clear();
        llUserColor.removeAllViews();
        if ("null".equals(colors)) {
            return;
        }
        String[] groups = colors.split(";");
        int size = DensityUtil.dip2px(getContext(), 32);
        for (int i = 0; i < groups.length; i++) {
            // Empty groups, for example from ";;", are skipped, but i still counts them, so times
            // stay matched to group positions. Groups "g0;;g2" give rows tagged 0 and 1 that use
            // times[0] and times[2].
            if (groups[i].isEmpty()) {
                continue;
            }
            UserColorBean bean = new UserColorBean(groups[i]);
            // A group with no matching time uses 250.
            bean.time = i < times.length ? Integer.parseInt(times[i]) : 250;
            LinearLayout row = new LinearLayout(getActivity());
            // The tag is the index in mUserColors, not i, so skipped groups leave no gap.
            row.setTag(mUserColors.size());
            row.setOnClickListener(this);
            for (int color : bean.list) {
                View v = new View(getActivity());
                v.setBackgroundColor(color);
                row.addView(v, new LinearLayout.LayoutParams(size, size));
            }
            llUserColor.addView(row);
            mUserColors.add(bean);
        }
    }

    @Override
    public void onClick(View v) {
        // Navigation needs no device and returns before the device check; both screens get the
        // same device id.
        switch (v.getId()) {
            case R.id.rl_color:
                getContext().pushFragmentToBackStack(ColorLightFragment.class, getInputData());
                return;
            case R.id.rl_custom:
                getContext().pushFragmentToBackStack(CustomColorFragment.class, getInputData());
                return;
        }
        if (mDevice == null) {
            return;
        }
        // The only clickable views left are the switch, the mode buttons and the custom rows, so
        // the last branch handles a row.
        if (v == cbLight) {
            mDevice.cmdSwichLight(cbLight.isChecked());
        } else if (v instanceof RadioButton) {
            mDevice.cmdLightMode((int) v.getTag(), null);
        } else {
            UserColorBean bean = mUserColors.get((int) v.getTag());
            mDevice.cmdUserColors(bean.time, bean.list);
        }
    }

    @Override
    public void onBack() {
        // Groups may have been changed on the pushed screen, so rows and light state are rebuilt
        // on return.
        super.onBack();
        showUserColors();
        queryLight();
    }

    @Override
    public void onFplayDeviceMsg(String msg, long fromdid) {
        try {
            JSONObject json = new JSONObject(msg);
            if (json.optInt("action") == 626) {
                // The whole JSON object goes to the Handler; the views are changed on the thread
                // the fragment was created on.
                Message message = mHandler.obtainMessage();
                message.obj = json;
                mHandler.sendMessage(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDevice != null) {
            mDevice.removeMsgListener(this);
        }
        // Removing pending messages stops a late answer from touching destroyed views.
        mHandler.removeCallbacksAndMessages(null);
    }
}
