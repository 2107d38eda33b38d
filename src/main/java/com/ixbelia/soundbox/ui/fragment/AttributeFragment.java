/*
 * Shows and edits the settings of one sound box, whose id arrives as the fragment's input data
 * string. Each onStart shows a wait dialog, looks up the live FplayDevice, registers a language
 * listener, sends a language query, and requests the box values from the server. The server reply
 * and the language reply both reach mHandler, which parses the reply into bean and fills the
 * views. Clicks open a rename dialog or a boot playback confirm dialog, or push the language or
 * wifi password fragment with the same input data. Renames and boot changes update the views only
 * when their request's end callback runs.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.fplay.device.OnFplayDevice;
import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPISongBoxValue;
import com.ixbelia.headend.api.IHTAPISongBoxValueEditName;
import com.ixbelia.headend.api.IHTAPIUserCheck;
import com.ixbelia.headend.api.IHTAPIUserDeviceGet;
import com.ixbelia.headend.api.parser.MusicUserDevice;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.DeviceBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.DialogWaitting;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.net.URLEncoder;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributeFragment extends BaseFragment implements IHTAPISongBoxValue.OnCallBack, View.OnClickListener {
    private TextView tvName;
    private TextView tvProducer;
    private TextView tvHardware;
    private TextView tvSoftware;
    private TextView tvWeekUp;
    private TextView tvMolde;
    private TextView tvLan;
    private TextView tvIp;
    private TextView tvMac;

    private RelativeLayout rlName;
    private RelativeLayout bootSelection;
    private TextView tvBootValue;

    /**
     * Created anew in each initData on the main thread. Message what 0 carries the value reply in
     * obj, what 1 asks for another download, and what 2 carries a language id in arg1. It is
     * cleared in onDestroy, after which getSongBoxValue drops replies.
     */
    private Handler mHandler;

    private RelativeLayout rlLanguage;
    private FplayDevice mDevice;
    /** Registered on the device at start and removed at stop. */
    private OnFplayDevice mLanguageListener;
    /**
     * Built from a value reply longer than 100 characters. It stays null until then, so clicking
     * the boot row does nothing before the first reply.
     */
    private DeviceBean bean;
    private Dialog mDialog;
    private Button btnYes;
    private Button btnNO;
    private EditText etName;
    private String name;

    public static final String LANGUAGE = "language";
    private DialogWaitting loadDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_attribute, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(view, MODE_TEXT, R.string.song_box_main_attribute);
        setMusicMenu(view);

        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvProducer= (TextView) view.findViewById(R.id.tv_manufacturer_name);
        tvHardware = (TextView) view.findViewById(R.id.tv_hardware);
        tvSoftware = (TextView) view.findViewById(R.id.tv_Software_information);
        tvWeekUp = (TextView) view.findViewById(R.id.tv_Wake_up_word);
        tvMolde = (TextView) view.findViewById(R.id.tv_product_model);
        tvLan = (TextView) view.findViewById(R.id.tv_language);
        View vChPwd = view.findViewById(R.id.rl_change_pwd);
        tvIp = (TextView) view.findViewById(R.id.tv_ip);
        tvMac = (TextView) view.findViewById(R.id.tv_mac);
        rlName = (RelativeLayout) view.findViewById(R.id.rl_name);
        rlLanguage = (RelativeLayout) view.findViewById(R.id.rl_language) ;
        bootSelection = (RelativeLayout) view.findViewById(R.id.opt_boot);
        tvBootValue = (TextView) view.findViewById(R.id.tv_bootValue);
        rlName.setOnClickListener(this);
        rlLanguage.setOnClickListener(this);
        bootSelection.setOnClickListener(this);

        vChPwd.setOnClickListener(this);

    }

    /**
     * The wait dialog is created once and reused across starts. The handler dismisses it when a
     * value reply arrives.
     */
    private void showLoadDialog() {
        if (loadDialog == null) loadDialog = new DialogWaitting(getContext());
        loadDialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        showLoadDialog();
        initData();
    }

    public void initData(){
        // A missing input falls back to "0", which gives device id 0, and Long.valueOf throws
        // NumberFormatException for a non-numeric string. When no live device has that id, mDevice
        // is null, the language query and IP display are skipped, and the language and password
        // rows show an offline toast.
        String deviceId = getInputData() == null ? "0" :(String)getInputData();
        mDevice = FplayDeviceMng.getInstance().GetDeviceByID(Long.valueOf(deviceId));

        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                if (msg.what == 0) {
                    loadDialog.dismiss();
                    String value = (String) msg.obj;

                    // Example: a 50-character reply starts a user check and leaves the views as
                    // they are, while a 400-character reply is parsed into bean together with the
                    // numeric input id.
                    if (value.length() > 100) {
                        String index = getInputData() == null? "0" :(String)getInputData();
                        bean = new DeviceBean(value, Integer.parseInt(index));

                        //触发更新设备列表
                        IHTAPIUserDeviceGet deviceSearch = new IHTAPIUserDeviceGet(getActivity());
                        deviceSearch.startSearch();

                        // updateUI reads bean.type, so it runs only when the parsed reply has one.
                        // Otherwise a toast is shown and the views keep their old text.
                        if (bean.type != null) updateUI();
                        else Toast.makeText(getActivity(), "UNBIND ANY BOX", Toast.LENGTH_SHORT).show();

                    } else {
                        IHTAPIUserCheck userCheck = new IHTAPIUserCheck(getActivity());
                        userCheck.startSearch();
                    }

                } else if (msg.what == 1) {
                    download();
                } else if (msg.what == 2) {
                    int languageValues = msg.arg1;
                    // Language id 0 shows the lan_en string, and any other id shows Lan_Ch.
                    if (languageValues == 0) {
                        tvLan.setText(getActivity().getResources().getString(R.string.lan_en));
                    } else {
                        tvLan.setText(getActivity().getResources().getString(R.string.Lan_Ch));
                    }

                }
                // Returning false also passes the message to the Handler's own handleMessage,
                // which this Handler does not override.
                return false;
            }
        });

        if (mDevice != null){

            // A listener is registered on every start, and removed on stop. The query goes after
            // it, so a quick answer is not missed.
            mLanguageListener = new OnFplayDevice() {
                @Override
                public void onFplayDeviceMsg(String msg, long fromdid) {
                    try {
                        JSONObject json = new JSONObject(msg);
                        // Only replies with action 14 are forwarded. optInt yields 0 for a missing
                        // key, so a reply without langid reads as language 0, and text that is not
                        // JSON is only logged. Example: {"action":14,"langid":1} becomes a what 2
                        // message with arg1 1.
                        if (json.optInt("action") == 14){
                            Message message = mHandler.obtainMessage();
                            int langid = json.optInt("langid");
                            message.what = 2;
                            message.arg1 = langid;
                            mHandler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            mDevice.registerMsgListener(mLanguageListener);
            mDevice.cmdQueryLanguage();
        }

        // Runs whether or not a device was found, so the server values load even when no live
        // device matches the id.
        download();
    }

    /**
     * Called only after bean and bean.type are set. An onbootplay of 1 shows yes, 0 shows no, and
     * any other value hides the boot row. The IP is shown only when both the device and its
     * connection exist; otherwise tvIp keeps its previous text.
     */
    private void updateUI() {

        tvName.setText(bean.configs.dname);

        tvHardware.setText(getString(R.string.version) + bean.configs.hversion);
        tvSoftware.setText(getString(R.string.version) + bean.configs.sversion);
        tvProducer.setText(bean.type.cname);
        tvMolde.setText(bean.type.tname);
        if (bean.configs.onbootplay == 1) {
            tvBootValue.setText(getActivity().getString(R.string.yes));
        } else if (bean.configs.onbootplay == 0) {
            tvBootValue.setText(getActivity().getString(R.string.no));
        } else {
            bootSelection.setVisibility(View.GONE);
        }

        tvMac.setText(bean.devid);

        if (mDevice != null) {
            if (mDevice.getFnconnection()!= null) {
                tvIp.setText(mDevice.getFnconnection().getServerIp());
            }
        }

    }

    /**
     * Each call sends a fresh request with this fragment as the callback. The reply comes back
     * through getSongBoxValue and then as handler message 0.
     */
    private void download() {

        IHTAPISongBoxValue songBoxValue = new IHTAPISongBoxValue(getActivity(), ApiUtils.getSongBoxValueApi(), null);
        songBoxValue.setOnCallBackListener(this);
        songBoxValue.startSearch();
    }

    @Override
    public void getSongBoxValue(String value) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.obj = value;
            msg.what = 0;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onStop() {
        // Removes the listener added in initData. Without this step, each start would add one more
        // listener to the same device.
        super.onStop();
        if (mDevice != null) {
            mDevice.removeMsgListener(mLanguageListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHandler != null) {
            // Dropping queued messages keeps a late reply from touching views or dialogs after
            // destruction.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * The dialog and its views are built only on the first call, so the name is prefilled once.
     * Later calls reuse the dialog as it was left, which after a confirmed rename is an empty
     * field.
     */
    private void showDialog() {
        if (mDialog == null) {
            mDialog = new Dialog(getActivity(),R.style.draw_dialog);
            mDialog.setContentView(R.layout.dialog_fragment_attribute);
            btnYes = (Button) mDialog.findViewById(R.id.btn_yes);
            btnNO = (Button) mDialog.findViewById(R.id.btn_no);
            etName = (EditText) mDialog.findViewById(R.id.et_name);

            String name = tvName.getText().toString();
            etName.setText(name);
            etName.setSelection(name.length());

            btnYes.setOnClickListener(this);
            btnNO.setOnClickListener(this);
        }



        mDialog.show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){

            // No break here: after the rename is sent and the field cleared, control falls into
            // the btn_no case and the dialog is dismissed.
            case R.id.btn_yes:
                editName();
                etName.setText("");
            case R.id.btn_no:
                mDialog.dismiss();
                break;
            case R.id.rl_name:
                showDialog();
                break;
            case R.id.rl_language:

                // Both sub screens get the same device id string. With no live device, an offline
                // toast is shown instead.
                if (mDevice != null) getContext().pushFragmentToBackStack(LanguageFragment.class, getInputData());
                else ToastSNS.show(getContext(), R.string.device_offline);
                break;
            case R.id.rl_change_pwd:

                if (mDevice != null)  getContext().pushFragmentToBackStack(ChangeWifiPwdFragment.class, getInputData());
                else ToastSNS.show(getContext(), R.string.device_offline);
                break;
            case R.id.opt_boot:
                if (bean != null) showConfirmDialg();
                break;

        }
    }

    /**
     * The message depends on the current onbootplay: 1 gets the first text and any other value
     * gets the second. Confirming passes the current value on to changeBootPlay.
     */
    private void showConfirmDialg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.tips));
        String message = null;
        if (bean.configs.onbootplay == 1) {
            message = "即将取消开机默认播放,重启后生效";
        } else {
            message = "即将开启开机默认播放,重启后生效";
        }
        builder.setMessage(message);
        builder.setPositiveButton(getActivity().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //查询之前的值
                changeBootPlay(bean.configs.onbootplay);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();

    }

    /**
     * Sends the inverse of the passed value: 1 becomes 0 and anything else becomes 1, so device 3
     * with value 0 is sent as (3, 1). When the request's end callback runs, bean's value and the
     * label are flipped from bean's current value, not from newValue.
     */
    private void changeBootPlay(int onbootplay) {
        int showDevice = Integer.parseInt((String) getInputData());
        int newValue;
        if (onbootplay == 1) {
            newValue = 0;
        } else {
            newValue = 1;
        }
        LogUtils.d(AttributeFragment.class, "query :" +ApiUtils.getSongBoxBootplayApi(showDevice, newValue));
        IHTAPISongBoxValueEditName edit = new IHTAPISongBoxValueEditName(getActivity(), ApiUtils.getSongBoxBootplayApi(showDevice, newValue), null);
        edit.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase searcher) {
                LogUtils.d(AttributeFragment.class, "bean.configs.onbootplay :"+bean.configs.onbootplay);
                if (bean.configs.onbootplay == 1) {
                    bean.configs.onbootplay = 0;
                    tvBootValue.setText(getString(R.string.no));
                } else {
                    bean.configs.onbootplay = 1;
                    tvBootValue.setText(getString(R.string.yes));
                }
            }
        });
        edit.startSearch();
    }

    /**
     * An empty field shows a format error toast and sends nothing. The name is URL-encoded before
     * it goes into the request, so a space, for example, becomes a plus sign.
     */
    private void editName() {
        if (etName.getText() != null && etName.getText().length() > 0) {
            final String name = etName.getText().toString();
            final int showDevice = Integer.parseInt((String) getInputData());
            Log.i("123", "showDevice " + showDevice);
            Log.i("123", "name " + name);
            IHTAPISongBoxValueEditName editName = new IHTAPISongBoxValueEditName(getActivity(), ApiUtils.getSongBoxValueEditNameApi("" + showDevice, URLEncoder.encode(name)), null);
            editName.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase searcher) {
                    // When the request ends, the new name goes to the label, an EventBus string
                    // event, the name field, a fresh device list request and the cached user
                    // device. It also goes to the first live device whose id matches, which is
                    // then told to update.
                    tvName.setText(name);
                    EventBus.getDefault().post("update name" + name);
                    AttributeFragment.this.name = name;

                    List<FplayDevice> mDeviceList = FplayDeviceMng.getInstance().getDevicesList();


                    IHTAPIUserDeviceGet get = new IHTAPIUserDeviceGet(getContext());
                    get.startSearch();

                    MusicUserDevice device = IHTUserMng.getInstance().getUserDeviceById(showDevice);
                    if (device != null) device.dname = name;

                    for (FplayDevice fplayDevice : mDeviceList) {
                        if (showDevice == fplayDevice.getDid()) {
                            fplayDevice.setName(name);
                            fplayDevice.cmdUpdate();
                            break;
                        }
                    }
                }
            });
            editName.startSearch();
        } else {
            ToastSNS.show(getActivity(), R.string.format_error);
        }
    }

    @Override
    public void onLeave() {
        super.onLeave();
    }
}
