/*
 * Edits one alarm clock on a speaker: its hour and minute from two wheels, the days it repeats and
 * the song it plays. onEnter receives either a device ID string for a new clock or an existing
 * ClockBackBean.Clock to edit. initData, run on every onStart, fills the wheels and, when editing,
 * copies the clock's days, time, song and play range into the fields. The confirm button calls
 * saveToSongBox, which finds the device, registers this fragment as its listener and sends
 * cmdStartClock. The speaker's 604 reply goes through onFplayDeviceMsg and mHandler; success
 * clears the song and days and leaves the screen.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.fplay.device.OnFplayDevice;
import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.bean.ClockBackBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.view.wheelview.ArrayWheelAdapter;
import com.ixbelia.soundbox.ui.view.wheelview.OnWheelChangedListener;
import com.ixbelia.soundbox.ui.view.wheelview.WheelView;
import com.ixbelia.soundbox.ui.window.ClcokRepeatTimeWindow;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.TimingDialog;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClockAddFragment extends BaseFragment implements View.OnClickListener, OnWheelChangedListener,OnFplayDevice   {
    private static final String TAG = "ClockAddFragment";
    private TextView tvRepeat, tvContent;
    private RelativeLayout rlRepeat, rlContent;
    private WheelView wvHour, wvMinute;
    private Button btnConfirm;
    private Dialog mDialog;
    private EditText et;
    private TimingDialog timingDialog;
    private ImageView ivBack;
    /**
     * Hour and minute of the clock, which are also the wheel indexes. They start at 12:30 and are
     * replaced by onChanged or by an edited clock's time.
     */
    private int hour = 12;
    private int minute = 30;
    private ClcokRepeatTimeWindow repeatWindow;
    private List<ClockRepeatFragment.WeekItem> items;
    public MusicSongInfo info;
    private Button dialogCancel, dialogConfirm;
    private int mTimerSet;
    private int[] timerList;
    private int mCurSelected;

    // one entry per day of the week, 1 = the clock repeats on that day
    public int[] weeks;
    private String[] hours, mWeek;
    private String[] minutes;
    private ArrayWheelAdapter<String> hoursAdapter, minutesAdapter;

    private static View view;

    onBackListener mBack;

    /**
     * Non-null only when an existing clock is being edited. It selects the title, the fields
     * copied in initData and the index sent with cmdStartClock.
     */
    private ClockBackBean.Clock mClock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_clock, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        String title = null;
        if(mClock != null){
            title = getString(R.string.motify_clock);
        }else{
            title = getString(R.string.add_clock);
        }
        setTitle(view,MODE_TEXT,title);
        findView(view);
    }

    @Override
    public void onEnter(Object data) {
        super.onEnter(data);

        if (data != null) {
            if (data instanceof String) {
                // A string input is parsed from getInputData() as the device ID, so that ID must
                // fit in an int.
                showDevice = Integer.parseInt((String) getInputData());
            } else {
                // Any other non-null input must be a ClockBackBean.Clock; a different type throws
                // ClassCastException here.
                mClock = (ClockBackBean.Clock) data;
                showDevice = mClock.did;
            }
        }
    }

    /**
     * Device ID that saveToSongBox looks for in the device manager's list.
     */
    private long showDevice;

    @Override
    public void onFplayDeviceMsg(String msg, long fromdid) {
        // Only replies from the device the clock was sent to are handled. Before saveToSongBox
        // finds a device, every message is dropped.
        if(device != null && fromdid == device.getDid()) {
            try {
                JSONObject obj = new JSONObject(msg);
                // 604: reply to the set clock command
                if (obj.getInt("action") == 604) {
                    int ret = obj.getInt("ret");
                    // A reply without a "msg" string throws JSONException here and is dropped,
                    // even when ret is 0.
                    String errMsg = obj.getString("msg");
                    Message message = mHandler.obtainMessage();
                    message.what = MESSAGE_RESPONSE_CLOCK;
                    message.arg1 = ret;
                    message.obj = errMsg;
                    mHandler.sendMessage(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static final int MESSAGE_RESPONSE_CLOCK = 1;

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_RESPONSE_CLOCK:
                    // arg1 carries the speaker's ret, and 0 means the clock was stored.
                    if (msg.arg1 == 0) {
                        // Clearing the song and days means a later onBack call will not refill the
                        // labels from this saved clock.
                        weeks = null;
                        info = null;
                        ToastSNS.show(getActivity(),getString(R.string.add_favor_success));
                        getContext().onBackPressed();
                    }else{
                        String errMsg = (String)msg.obj;
                        // On failure the speaker's own message text is shown, and the screen stays
                        // open.
                        ToastSNS.show(getActivity(),errMsg);
                    }
                    break;
            }
        }
    };

    private FplayDevice device = null;

    /**
     * Play range of the song in seconds, sent with the clock.
     */
    private int startSecend;
    private int endSecend;

    public void setSongInfo(MusicSongInfo info, int startTime) {
        this.info = info;
        // startTime is in milliseconds and the range is 40 seconds long. For example, 95000 ms
        // gives start 95 and end 135. tvContent must already exist, so this works only after
        // onViewCreated.
        startSecend = startTime / 1000;
        endSecend = startSecend + 40;
        tvContent.setText(info.name);
    }

    public void setOnBack(onBackListener back) {
        mBack = back;
        // If the view is not built yet, findView attaches this listener later from mBack.
        if (ivBack != null) {
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBack.onBack();
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        initData();
    }

    public void initData() {
        // Starts with no repeat days for a new clock. Because initData runs on every onStart, a
        // new clock's selected days are reset each time the fragment starts again.
        weeks = new int[7];
        // Day names indexed like weeks, so mWeek[i] is the label for weeks[i].
        mWeek = getResources().getStringArray(R.array.work_day);
        getTime();
        hoursAdapter = new ArrayWheelAdapter<String>(getActivity(), hours);
        wvHour.setViewAdapter(hoursAdapter);

        minutesAdapter = new ArrayWheelAdapter<String>(getActivity(), minutes);
        wvMinute.setViewAdapter(minutesAdapter);

        if (mClock != null) {
            tvContent.setText(mClock.songName);
            // weeks now points to the clock's own repeat array, so updateWeek and the repeat
            // window change mClock.repeat in place.
            weeks = mClock.repeat;
            List<Boolean> repeat = new ArrayList<>();
            for (int i = 0; i < weeks.length; i++) {
                if (weeks[i] == 1) {
                    repeat.add(true);
                } else {
                    repeat.add(false);
                }
            }
            updateWeek(repeat);
            // The time is expected as "HH:mm:ss". For example, "07:05:00" gives hour 7 and minute
            // 5. Any other shape keeps the previous hour and minute.
            String[] timeSplit = mClock.time.split(":");
            if (timeSplit.length == 3) {
                hour = Integer.valueOf(timeSplit[0]);
                minute = Integer.valueOf(timeSplit[1]);
                LogUtils.d(ClockAddFragment.class,"get hour :" + hour + " minute:" + minute);
            }
            // Rebuilds a song object from the stored clock, so saveToSongBox can send
            // info.reses.get(0).url as it does for a newly picked song.
            info = new MusicSongInfo();
            MusicResourceInfo res = new MusicResourceInfo();
            res.url = mClock.url;
            info.name = mClock.songName;
            info.reses.add(res);
            startSecend = mClock.start;
            endSecend = mClock.end;
            LogUtils.d(ClockAddFragment.class,"init data :" + mClock.toString());
        } else {
            setWeek();
            tvContent.setText("");
        }
        // -1 falls back to the 12:30 default. Otherwise the value is used directly as the wheel
        // index, because the hour and minute labels are in numeric order.
        if (hour != -1) {
            wvHour.setCurrentItem(hour);
        }else{
            wvHour.setCurrentItem(12);
        }
        if (minute != -1) {
            wvMinute.setCurrentItem(minute);
        }else{
            wvMinute.setCurrentItem(30);
        }
    }

    private void setWeek() {
        // An empty or null list of day items shows "none" and stops here.
        if (items == null || items.size() == 0) {
            tvRepeat.setText(R.string.none);
            Log.d(TAG, "item is null ....");
            return;
        }
        if (items.size() == 7) {
            tvRepeat.setText(R.string.EVERYDAY);
        } else {
            if (items.size() == 5 && findWeek(mWeek[5]) && findWeek(mWeek[1]) && findWeek(mWeek[2]) && findWeek(mWeek[3]) && findWeek(mWeek[4])) {
                tvRepeat.setText(R.string.WEEKDAY);
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < items.size(); i++) {
                    if (i != items.size() - 1) {
                        sb.append(items.get(i).getWeek() + ",");
                    } else {
                        sb.append(items.get(i).getWeek());
                    }
                }
                tvRepeat.setText(sb);
            }
        }
    }

    private boolean findWeek(String week) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(week)) {
                return true;
            }
        }
        return false;
    }

    public void getTime() {
        // Builds the wheel labels: 24 hours and 60 zero-padded minutes. The index of each label
        // equals its number, for example minutes[5] is "05".
        hours = new String[]{"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12",
                "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
        minutes = new String[60];
        for (int i = 0; i < minutes.length; i++) {
            if (i < 10) {
                minutes[i] = "0" + i;
            } else {
                minutes[i] = "" + i;
            }
        }
    }

    private void findView(View v) {
        rlRepeat = (RelativeLayout) v.findViewById(R.id.rl_repetition);
        rlContent = (RelativeLayout) v.findViewById(R.id.rl_content);
        wvHour = (WheelView) v.findViewById(R.id.wv_hour);
        wvMinute = (WheelView) v.findViewById(R.id.wv_minute);
        ivBack = (ImageView) v.findViewById(R.id.iv_song_box_add);
        // Only set when setOnBack ran before the view was built. setOnBack covers the opposite
        // order.
        if (mBack != null) {
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBack.onBack();
                }
            });
        }
        tvContent = (TextView) v.findViewById(R.id.tv_content);
        wvHour.setShadowColor(Color.WHITE, 0x88FFFFFF, 0x00FFFFFF);
        wvMinute.setShadowColor(Color.WHITE, 0x88FFFFFF, 0x00FFFFFF);

        btnConfirm = (Button) v.findViewById(R.id.btn_confirm);
        tvRepeat = (TextView) v.findViewById(R.id.tv_repetition);

        btnConfirm.setOnClickListener(this);
        rlRepeat.setOnClickListener(this);
        rlContent.setOnClickListener(this);
        wvHour.addChangingListener(this);
        wvMinute.addChangingListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                saveToSongBox();
                break;
            case R.id.rl_repetition:
                showRepeatWindow();
                break;
            case R.id.rl_content:
                // Opens the song picker and passes on this fragment's input data. The chosen song
                // is shown again in onBack.
                getContext().pushFragmentToBackStack(ClockSimpleContentFragment.class,getInputData());
                break;
        }
    }

    private void showRepeatWindow() {
        if (repeatWindow == null) {
            // The popup is created once and reused. Its confirm click copies the chosen days
            // through updateWeek and then closes the window.
            repeatWindow = new ClcokRepeatTimeWindow(getActivity(), new View.OnClickListener() {
                @Override
                    public void onClick(View v) {
                        updateWeek(repeatWindow.getRepeat());
                        hideRepeatWindow();
                    }
                });
            repeatWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Restores full brightness when the popup closes, however it is dismissed.
                    backgroundAlpha(getActivity(), 1.0f);
                }
            });
        }
        backgroundAlpha(getActivity(), 0.5f);
        // Gives the popup the current days, so it opens with them already selected.
        repeatWindow.setWeeks(weeks);
        repeatWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void updateWeek(List<Boolean> list) {
        List<String> weekSelected = new ArrayList<>();
        // List position i stands for day i, so the list should have at most seven entries.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i)) {
                weekSelected.add(mWeek[i]);
                weeks[i] = 1;
            } else {
                weeks[i] = 0;
            }
        }
        // Exactly five days with indexes 5 and 6 unset means indexes 0 to 4 are set. For example,
        // [1,1,1,1,1,0,0] shows Weekday.
        if (weekSelected.size() == 5 && weeks[5] == 0 && weeks[6] == 0) {
            tvRepeat.setText(getString(R.string.Weekday));
        } else if (weekSelected.size() == 7) {
            tvRepeat.setText(getString(R.string.Everyday));
        } else if (weekSelected.size() == 0) {
            tvRepeat.setText(getString(R.string.none));
        } else {
            // Any other choice shows the list's own text form, such as "[Mon, Wed]", using
            // whatever day names are in mWeek.
            tvRepeat.setText(weekSelected.toString());
        }
    }

    public void hideRepeatWindow() {
        if (repeatWindow != null) {
            repeatWindow.dismiss();
        }
    }


    private void saveToSongBox() {
        List<FplayDevice> mDeviceList = FplayDeviceMng.getInstance().getDevicesList();
        // Takes the first device in the manager's list whose ID equals showDevice.
        for(FplayDevice fplayDevice : mDeviceList){
            if(fplayDevice.getDid() == showDevice){
                device = fplayDevice;
                break;
            }
        }
        if(device == null){
            ToastSNS.show(getActivity(),getResources().getString(R.string.device_offline));
            return;
        }
        // Only hour and minute are set on the current date, so the seconds field in the sent
        // "HH:mm:ss" comes from the moment of saving.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date();
        LogUtils.i(getClass(),"hour " + hour + "\n minute " + minute);
        date.setHours(hour);
        date.setMinutes(minute);
        // A song is checked first, then the days. weeks is null only after a successful save has
        // cleared it.
        if (info != null) {
            if(weeks != null) {
                LogUtils.i(getClass(),"sdf.format(date) " + sdf.format(date));
                // registered before sending, so the answer (604) has somewhere to go
                device.registerMsgListener(this);
                // an existing clock is updated by its index, -1 adds a new one
                if(mClock != null){
                    // When editing, the clock's index is sent so the speaker replaces that clock
                    // instead of adding a new one.
                    device.cmdStartClock(sdf.format(date),info.reses.get(0).url,info.name,weeks,startSecend,endSecend,true,mClock.index);
                }else{
                    device.cmdStartClock(sdf.format(date),info.reses.get(0).url,info.name,weeks,startSecend,endSecend,true,-1);
                }
                // The screen closes on the speaker's answer (604). A refusal keeps the song and
                // days, so the user can send them again.
            }else{
                ToastSNS.show(getActivity(), R.string.Pleaseselectatime);
            }
        } else {
            ToastSNS.show(getActivity(), R.string.Pleaseselectasong);
        }
    }

    /**
     * Returns true as soon as any day is set, and false for seven zeros.
     */
    public boolean checkRepeatTime() {
        for (int i = 0; i < weeks.length; i++) {
            if (weeks[i] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats the current selection as zero-padded "HH:mm". For example, hour 7 and minute 5 give
     * "07:05".
     */
    public String getClockTime() {
        StringBuilder sb = new StringBuilder();
        if (hour < 10) {
            sb.append("0" + hour + ":");
        } else {
            sb.append(hour + ":");
        }
        if (minute < 10) {
            sb.append("0" + minute);
        } else {
            sb.append("" + minute);
        }
        return sb.toString();
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // The wheel's ID tells which field to update. newValue is the selected index, which is
        // also the hour or minute because the labels start at 00.
        switch (wheel.getId()) {
            case R.id.wv_hour:
                hour = newValue;
                break;
            case R.id.wv_minute:
                minute = newValue;
                break;
        }
    }

    @Override
    public void onBack() {
        super.onBack();
        // Runs when a pushed fragment such as the song picker returns, and puts the current song
        // and days back into the labels.
        if (info != null) {
            tvContent.setText(info.name);
        }
        if(weeks != null){
            setRepetTextView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending reply, so none can run after the fragment is
        // destroyed.
        if (mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
        }
        if (device != null) {
            device.removeMsgListener(this);
        }
    }

    private void setRepetTextView(){
        // All seven days set shows Everyday.
        boolean isAll = true;
        for(int i = 0; i < weeks.length; i++){
            if(weeks[i] == 0){
                isAll = false;
                break;
            }
        }
        if(isAll){
            tvRepeat.setText(R.string.Everyday);
            return;
        }

        // Weekday needs indexes 5 and 6 unset and indexes 0 to 4 all set.
        if(weeks[5] == 0 && weeks[6] == 0){
            boolean isWorkday = true;
            for(int i = 0; i < 5; i++){
                if(weeks[i] == 0){
                    isWorkday = false;
                    break;
                }
            }
            if(isWorkday) {
                tvRepeat.setText(R.string.Weekday);
                return;
            }
        }

        // Otherwise the set day names are joined with a trailing space each. For example, days 0
        // and 2 give "Mon Wed " with whatever names mWeek holds.
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < weeks.length; i++){
            if(weeks[i] == 1){
                sb.append(mWeek[i] + " ");
            }
        }
        tvRepeat.setText(sb.toString());
    }

    public interface onBackListener {
        void onBack();
    }
}
