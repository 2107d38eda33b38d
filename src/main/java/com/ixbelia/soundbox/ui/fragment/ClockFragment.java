/*
 * Shows the alarm clocks stored on one playback device and lets the user add, edit, switch on or
 * off and delete them. On every onStart, initData rebuilds the list and adapter, finds the device
 * whose id matches the input data, registers for its messages and asks it for its clocks. Action
 * 606 replies are passed through mHandler, which rebuilds the list from the reply. Row actions
 * come back through onClockMotify. Delete asks for confirmation in a dialog, and the other actions
 * send a clock command or open ClockAddFragment. Returning to this fragment re-queries the clocks,
 * and onDestroy unregisters and discards the handler.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.fplay.device.OnFplayDevice;
import com.ixbelia.soundbox.adapter.ClockAdapter;
import com.ixbelia.soundbox.bean.ClockBackBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.DensityUtil;
import com.ixbelia.soundbox.utils.EmptyHandler;
import com.ixbelia.soundbox.utils.SpaceItemDecoration;
import com.ixbelia.soundbox.utils.ToastSNS;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClockFragment extends BaseFragment implements OnFplayDevice, View.OnClickListener, ClockAdapter.onClockMotifyListener {

    private RecyclerView mRecyclerView;
    private PtrClassicFrameLayout frameLayout;
    private ClockAdapter adapter;
    private FplayDevice device;
    private static final String TAG = "ClockFragment";
    /**
     * Shared with ClockAdapter; every change here must be followed by notifyDataSetChanged so the
     * rows match.
     */
    private List<ClockBackBean.Clock> clocks;
    /**
     * Index in clocks of the row last acted on; set in onClockMotify before the delete dialog
     * opens, and read when the deletion is confirmed.
     */
    private int mCurEdit;

    //the view in Dialog
    private Dialog mDialog;
    private Button btnYes;
    private ImageView btnNO;
    private static final int MESSAGE_DELET_CLOCK = 1;
    private TextView tvDelete;
    private CheckBox cb;

    /**
     * Runs on the Looper of the thread that created the fragment, so device replies reach the list
     * and adapter only through this handler.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The whole list is replaced with the clocks parsed from the 606 reply, tagged
                    // with this device's id, rather than merged with the old entries.
                    ClockBackBean bean = new ClockBackBean((JSONObject) msg.obj,device.getDid());
                    clocks.clear();
                    clocks.addAll(bean.clocks);
                    adapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clock, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(view, MODE_TEXT, R.string.song_box_main_clock);
        setMusicMenu(view);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycle);
        frameLayout = (PtrClassicFrameLayout) view.findViewById(R.id.rotate_header_list_view_frame);
        // The same EmptyHandler object serves as the pull-to-refresh header view and as its pull
        // handler.
        EmptyHandler ptrHandler = new EmptyHandler(getContext(), frameLayout);
        frameLayout.setHeaderView(ptrHandler);
        frameLayout.setPtrHandler(ptrHandler);

        ImageView ivAdd = (ImageView) view.findViewById(R.id.iv_setting);
        ivAdd.setImageResource(R.drawable.icon_set_clock);
        ivAdd.setVisibility(View.VISIBLE);
        ivAdd.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because this runs on every start, the list and adapter are rebuilt and the clocks are
        // re-queried each time the fragment becomes visible.
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (device != null) {
            device.removeMsgListener(this);
        }

        if (mHandler != null) {
            // Once mHandler is null, onFplayDeviceMsg drops any late 606 reply instead of posting
            // it.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    private void initData() {
        clocks = new ArrayList<>();
        adapter = new ClockAdapter(getActivity(), this, clocks);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil.dip2px(getContext(), 1)));
        mRecyclerView.setAdapter(adapter);

        // Input data must be a String holding the decimal device id, the same value forwarded to
        // ClockAddFragment.
        int showDevice = Integer.parseInt((String) getInputData());
        List<FplayDevice> mDeviceList = FplayDeviceMng.getInstance().getDevicesList();
        // The first device with a matching id is used; with no match, device stays null, only a
        // log line is written and no clocks are requested.
        for (FplayDevice fplayDevice : mDeviceList) {
            if (fplayDevice.getDid() == showDevice) {
                device = fplayDevice;
                break;
            }
        }
        if (device != null) {
            device.registerMsgListener(this);
            device.cmdShowClock();
        } else {
            Log.d(TAG, "can not find device did is " + showDevice);
        }
    }

    @Override
    public void onFplayDeviceMsg(String msg, long fromdid) {
        try {
            JSONObject json = new JSONObject(msg);
            int action = json.optInt("action");
            Log.d(TAG, "action is " + action);
            switch (action) {
                // A 606 reply carries the clock list; it is posted as message 0 instead of being
                // applied here, so the list is updated on the handler's thread.
                case 606:
                    Log.d(TAG, "msg get " + msg);
                    if (mHandler != null) {
                        Message message = new Message();
                        message.what = 0;
                        message.obj = json;
                        mHandler.sendMessage(message);
                    }
                    break;
            }
        } catch (JSONException e) {
            Log.d(TAG, "e--->" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_setting:
                getContext().pushFragmentToBackStack(ClockAddFragment.class, getInputData());
                break;
            // After sending the deletion, control falls through to the close case so the confirm
            // button also dismisses the dialog.
            case R.id.btn_confirm:
                delete(mCurEdit);
            case R.id.iv_close:
                mDialog.dismiss();
                break;
        }
    }

    /**
     * The clock is removed locally right after the command is sent, without waiting for a reply;
     * position must be a valid index into clocks.
     */
    private void delete(int position) {
        int[] indexs = {position};
        device.cmdRemoveClock(indexs);
        clocks.remove(position);
        adapter.notifyDataSetChanged();
    }

    private void delete() {
        if (device != null) {
            List<Integer> list = new ArrayList();
            for (Map.Entry<Integer, Boolean> e : adapter.map.entrySet()) {
                if (e.getValue()) {
                    list.add(e.getKey());
                }
            }
            if (list.size() > 0) {
                int[] indexs = new int[list.size()];
                for (int idx = 0; idx < indexs.length; idx++) {
                    indexs[idx] = list.get(idx);
                }
                for (int idx = indexs.length - 1; idx >= 0; idx--) {
                    clocks.remove(indexs[idx]);
                }
                device.cmdRemoveClock(indexs);
                adapter.map.clear();
                adapter.notifyDataSetChanged();
            } else {
                ToastSNS.show(getContext(), R.string.play_select);
            }
        }
    }


    private void select() {
        Log.i("123", "select " + clocks.size());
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
     * Re-queries the clocks when navigation returns here, so a clock added or edited in
     * ClockAddFragment shows up.
     */
    @Override
    public void onBack() {
        super.onBack();
        if (device != null) {
            device.cmdShowClock();
        }
    }

    /**
     * The dialog is built once and reused; its buttons report back to onClick with the btn_confirm
     * and iv_close ids.
     */
    private void showDialog() {
        if (mDialog == null) {
            mDialog = new Dialog(getContext(), R.style.draw_dialog);
            mDialog.setContentView(View.inflate(getActivity(), R.layout.dialog_delete_clock, null));
            btnYes = (Button) mDialog.findViewById(R.id.btn_confirm);
            btnNO = (ImageView) mDialog.findViewById(R.id.iv_close);
            btnYes.setOnClickListener(this);
            btnNO.setOnClickListener(this);
        }

        mDialog.show();
    }

    /**
     * mCurEdit equals position here, since onClockMotify sets it just before calling. ON and OFF
     * resend every field of the stored clock with only the enabled flag changed, addressed by
     * position, while CONTENT opens the editor with that clock.
     */
    private void motifyClockState(ClockAdapter.CLOCK_MOTIFY motify, int position) {
        ClockBackBean.Clock clock = clocks.get(mCurEdit);
        if (motify == ClockAdapter.CLOCK_MOTIFY.ON) {
            device.cmdStartClock(clock.time, clock.url, clock.songName, clock.repeat, clock.start, clock.end, true, position);
        } else if (motify == ClockAdapter.CLOCK_MOTIFY.OFF) {
            device.cmdStartClock(clock.time, clock.url, clock.songName, clock.repeat, clock.start, clock.end, false, position);
        } else if (motify == ClockAdapter.CLOCK_MOTIFY.CONTENT) {
            getContext().pushFragmentToBackStack(ClockAddFragment.class, clocks.get(position));
        }
    }

    @Override
    public void onLeave() {
        super.onLeave();
    }

    /**
     * DELETE only opens the confirmation dialog; the deletion itself happens in onClick once
     * btn_confirm is pressed.
     */
    @Override
    public void onClockMotify(int position, ClockAdapter.CLOCK_MOTIFY motify) {
        mCurEdit = position;
        if (motify == ClockAdapter.CLOCK_MOTIFY.DELETE) {
            showDialog();
        } else {
            motifyClockState(motify, position);
        }
    }
}
