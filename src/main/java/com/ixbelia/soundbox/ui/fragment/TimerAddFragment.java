/*
 * Lets the user pick a sleep-timer length for one device and shows the time left on the timer that
 * is running now. onStart finds the device, registers for its messages and starts a loop that
 * sends a timer query every second. Action 614 replies reach mHandler, which reads the first timer
 * entry, matches its length to a row and redraws the list. The confirm button sends the chosen
 * length to the device, asks SongBoxMainFragment to refresh its sleep state, then navigates back.
 * onStop and onDestroy end the loop and remove the listener.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Dialog;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.fplay.device.OnFplayDevice;
import com.ixbelia.soundbox.bean.TimerBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.TimingDialog;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimerAddFragment extends BaseFragment implements View.OnClickListener, OnFplayDevice {

    private static final String TAG = "TimerAddFragment";
    protected static final int MESSAGE_SET_TIMER = 0;
    private static final int MESSAGE_SHOW_DIALOG = 1;
    private static final int MESSAGE_HANDLER = 3;
    private static final int MESSAGE_UPDATE_TIMER = 4;

    private FplayDevice device;
    /**
     * Timer lengths in minutes, one per list row; row 0 holds -1 and is the cancel or no-sleep
     * row, so it never becomes a timer length.
     */
    private int[] timerList;
    /**
     * Row the user has chosen, -1 until either the user taps a row or the first device reply fills
     * it in.
     */
    private int mCurSelected;
    /**
     * Row whose length matches the timer now running on the device.
     */
    private int mCurClock;
    /**
     * Timer length in seconds, overwritten in setTimer from mCurSelected before it is sent.
     */
    private int mTimerSet;
    private List<String> list;
    private TimerAdapter adapter;
    private RecyclerView lvTimer;
    private TimingDialog timingDialog;
    private TimerBean bean;
    private int currentSellect;
    private boolean isSleepOn;

    /**
     * Set when the user picks a row other than the running timer, so later polling replies stop
     * replacing bean and the countdown no longer tracks that row.
     */
    private boolean stopViewRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timer_add, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(view, 0, getString(R.string.timer_sleep));
        TextView tvConfirm = (TextView) view.findViewById(R.id.tv_sure);
        lvTimer = (RecyclerView) view.findViewById(R.id.rv_timer);
        TextView tvPersonal = (TextView) view.findViewById(R.id.tv_personal);

        timerList = new int[]{-1, 5, 10, 15, 20, 25, 30};

        lvTimer.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new TimerAdapter();
        // Tapping a different row clears bean.remains to -1, which stops onBindViewHolder from
        // writing a countdown; tapping the running timer's row turns live refresh back on.
        adapter.setOnBack(new Onback() {
            @Override
            public void onItemClick(int position, Object data) {
                if(mCurClock != position) {
                    stopViewRefresh = true;
                    bean.remains = -1;

                } else {
                    stopViewRefresh = false;
                }
                mCurSelected = position;
                LogUtils.d(TimerAddFragment.class, "notify list view :" + mCurSelected);
                adapter.notifyDataSetChanged();
            }
        });
        lvTimer.setAdapter(adapter);

        tvConfirm.setVisibility(View.VISIBLE);
        tvConfirm.setText(getString(R.string.confirm));
        tvConfirm.setOnClickListener(this);
        tvPersonal.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // initData must run before the first poll so that device is resolved and mCurSelected is
        // reset to -1.
        initData();
        mHandler.sendEmptyMessage(MESSAGE_UPDATE_TIMER);
    }

    @Override
    public void onStop() {
        super.onStop();
        mHandler.removeMessages(MESSAGE_UPDATE_TIMER);
        if(device != null) {
            device.removeMsgListener(this);
        }
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SET_TIMER:
                    setTimer(msg.arg1);
                    break;
                case MESSAGE_SHOW_DIALOG:
                    mTimerSet = timerList[msg.arg1] * 60;
                    showSwitchDialog();
                    break;
                case MESSAGE_HANDLER:
                    JSONObject json = (JSONObject) msg.obj;
                    try {
                        TimerBean tmpBean = new TimerBean();
                        LogUtils.d(TimerAddFragment.class, "timer is :" + json.toString());
                        // A JSONException, such as a missing "times" key or field, is caught
                        // below, so nothing in that reply is applied.
                        JSONArray array = json.getJSONArray("times");
                        // only the first timer entry is read
                        if (array.length() > 0) {
                            JSONObject obj = array.getJSONObject(0);
                            tmpBean.total = obj.getInt("alltime");
                            tmpBean.remains = obj.getInt("lefttime");
                            tmpBean.isOn = (obj.getInt("on") == 1);
                            Log.d(TAG, "get Timer");
                            // The device reports seconds and the rows hold minutes, so for example
                            // alltime 1200 gives 20 minutes and matches row 4. A length that no
                            // row holds leaves mCurClock unchanged.
                            int totalMinute = tmpBean.total / 60;
                            for (int j = 0; j < timerList.length; j++) {
                                if(timerList[j] == totalMinute) {
                                    mCurClock = j;
                                    // Only the first reply after initData picks the selected row,
                                    // so a row the user has already tapped is not replaced.
                                    if(mCurSelected == -1)
                                        mCurSelected = mCurClock;
                                    break;
                                }
                            }
                            isSleepOn = true;
                        }
                        // An empty list means no timer is running, so polling stops; a non-empty
                        // list replaces bean only while the user has not moved away from the
                        // running row.
                        if (array.length() == 0) {
                            mHandler.removeMessages(MESSAGE_UPDATE_TIMER);
                        } else if(!stopViewRefresh) {
                            bean = tmpBean;
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case MESSAGE_UPDATE_TIMER:
                    if(device != null)
                        device.cmdQueryTimer();
                    // Re-posts itself every 1000 ms even when no device was found. The loop ends
                    // only on an empty timer list or when onStop or onDestroy removes pending messages.
                    mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_TIMER, 1000);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * arg goes to cmdTiming as its second argument: the dialog's on button passes 1 and its off
     * button and the confirm button pass 0. Any other value sends no new timer.
     */
    private void setTimer(int arg) {
        // The device ID is passed to this fragment as its input data, as a string.
        long did = Long.valueOf((String) getInputData());
        FplayDevice device = FplayDeviceMng.getInstance().GetDeviceByID(did);
        if (device != null && mCurSelected >= 0) {
            // A running timer is cancelled first, so choosing row 0 only cancels, and any other
            // row replaces the running timer.
            if (isSleepOn)
                device.cmdCancleTimer();
            if (mCurSelected != 0) {
                // For example, row 3 is 15 minutes, which is sent as 900 seconds.
                mTimerSet = timerList[mCurSelected] * 60;
                Log.d(TAG, "device is " + device.getName() + " timer set is: " + mTimerSet);
                switch (arg) {
                    case 0:
                        device.cmdTiming(mTimerSet, 0);
                        break;
                    case 1:
                        device.cmdTiming(mTimerSet, 1);
                        break;
                }
            }
        } else {
            ToastSNS.show(getActivity(), getResources().getString(R.string.device_offline));
        }
    }

    private void initData() {
        // bean starts empty on each start until the first reply arrives.
        bean = new TimerBean();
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
        mCurSelected = -1;
    }

    private void showSwitchDialog() {
        final Dialog mDialog = new Dialog(getActivity(), R.style.draw_dialog);
        mDialog.setContentView(R.layout.timing_dialog);
        TimePicker tp = (TimePicker) mDialog.findViewById(R.id.tp);
        // The time picker is hidden, so the dialog only chooses between the on and off variants of
        // the length set when MESSAGE_SHOW_DIALOG was handled.
        tp.setVisibility(View.GONE);
        Button btnTimingOn = (Button) mDialog.findViewById(R.id.btn_timing_on);
        Button btnTimingOff = (Button) mDialog.findViewById(R.id.btn_timing_off);
        btnTimingOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHandler != null) {
                    Message msg = new Message();
                    msg.what = MESSAGE_SET_TIMER;
                    msg.arg1 = 1;
                    mHandler.sendMessage(msg);
                }
                mDialog.dismiss();
            }
        });
        btnTimingOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHandler != null) {
                    Message msg = new Message();
                    msg.what = MESSAGE_SET_TIMER;
                    msg.arg1 = 0;
                    mHandler.sendMessage(msg);
                }
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    @Override
    public void onFplayDeviceMsg(String msg, long fromdid) {
        try {
            JSONObject json = new JSONObject(msg);
            int action = json.optInt("action");
            if (action == 614) {
                if (mHandler != null) {
                    Message message = new Message();
                    message.what = MESSAGE_HANDLER;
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
    public void onClick(View v) {
        int did = Integer.parseInt((String) getInputData());
        List<FplayDevice> mDevice = FplayDeviceMng.getInstance().getDevicesList();
        Log.i("TimerAddFragment", "mDevice-->" + mDevice);
        // Sends the selected length with 0 as the mode, refreshes the main fragment's sleep state
        // and leaves the screen, all in one tap.
        setTimer(0);
        BaseFragment fragment = getContext().getFragment(SongBoxMainFragment.class);
        if(fragment != null && fragment instanceof SongBoxMainFragment) {
            ((SongBoxMainFragment) fragment).querySleepState();
        }
        getContext().onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d(TimerAddFragment.class, "destory");
        // Passing null removes every pending message, including the one-second poll.
        mHandler.removeCallbacksAndMessages(null);
        if(device != null) {
            device.removeMsgListener(this);
        }
    }

    /**
     * Row-click callback; the adapter passes the row position and always null as data.
     */
    public interface Onback {
        void onItemClick(int position, Object data);
    }

    /**
     * Draws one row per entry in timerList. The row at mCurSelected is shown in red, with its
     * marker and its time left.
     */
    class TimerAdapter extends RecyclerView.Adapter<TimerAdapter.TimerHolder> implements View.OnClickListener {

        /**
         * Built when the adapter is created in onViewCreated, so the fragment must already be
         * attached to an activity.
         */
        private String minutes = " " + getActivity().getString(R.string.minutes);
        Onback mBack;

        @Override
        public TimerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TimerHolder(View.inflate(getActivity(), R.layout.timer_list_item, null));
        }

        @Override
        public void onBindViewHolder(TimerHolder holder, int position) {
            // The position is stored as the view's tag so the single shared onClick can read back
            // which row was tapped.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(this);
            if (position == 0) {
                if (isSleepOn)
                    holder.tvTime.setText(R.string.cancle_sleep);
                else
                    holder.tvTime.setText(R.string.no_sleep_schedule);
            } else {
                holder.tvTime.setText(timerList[position] + minutes);
            }
            if (mCurSelected == position) {
                holder.tvTime.setTextColor(Color.rgb(245, 51, 55));
                holder.tvLeft.setVisibility(View.VISIBLE);
                if (bean != null && bean.remains >= 0) {
                    // The time left is formatted in UTC so that no zone offset is added. For
                    // example, 125 seconds becomes 125000 ms and prints as "02:05".
                    SimpleDateFormat format = new SimpleDateFormat("mm:ss");
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String remain = format.format(bean.remains * 1000);
                    holder.tvLeft.setText(remain);
                }
                holder.ivSelector.setVisibility(View.VISIBLE);
            } else {
                holder.tvTime.setTextColor(Color.rgb(0, 0, 0));
                holder.tvLeft.setVisibility(View.GONE);
                holder.ivSelector.setVisibility(View.GONE);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return timerList.length;
        }

        public void setOnBack(Onback back) {
            mBack = back;
        }

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            mBack.onItemClick(position, null);
        }

        public class TimerHolder extends RecyclerView.ViewHolder {

            TextView tvTime;
            ImageView ivSelector;
            TextView tvLeft;

            public TimerHolder(View itemView) {
                super(itemView);
                tvTime = (TextView) itemView.findViewById(R.id.tv_time);
                ivSelector = (ImageView) itemView.findViewById(R.id.iv_selector);
                tvLeft = (TextView) itemView.findViewById(R.id.tv_timeleft);
            }
        }
    }

    /**
     * Turns an hour and minute picked in timingDialog into seconds from now and sends it as a
     * MESSAGE_SET_TIMER request.
     */
    class TimerClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The default zone is set before the Calendar is built, so the picked hour and minute
            // are read in GMT+8.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
            Calendar calendar = Calendar.getInstance();

            // Seconds are zeroed before both readings, so the difference is whole minutes: at
            // 10:30 with 11:15 picked, time is 2700 seconds.
            calendar.set(Calendar.SECOND, 0);
            long nowtime = calendar.getTimeInMillis();
            calendar.set(Calendar.HOUR_OF_DAY, timingDialog.getHours());
            calendar.set(Calendar.MINUTE, timingDialog.getMinute());
            long time = (calendar.getTimeInMillis() - nowtime) / 1000;
            Log.d(TAG, "HOUR " + timingDialog.getHours() + "minute " + timingDialog.getMinute());
            Log.d(TAG, "set time is " + calendar.getTimeInMillis() + "systemtime " + nowtime);
            mTimerSet = (int) time;
            // A time at or before the current minute (for example, picking 10:00 at 10:30 gives
            // -1800) is rejected with a toast, and the dialog stays open.
            if (time <= 0) {
                ToastSNS.show(getActivity(), "TIMER SET SHOULD AFTER CURRENT TIME");
            } else {
                timingDialog.dismiss();
                if (mHandler != null) {
                    Message msg = new Message();
                    msg.what = MESSAGE_SET_TIMER;
                    if (v.getId() == R.id.btn_timing_on) {
                        msg.arg1 = 1;
                    } else if (v.getId() == R.id.btn_timing_off) {
                        msg.arg1 = 0;
                    }
                    mHandler.sendMessage(msg);
                }
            }

        }
    }
}
