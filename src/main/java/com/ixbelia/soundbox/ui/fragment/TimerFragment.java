/*
 * Shows every timer on one device and lets the user add or delete timers. initData finds the
 * device from the input ID, registers for its messages and asks for the timer list. Each action
 * 614 reply rebuilds clocks, and a non-empty reply schedules a new query one second later, so the
 * list keeps polling for as long as timers exist. Manage mode shows checkboxes kept in the
 * adapter's map, and the confirmation dialog's yes button removes the checked timers both locally
 * and on the device. The add button opens TimerAddFragment for the same device.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.fplay.device.OnFplayDevice;
import com.ixbelia.soundbox.adapter.TimerAdapter;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.DensityUtil;
import com.ixbelia.soundbox.utils.EmptyHandler;
import com.ixbelia.soundbox.utils.SpaceItemDecoration;
import com.ixbelia.soundbox.utils.ToastSNS;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimerFragment extends BaseFragment implements View.OnClickListener, OnFplayDevice {
    private static final String TAG = "TimerFragment";
    private TextView tvAdd, tvMannager, tvDelete;
    private CheckBox cb;
    private RecyclerView mRecyclerView;
    private TimerAdapter adapter;
    private FplayDevice device;
    private PtrClassicFrameLayout frameLayout;
    private List<TimerBean> clocks;
    private Button btnYes, btnNO;
    private Dialog mDialog;

    private static final int MESSAGE_DELET_CLOCK = 1;
    private static final int MESSAGE_UPDATE_TIMER = 2;
    /**
     * Message 0 is the parsed reply from onFplayDeviceMsg. Message 1 deletes the checked timers.
     * Message 2 sends the delayed query that keeps the polling going.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    JSONObject json = (JSONObject) msg.obj;
                    try {
                        JSONArray array = json.getJSONArray("times");
                        // The list is cleared and rebuilt from each reply, so an entry that fails
                        // to parse is only skipped and the others still show.
                        clocks.clear();
                        for (int i = 0; i < array.length(); i++) {
                            TimerBean bean = new TimerBean();
                            try {
                                JSONObject obj = array.getJSONObject(i);
                                bean.total = obj.getInt("alltime");
                                bean.remains = obj.getInt("lefttime");
                                bean.isOn = (obj.getInt("On") == 1);
                                Log.d(TAG, "get Timer");
                                clocks.add(bean);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        adapter.updateTimer(clocks);
                        // Polling continues only while the device reports timers; an empty reply
                        // or a nulled handler in onDestroy ends the loop.
                        if(clocks.size() > 0)
                            mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_TIMER, 1000);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case MESSAGE_DELET_CLOCK:
                    detele();
                    break;
                case MESSAGE_UPDATE_TIMER:
                    if(device != null)
                        device.cmdQueryTimer();
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // here.
            return false;
        }
    });

    /**
     * Seconds in total and seconds left for one timer, plus its on flag.
     */
    public class TimerBean {
        public int total, remains;
        public boolean isOn;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        setTitle(view, 2, R.string.timer);
        setMusicMenu(view);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycle);
        tvAdd = (TextView) view.findViewById(R.id.tv_add);
        tvMannager = (TextView) view.findViewById(R.id.tv_manage);
        frameLayout = (PtrClassicFrameLayout) view.findViewById(R.id.rotate_header_list_view_frame);
        EmptyHandler ptrHandler = new EmptyHandler(getContext(), frameLayout);
        frameLayout.setHeaderView(ptrHandler);
        frameLayout.setPtrHandler(ptrHandler);
        cb = (CheckBox) view.findViewById(R.id.cb);
        tvDelete = (TextView) view.findViewById(R.id.tv_sure);
        tvDelete.setText(R.string.delete);
        tvDelete.setVisibility(View.GONE);

        tvAdd.setOnClickListener(this);
        tvMannager.setOnClickListener(this);
        cb.setOnClickListener(this);
        tvDelete.setOnClickListener(this);

        clocks = new ArrayList<>();
        adapter = new TimerAdapter(getActivity(), clocks);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil.dip2px(getContext(), 1.0F)));
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add:
                // The same input data, the device ID string, is passed on so the add screen
                // targets this device.
                getContext().pushFragmentToBackStack(TimerAddFragment.class, getInputData());
                break;
            case R.id.tv_manage:
                manager();
                break;
            case R.id.cb:
                select();
                break;
            case R.id.tv_sure:
                showDialog();
                break;
            case R.id.btn_yes:
                // There is no break, so after deleting, control falls through to dismiss the
                // dialog.
                detele();
            case R.id.btn_no:
                mDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Check-all marks rows 0 to size-1 in the adapter's map, and unchecking clears the map, so the
     * adapter reads a missing key as not selected.
     */
    private void select() {
        if (cb.isChecked()) {
            for (int i = 0; i < clocks.size(); i++) {
                adapter.map.put(i, true);
            }
        } else {
            adapter.map.clear();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 管理
     */
    private void manager() {
        // Toggles manage mode: add is swapped for the check-all box and the delete button, and the
        // manage label changes to cancel and back.
        if (!adapter.isManager) {
            adapter.isManager = true;
            tvAdd.setVisibility(View.GONE);
            cb.setVisibility(View.VISIBLE);
            tvDelete.setVisibility(View.VISIBLE);
            tvMannager.setText(getResources().getString(R.string.cancel));
        } else {
            adapter.isManager = false;
            tvAdd.setVisibility(View.VISIBLE);
            cb.setVisibility(View.GONE);
            tvDelete.setVisibility(View.GONE);
            tvMannager.setText(getResources().getString(R.string.Management));
        }
        adapter.notifyDataSetChanged();
    }

    public void initData() {
        // The input data must be a numeric string holding the device ID, or parseInt throws.
        int did = Integer.parseInt((String) getInputData());
        List<FplayDevice> mDeviceList = FplayDeviceMng.getInstance().getDevicesList();
        for (FplayDevice mDevice : mDeviceList) {
            if (mDevice.getDid() == did) {
                this.device = mDevice;
                break;
            }
        }
        if (device != null) {
            device.registerMsgListener(this);
            device.cmdQueryTimer();
        } else {
            Log.d(TAG, "can not find device did is " + did);
        }
    }

    /**
     * 删除
     */
    private void detele() {
        List<Integer> list = new ArrayList<Integer>();
        // Collects the indices of rows whose checkbox is on.
        for (Map.Entry<Integer, Boolean> e : adapter.map.entrySet()) {
            if (e.getValue()) {
                list.add(e.getKey());
            }
        }
        // With nothing checked the user is told to select first. With no device nothing happens,
        // and the selection stays.
        if (list.size() > 0){
            if (device != null) {
                int[] indexs = new int[list.size()];
                for (int i = 0; i < indexs.length; i++) {
                    indexs[i] = list.get(i);
                }
                // Indices are removed from the end of the collected array backwards. For ascending
                // picks such as {1, 3} out of 5, removing 3 before 1 keeps index 1 pointing at the
                // same timer.
                for (int i = indexs.length - 1; i >= 0; i--) {
                    clocks.remove(indexs[i]);
                }
                // The device receives the same indices, so they must still refer to its own timer
                // order.
                device.cmdRemoveTimer(indexs);

                adapter.map.clear();
                adapter.notifyDataSetChanged();
            }
        } else {
            ToastSNS.show(getContext(), R.string.play_select);
        }
    }

    @Override
    public void onFplayDeviceMsg(String msg, long fromdid) {
        try {
            JSONObject json = new JSONObject(msg);
            int action = json.optInt("action");
            Log.d(TAG, "action is " + action);
            // Only action 614 replies are handled; a null handler means the fragment has been
            // destroyed.
            if (action == 614) {
                if (mHandler != null) {
                    Message message = new Message();
                    message.what = 0;
                    message.obj = json;
                    mHandler.sendMessage(message);
                } else
                    Log.d(TAG, "HANDLER IS NULL");
            }

        } catch (JSONException e) {
            Log.d(TAG, "e--->" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler is nulled after its pending messages are removed, so late device messages
        // and dialog clicks see null and are dropped.
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (device != null) {
            device.removeMsgListener(this);
        }
    }

    private void showDialog() {
        // The dialog is built once and reused; both of its buttons go to this fragment's onClick.
        if (mDialog == null) {
            mDialog = new Dialog(getContext(), R.style.draw_dialog);
            mDialog.setContentView(R.layout.dialog_delete_local_music);
            TextView tvTitle = (TextView) mDialog.findViewById(R.id.tv_title);
            TextView tvInfo = (TextView) mDialog.findViewById(R.id.tv_info);
            tvTitle.setText(R.string.delete);
            tvInfo.setText(R.string.Sureyouwanttodelete);
            btnYes = (Button) mDialog.findViewById(R.id.btn_yes);
            btnNO = (Button) mDialog.findViewById(R.id.btn_no);
            btnYes.setOnClickListener(this);
            btnNO.setOnClickListener(this);
        }
        mDialog.show();
    }

    @Override
    public void onBack() {
        super.onBack();
        // Asks for the timer list again, so changes made on the add screen appear from the
        // device's next reply.
        if(device != null)
            device.cmdQueryTimer();
    }

    @Override
    public void onLeave() {
        super.onLeave();
    }
}
