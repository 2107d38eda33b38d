/*
 * Lists nearby speakers that are not yet on the signed-in user's account and lets the user bind
 * one. refresh() rebuilds the list from FplayDeviceMng, drops devices owned by the current user or
 * already in the user's device list, and subscribes this fragment to each remaining device's
 * messages. Those messages arrive in onFplayDeviceMsg, which finds the sender's row and posts the
 * message to mHandler. The handler then updates wifi and battery readings or, after a bind
 * confirmed in the dialog, sends the returned token to the server. A delayed timeout message stops
 * the swipe-refresh spinner, and setMainFrame must be called before the view is created.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.fplay.device.OnFplayDevice;
import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserDeviceAdd;
import com.ixbelia.headend.api.IHTAPIUserDeviceGet;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.adapter.OtherSpeakerAdapter;
import com.ixbelia.soundbox.bean.OtherSpeakerBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the device message listener, the adapter row click listener and the dialog button
 * listener at once.
 */
public class OtherSpeakerFragment extends Fragment implements OnFplayDevice, OtherSpeakerAdapter.OnOtherSpeakerItemClick, View.OnClickListener {
    private Handler mHandler;
    private List<OtherSpeakerBean> list;
    private FplayDevice device;
    private LinearLayoutManager linearMannager;
    private OtherSpeakerAdapter adapter;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout srl;
    /**
     * Message code that ends the refresh spinner. refresh() posts it after 2000 ms, and
     * onViewCreated and the back callback post another after 3000 ms, so the spinner stops on a
     * timer rather than when replies arrive.
     */
    private static final int MESSAGE_TIME_OUT = 291;
    private Dialog mDialog;
    private Button btnYes;
    private Button btnNO;
    /**
     * Row index of the last clicked item, read later by onClick when the confirm button is
     * pressed.
     */
    private int position;
    /**
     * Parent fragment, set through setMainFrame; onViewCreated registers a back callback on it.
     */
    SpeakerFragment mFragment;

    public OtherSpeakerFragment() {
        // A Handler built without a looper uses the looper of the constructing thread, so the
        // wifi, battery and bind steps run there rather than on the thread that calls
        // onFplayDeviceMsg.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // msg.arg1 carries the row index found by onFplayDeviceMsg, or -1 when the sending
                // device is not in the list.
                switch (msg.what) {
                    case 104:
                        updateWifi((String) msg.obj, msg.arg1);
                        break;
                    case 804:
                        startBind((String) msg.obj, msg.arg1);
                        break;
                    case MESSAGE_TIME_OUT:
                        srl.setRefreshing(false);
                        break;
                }
                // Returning false lets the Handler also run its own handleMessage, which does
                // nothing for a plain Handler.
                return false;
            }
        });
    }

    /**
     * Parses the device's reply and passes its token to BindSendServer; position is -1 when the
     * sender was not found in the list.
     */
    private void startBind(String msg, int position) {
        JSONObject jobj = null;
        try {
            jobj = new JSONObject(msg);

            try {
                // optInt yields 0 when the field is missing or not numeric, and that value is
                // widened to long.
                long token = jobj.optInt("token");
                BindSendServer(token, position);
            } catch (NumberFormatException e) {

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the device to the user's account using the token. On success the user's device list is
     * fetched again, then the row of the device at position is removed, because refresh() hides
     * devices the user already has.
     */
    private void BindSendServer(long token, int position) {
        // The device object is captured now and matched by identity later, because a refresh can
        // rebuild the list before both server calls return. An out-of-range index such as -1
        // leaves bound null.
        final FplayDevice bound = position >= 0 && position < list.size() ? list.get(position).device : null;
        IHTAPIUserDeviceAdd addAPI = new IHTAPIUserDeviceAdd(getActivity(),
                token + "");
        addAPI.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase ihtapiBase) {
                if (ihtapiBase.isSuccess()) {
                    ToastSNS.show(getActivity(), R.string.bind_success);
                    IHTAPIUserDeviceGet getAPI = new IHTAPIUserDeviceGet(
                            getActivity());
                    getAPI.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                        @Override
                        public void onIHTCallEndInMain(IHTAPIBase ihtapiBase) {
                            if (ihtapiBase.isSuccess()) {// 更新数据
                                // Removes the first row whose device is the captured object. If
                                // the list was rebuilt, that object may sit at another index; if
                                // nothing matches, no row is removed.
                                for (int i = 0; i < list.size(); i++) {
                                    if (list.get(i).device == bound) {
                                        list.remove(i);
                                        break;
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    getAPI.startSearch();
                } else {
                    ToastSNS.show(getActivity(), R.string.bind_fail);
                }
            }
        });
        addAPI.startSearch();
    }

    /**
     * Writes the wifi and battery values from an action-104 message into the row at pos, with
     * missing fields read as 0. A pos of -1 means the sender is not listed, and the message is
     * dropped.
     */
    private void updateWifi(String body, int pos) {
        if (pos != -1) {
            JSONObject jobj = null;
            try {
                jobj = new JSONObject(body);
                int wifi = jobj.optInt("wifi");
                int battery = jobj.optInt("battery");
                list.get(pos).wifi = wifi;
                list.get(pos).battery = battery;
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_other_speaker, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycle);
        srl = (SwipeRefreshLayout) view.findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.myred);
        // The adapter is given this list instance; refresh() only clears and refills it and never
        // replaces it.
        list = new ArrayList<>();
        adapter = new OtherSpeakerAdapter(getActivity(), list);
        linearMannager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearMannager);
        mRecyclerView.setAdapter(adapter);
        adapter.setOnOtherSpeakerItemClick(this);
        // First load. The 3000 ms timeout below is posted in addition to the 2000 ms one that
        // refresh() posts itself.
        refresh();
        adapter.notifyDataSetChanged();
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_TIME_OUT, 3000);
        }
        // mFragment must already be set through setMainFrame here. The callback reloads only when
        // the fragment passed back is this one.
        mFragment.setOnBack(new SpeakerFragment.CallBack() {
            @Override
            public void back(Fragment f) {
                if (f == OtherSpeakerFragment.this) {
                    refresh();
                    adapter.notifyDataSetChanged();
                    if (mHandler != null) {
                        mHandler.sendEmptyMessageDelayed(MESSAGE_TIME_OUT, 3000);
                    }
                }
            }
        });
        // A swipe only calls refresh(); the spinner is cleared by the timeout message that
        // refresh() posts.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    public void setMainFrame(SpeakerFragment mainFrame) {
        this.mFragment = mainFrame;
    }

    /**
     * Rebuilds the list in three passes. It first unsubscribes and clears the old rows, then adds
     * each managed device not owned by the current user, then drops those found in the user's
     * device list and subscribes to the rest. Example: A has a uid equal to the user id, B has uid
     * 0, and C has another uid but a did in the user's list; only B is kept.
     */
    private void refresh() {
        mHandler.sendEmptyMessageDelayed(MESSAGE_TIME_OUT, 2000);
        LogUtils.d(OtherSpeakerFragment.class, "start referesh device list");
        // Old rows are unsubscribed first, so a device that drops out stops delivering messages
        // here.
        for (int i = 0; i < list.size(); i++) {
            FplayDevice device = list.get(i).device;
            device.removeMsgListener(this);
        }
        list.clear();

        List<FplayDevice> devices = FplayDeviceMng.getInstance()
                .getDevicesList();
        for (int i = 0; i < devices.size(); i++) {
            FplayDevice device = devices.get(i);
            // A uid of 0 or less counts as unowned, and that device is kept at this step.
            if (device.getUid() > 0) {
                if (device.getUid() == IHTUserMng.getInstance().getUserId()) {
                    continue;
                }
            }
            // Position is requested from each device kept here, including devices the next pass
            // removes.
            device.cmdRequestPosition();
            list.add(new OtherSpeakerBean(devices.get(i)));
        }
        Iterator<OtherSpeakerBean> iterator = list.iterator();
        while (iterator.hasNext()) {
            OtherSpeakerBean speaker = iterator.next();
            if (IHTUserMng.getInstance()
                    .getUserDeviceById(speaker.device.getDid()) != null) {
                iterator.remove();
            }
        }
        for (int i = 0; i < list.size(); i++) {
            FplayDevice device = list.get(i).device;
            // Only the final rows are subscribed and asked for status; their replies come back
            // through onFplayDeviceMsg.
            device.registerMsgListener(this);
            device.cmdRequestStatus();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Parses only the action and finds the sender's row, leaving list edits to the handler.
     * Example: action 104 from the device at row 3 is posted as what 104 with arg1 3. An unknown
     * sender gives arg1 -1, and actions other than 104 and 804 are ignored.
     */
    @Override
    public void onFplayDeviceMsg(String json, long fromDid) {
        Log.i("123", json);
        // mHandler is read once into a local because onDestroy sets it to null; after that point,
        // messages are dropped.
        final Handler handler = mHandler;
        if (handler == null) {
            return;
        }
        JSONObject jobj = null;
        try {
            jobj = new JSONObject(json);

            int action;
            action = jobj.optInt("action");
            if (action == 104) {
                Message msg = handler.obtainMessage();
                msg.what = 104;
                msg.obj = json;
                msg.arg1 = -1;
                for (int i = 0; i < list.size(); i++) {
                    FplayDevice mydev = list.get(i).device;
                    if (mydev.getDid() == fromDid) {
                        msg.arg1 = i;
                        break;
                    }
                }
                handler.sendMessage(msg);
            } else if (action == 804) {
                Message msg = handler.obtainMessage();
                msg.what = 804;
                msg.obj = json;
                msg.arg1 = -1;
                for (int i = 0; i < list.size(); i++) {
                    FplayDevice mydev = list.get(i).device;
                    if (mydev.getDid() == fromDid) {
                        msg.arg1 = i;
                        break;
                    }
                }
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(int position) {
        this.position = position;
        showBindDialog();

    }

    /**
     * The dialog and its buttons are built once and reused, and both buttons route to onClick.
     */
    private void showBindDialog() {
        if (mDialog == null) {
            mDialog = new Dialog(getActivity(), R.style.draw_dialog);
            mDialog.setContentView(R.layout.dialog_bind);
            btnYes = (Button) mDialog.findViewById(R.id.btn_yes);
            btnNO = (Button) mDialog.findViewById(R.id.btn_no);
            btnYes.setOnClickListener(this);
            btnNO.setOnClickListener(this);
        }
        mDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_yes:
                // The chosen device is kept in a field so that onDestroy can unsubscribe it even
                // if a later refresh drops its row.
                device = list.get(position).device;
                device.registerMsgListener(this);
                device.cmdRequestBind();
                break;
            case R.id.btn_no:
                break;
        }
        // Both buttons close the dialog.
        mDialog.dismiss();
    }

    /**
     * Unsubscribes every listed device and the bound one. It then clears pending messages and
     * nulls mHandler, so late device messages return early in onFplayDeviceMsg.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).device.removeMsgListener(this);
            }
        }
        if (device != null) {
            device.removeMsgListener(this);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }
}
