/*
 * Lets the user enter a new Wi-Fi password for a speaker twice, sends it to that speaker and
 * reacts to its reply. A press on the sure button compares the two fields, finds the device by the
 * ID passed in as the fragment's input data, registers this fragment as that device's message
 * listener and sends the change command. Replies arrive in onFplayDeviceMsg, go through mHandler
 * and are parsed in handleFplayMessage. On success the screen closes; any other result shows a
 * toast. The listener is removed again in onStop and onDestroy.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.fplay.device.OnFplayDevice;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.DialogWaitting;
import com.ixbelia.soundbox.utils.ToastSNS;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeWifiPwdFragment extends BaseFragment implements View.OnClickListener,OnFplayDevice {
    private static final String TAG = "ChangeWifiPwdFragment";

    private String oldPass, newPass;

    private TextView tvSure;

    private EditText etOriginal1, etOriginal2, etConfirm;

    private CheckBox cbOrginal1, cbOrginal2, cbConfirm;

    /**
     * Set only when the sure button finds a device. onStop and onDestroy use it to unregister, so
     * it stays null if no command was ever sent.
     */
    private FplayDevice mDevice;
    private static final int MESSAGE_HANDEL_MSG = 1;
    /**
     * Moves each device message onto the Looper of the thread that built the fragment, so
     * handleFplayMessage can show toasts and leave the screen from there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MESSAGE_HANDEL_MSG:
                    handleFplayMessage((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    private DialogWaitting mDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_passward, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(view, MODE_TEXT_SURE, getString(R.string.setting_password));
        etOriginal1 = (EditText) view.findViewById(R.id.et_original1);
        etOriginal2 = (EditText) view.findViewById(R.id.et_original2);
        etConfirm = (EditText) view.findViewById(R.id.et_confirm);

        cbOrginal1 = (CheckBox) view.findViewById(R.id.cb_original1);
        cbOrginal2 = (CheckBox) view.findViewById(R.id.cb_original2);
        cbConfirm = (CheckBox) view.findViewById(R.id.cb_confirm);

        // The row holding the first password field is hidden, so only the new password and its
        // confirmation are visible.
        view.findViewById(R.id.rl_org1).setVisibility(View.GONE);

        tvSure = (TextView) view.findViewById(R.id.tv_sure);

        //默认隐藏密码
        etOriginal2.setTransformationMethod(PasswordTransformationMethod.getInstance());

        etOriginal1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        // All three checkboxes and the sure button share onClick, which tells them apart by view
        // ID.
        tvSure.setOnClickListener(this);
        cbOrginal1.setOnClickListener(this);
        cbOrginal2.setOnClickListener(this);
        cbConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cb_original1:
                // Checked shows the typed text in plain form; unchecked masks it again. The other
                // two checkboxes do the same for their own fields.
                etOriginal1.setTransformationMethod(cbOrginal1.isChecked() ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                break;
            case R.id.cb_original2:
                etOriginal2.setTransformationMethod(cbOrginal2.isChecked() ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                break;
            case R.id.cb_confirm:
                etConfirm.setTransformationMethod(cbConfirm.isChecked() ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                break;
            case R.id.tv_sure:
                // newPwd is the new password and confirmPwd is its confirmation. Two empty fields
                // are equal, so an empty password gets past this check.
                String newPwd = etOriginal2.getText().toString();
                String confirmPwd = etConfirm.getText().toString();
                // The command sends the confirmation text, which equals the new password once this
                // check passes.
                if (newPwd != null && confirmPwd != null && newPwd.equals(confirmPwd)) {
                    // The input data must be the device ID as a decimal string, or Long.valueOf
                    // throws NumberFormatException.
                    String did = (String) getInputData();
                    mDevice = FplayDeviceMng.getInstance().GetDeviceByID(Long.valueOf(did));
                    if (mDevice != null) {
                        // Registered before the command is sent, so the reply cannot arrive before
                        // a listener exists. If the ID matches no device, nothing is sent and
                        // nothing is shown.
                        mDevice.registerMsgListener(this);
                        mDevice.cmdChangeWifiPwd(confirmPwd);
                    }
                } else {
                    // Shown whenever the two fields differ, including when only one of them is
                    // empty.
                    ToastSNS.show(getActivity(), getActivity().getResources().getString(R.string.pwd_dismatch));
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Also repeated in onDestroy. mDevice is null if the user never confirmed, so there is
        // nothing to remove then.
        if (mDevice != null) {
            mDevice.removeMsgListener(this);
        }
    }

    private void showDialog() {
        if (mDialog == null) {
            mDialog = new DialogWaitting(getActivity());
        }
        mDialog.show();
    }

    private void handleFplayMessage(String msg) {
        try {
            // Messages that are not valid JSON, or that lack an int "action" or "ret", throw
            // JSONException and are only printed. Other action codes are ignored.
            JSONObject json = new JSONObject(msg);
            // 702: reply to the change wifi password command
            if (json.getInt("action") == 702) {
                int ret = json.getInt("ret");
                if (ret == 0) {
                    Log.d(TAG, "成功");
                    ToastSNS.show(getActivity(), R.string.success);
                    // Leaves this screen once the speaker reports a result of 0.
                    getContext().onBackPressed();
                } else {
                    Log.d(TAG, "失败");
                    // Any nonzero result shows the password-length message, whatever the speaker's
                    // actual reason was.
                    ToastSNS.show(getActivity(), R.string.Password_length_should_lager_than_eight);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFplayDeviceMsg(String msg, long fromdid) {
        // This listener does not check fromdid, so every message from the device it is registered
        // on is queued.
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = MESSAGE_HANDEL_MSG;
            message.obj = msg;
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDevice != null) {
            mDevice.removeMsgListener(this);
        }
        if (mHandler != null) {
            // A null token clears every pending message, so no queued reply runs
            // handleFplayMessage after the fragment is gone.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onLeave() {
        super.onLeave();
    }
}
