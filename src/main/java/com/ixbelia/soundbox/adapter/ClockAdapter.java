/*
 * Binds a speaker's alarms to rows that show the time, the repeat days and the song name, and a
 * switch for whether the alarm is on. The adapter listens to its own rows: onClick and onLongClick
 * read the row position back from the view tag set in onBindViewHolder and pass it, with the kind
 * of change, to the one listener. The listener does the actual change and refreshes the list.
 */
package com.ixbelia.soundbox.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixbelia.soundbox.bean.ClockBackBean;
import com.ixbelia.soundbox.ui.R;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The alarms of a speaker: time, repeat days and content. The switch turns one on or off, a tap
 * edits it and a long press asks to delete it; each goes to the listener with the row's position.
 */
public class ClockAdapter extends RecyclerView.Adapter<ClockAdapter.ClockHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * ON and OFF come from the switch, CONTENT from a row tap and DELETE from a long press.
     */
    public enum CLOCK_MOTIFY {
        ON, OFF, CONTENT, DELETE
    }

    public interface onClockMotifyListener {
        void onClockMotify(int position, CLOCK_MOTIFY m);
    }

    private Context mContext;
    private onClockMotifyListener mListener;
    private List<ClockBackBean.Clock> mList;
    private String[] mWeek;

    /**
     * 闹钟选中状态 key:在列表中的位置 value:选中状态
     */
    public Map<Integer, Boolean> map = new TreeMap<>();

    public ClockAdapter(Context context, onClockMotifyListener listener, List<ClockBackBean.Clock> list) {
        mContext = context;
        mListener = listener;
        mList = list;
        // Day labels from R.array.work_day; label i names the day of repeat[i].
        mWeek = context.getResources().getStringArray(R.array.work_day);
    }

    @Override
    public ClockHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ClockHolder(LayoutInflater.from(mContext).inflate(R.layout.clock_fragment_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ClockHolder holder, int position) {
        ClockBackBean.Clock clock = mList.get(position);
        // "HH:mm:ss" is shown as "HH:mm"
        holder.tvTime.setText(clock.time.length() > 5 ? clock.time.substring(0, 5) : clock.time);
        StringBuilder sb = new StringBuilder();
        // Stops at the shorter of the two arrays. For example, repeat {1,0,1} with seven labels
        // gives the first and third labels, each followed by a space, and then the song name.
        for (int i = 0; i < clock.repeat.length && i < mWeek.length; i++) {
            if (clock.repeat[i] == 1) {
                sb.append(mWeek[i]).append(" ");
            }
        }
        sb.append(clock.songName);
        holder.tvInfo.setText(sb.toString());
        // Set on every bind because holders are reused, so a recycled row can't keep another
        // alarm's switch state.
        holder.cb.setChecked(clock.isEnable);
        // The position is kept as a tag on both the row and the switch, and the adapter listens to
        // both; onClick tells them apart by view id.
        holder.itemView.setTag(position);
        holder.cb.setTag(position);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
        holder.cb.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onClick(View v) {
        // The tag is the position from the row's last bind.
        int position = (int) v.getTag();
        if (v.getId() == R.id.cb) {
            // When a CheckBox click reaches this listener the box has already toggled, so
            // isChecked is the new state: checked means ON, unchecked means OFF.
            mListener.onClockMotify(position, ((CheckBox) v).isChecked() ? CLOCK_MOTIFY.ON : CLOCK_MOTIFY.OFF);
        } else {
            mListener.onClockMotify(position, CLOCK_MOTIFY.CONTENT);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        mListener.onClockMotify((int) v.getTag(), CLOCK_MOTIFY.DELETE);
        // Returning true uses up the long press, so no ordinary click follows it.
        return true;
    }

    class ClockHolder extends RecyclerView.ViewHolder {
        TextView tvTime;
        TextView tvInfo;
        CheckBox cb;

        ClockHolder(View itemView) {
            super(itemView);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            tvInfo = (TextView) itemView.findViewById(R.id.tv_info);
            cb = (CheckBox) itemView.findViewById(R.id.cb);
        }
    }
}
