/*
 * Shows a list of timer entries, each row giving an on/off label and the remaining time as text,
 * plus a checkbox per row in manager mode. Row clicks toggle that row's entry in map only while
 * isManager is set, then redraw every row so the checkboxes match map; outside manager mode clicks
 * do nothing. updateTimer swaps in a new list and redraws. secToTime and unitFormat are static
 * helpers that turn a count of seconds into zero-padded text.
 */
package com.ixbelia.soundbox.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.TimerFragment;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 定时列表适配器
 *
 */

public class TimerAdapter extends RecyclerView.Adapter<TimerAdapter.ClockViewHolder> implements View.OnClickListener {

    private Context mContext;
    private List<TimerFragment.TimerBean> mList;

    /**
     * 定时状态（是否选中）
     * key:在列表中的位置
     * value:选中状态
     * */
    public Map<Integer,Boolean> map = new TreeMap<>();
    /**
     * 是否是管理状态
     * */
    public boolean isManager;

    public TimerAdapter(Context context, List<TimerFragment.TimerBean> list){
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public TimerAdapter.ClockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ClockViewHolder(LayoutInflater.from(mContext).inflate(R.layout.clock_fragment_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TimerAdapter.ClockViewHolder holder, int position) {
        TimerFragment.TimerBean bean = mList.get(position);

        if(bean.isOn){
            holder.tvOption.setText(R.string.timer_on);
        }else{
            holder.tvOption.setText(R.string.timer_off);
        }
        holder.tvRemain.setText(secToTime(bean.remains));
        // The cbSwich view is hidden in every row, in both modes.
        holder.cbSwich.setVisibility(View.GONE);

        if(!isManager){
            holder.cb.setVisibility(View.GONE);
        }else{
            holder.cb.setVisibility(View.VISIBLE);
            // Positions missing from map show unchecked; map.get alone would return null there and
            // fail on unboxing to boolean.
            holder.cb.setChecked(map.containsKey(position) ? map.get(position) : false);
        }

        // onClick reads this position tag back to know which row was tapped; it is set again on
        // each bind because holders are reused for other positions.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onClick(View view) {
        if(isManager){
            int pos = (int)view.getTag();
            // Toggles the stored state, and a position never tapped before becomes true; e.g.
            // repeated taps on row 2 give absent, true, false, true.
            map.put(pos,map.containsKey(pos) ? !map.get(pos) : true);
            notifyDataSetChanged();
        }
    }

    public class ClockViewHolder extends RecyclerView.ViewHolder {

        TextView tvOption;
        TextView tvRemain;
        CheckBox cbSwich;
        CheckBox cb;

        public ClockViewHolder(View itemView) {
            super(itemView);
            // Field names and view ids differ: tvOption is tv_time, tvRemain is tv_info, cbSwich
            // is the view cb and cb is the view cb_s.
            tvOption = (TextView)itemView.findViewById(R.id.tv_time);
            tvRemain = (TextView)itemView.findViewById(R.id.tv_info);
            cbSwich = (CheckBox)itemView.findViewById(R.id.cb);
            cb = (CheckBox)itemView.findViewById(R.id.cb_s);
        }
    }

    /**
     * 刷新定时列表
     * */
    public void updateTimer(List<TimerFragment.TimerBean> list){
        this.mList = list;
        notifyDataSetChanged();
    }

    /**
     * 秒转化成时分秒格式
     * */
    public static String secToTime(int time) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        // Zero or negative input gives "00:00"; under an hour the result is MM:SS, e.g. 125 gives
        // minute 2, second 5, "02:05".
        if (time <= 0)
            return "00:00";
        else {
            minute = time / 60;
            if (minute < 60) {
                second = time % 60;
                timeStr = unitFormat(minute) + ":" + unitFormat(second);
            } else {
                // E.g. 3725 seconds: minute 62, hour 1, minute 2, second 3725 - 3600 - 120 = 5,
                // giving "01:02:05". At 100 hours or more (360000 seconds and up) the text is
                // pinned to "99:59:59".
                hour = minute / 60;
                if (hour > 99)
                    return "99:59:59";
                minute = minute % 60;
                second = time - hour * 3600 - minute * 60;
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
            }
        }
        return timeStr;
    }

    public static String unitFormat(int i) {
        String retStr = null;
        // Only 0 to 9 get a leading zero; negatives and values of 10 or more are printed
        // unchanged.
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }
}
