/*
 * Shows and sets the prompt language of one speaker. On open it registers as the device's message
 * listener and queries the language. A tap sends the new language and queries it again, so the
 * checkboxes always show what the speaker reports rather than the tap itself. Device answers
 * arrive through onFplayDeviceMsg and reach the views through mHandler.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.fplay.device.OnFplayDevice;
import com.ixbelia.soundbox.ui.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The prompt language of one speaker (input data: its id as a decimal string). Language id 0 is
 * English, 1 Chinese, as AttributeFragment reads them. A choice is sent and read back from the
 * speaker, whose answer (14) also reaches the attribute screen underneath.
 */
public class LanguageFragment extends BaseFragment implements View.OnClickListener, OnFplayDevice {

    private CheckBox cbChinese;
    private CheckBox cbEnglish;
    private FplayDevice mDevice;

    /**
     * Any arg1 other than 0 checks Chinese, so exactly one box is checked after each answer.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            cbEnglish.setChecked(msg.arg1 == 0);
            cbChinese.setChecked(msg.arg1 != 0);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_language, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(view, 0, R.string.language);
        cbChinese = (CheckBox) view.findViewById(R.id.cb_chinese);
        cbEnglish = (CheckBox) view.findViewById(R.id.cb_english);
        view.findViewById(R.id.rl_chinese).setOnClickListener(this);
        view.findViewById(R.id.rl_english).setOnClickListener(this);

        // The input data must be a decimal string; anything else makes Long.valueOf throw
        // NumberFormatException. With no device found, taps do nothing and no query is sent.
        mDevice = FplayDeviceMng.getInstance().GetDeviceByID(Long.valueOf((String) getInputData()));
        if (mDevice != null) {
            mDevice.registerMsgListener(this);
            mDevice.cmdQueryLanguage();
        }
    }

    @Override
    public void onClick(View v) {
        if (mDevice == null) {
            return;
        }
        // rl_english sends 0 and any other clicked row sends 1; the query that follows makes the
        // answer update the checkboxes.
        mDevice.cmdSetLanguage(v.getId() == R.id.rl_english ? 0 : 1);
        mDevice.cmdQueryLanguage();
    }

    @Override
    public void onFplayDeviceMsg(String msg, long fromdid) {
        try {
            JSONObject json = new JSONObject(msg);
            // Only action 14 is handled; other messages are ignored, and text that is not JSON is
            // only logged.
            if (json.optInt("action") == 14) {
                // The Handler hands the language id to the thread the fragment was created on,
                // where the checkboxes are changed.
                Message message = mHandler.obtainMessage();
                message.arg1 = json.optInt("langid");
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
            // The listener is removed and pending messages are dropped, so no answer touches the
            // views after destroy.
            mDevice.removeMsgListener(this);
        }
        mHandler.removeCallbacksAndMessages(null);
    }
}
