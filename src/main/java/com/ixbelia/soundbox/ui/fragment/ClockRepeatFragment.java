/*
 * Shows the seven weekdays as a checkable list for choosing on which days a clock repeats.
 * findView builds one WeekItem per weekday from the work_day string array, each tagged with its
 * position 0 to 6. Tapping a row flips that item's repeat flag, and WeekAdapter redraws the
 * checkbox from the flag. The selection lives only in mList.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;

import java.util.ArrayList;
import java.util.List;

public class ClockRepeatFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView lvWeek;
    private List<WeekItem> mList;
    private WeekAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clock_repeat, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView(view);
    }


    /**
     * Requires the work_day array to hold at least seven entries; each item's index is its
     * position in that array, so 0 is weekday[0] and 6 is weekday[6].
     */
    private List<WeekItem> getWeeks() {
        String[] weekday = getResources().getStringArray(R.array.work_day);
        List<WeekItem> items = new ArrayList<>();
        items.add(new WeekItem(weekday[0], 0));
        items.add(new WeekItem(weekday[1], 1));
        items.add(new WeekItem(weekday[2], 2));
        items.add(new WeekItem(weekday[3], 3));
        items.add(new WeekItem(weekday[4], 4));
        items.add(new WeekItem(weekday[5], 5));
        items.add(new WeekItem(weekday[6], 6));
        return items;
    }

    private void findView(View v) {
        lvWeek = (ListView) v.findViewById(R.id.lv);
        mList = getWeeks();
        adapter = new WeekAdapter(getActivity(), mList);
        lvWeek.setAdapter(adapter);
        lvWeek.setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The flag in the model is the only state; the checkbox shows it after
        // notifyDataSetChanged redraws the rows.
        mList.get(position).setRepeat(!mList.get(position).isRepeat());
        adapter.notifyDataSetChanged();
    }

    private void getTime() {
        List<WeekItem> times = new ArrayList<>();
        for (WeekItem item : mList) {
            if (item.isRepeat()) {
                times.add(item);
            }
        }
    }

    public void releaseResoucre(){
        getTime();
    }

    /**
     * Reads the same list object the fragment toggles, so no copy has to be kept in sync.
     */
    class WeekAdapter extends BaseAdapter {

        private Context mContext;
        private List<WeekItem> mList;

        public WeekAdapter(Context context, List<WeekItem> list) {
            mContext = context;
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row brings its ViewHolder in the tag; a new row is inflated and given
            // one, so every row reaching the lines below has a holder.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.song_box_repeat_time, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            holder.getTvWeek().setText(mList.get(position).getWeek());
            // Set on every bind because recycled rows keep the checked state of the day they
            // showed before.
            holder.getCbWeek().setChecked(mList.get(position).isRepeat());
            return convertView;

        }

        /**
         * Looks up each child view on first use and caches it, so findViewById runs at most once
         * per row view.
         */
        private class ViewHolder {
            private View root;
            private TextView tvWeek;
            private CheckBox cbWeek;

            public ViewHolder(View root) {
                this.root = root;
            }

            public TextView getTvWeek() {
                if (tvWeek == null) {
                    tvWeek = (TextView) root.findViewById(R.id.tv_week);
                }
                return tvWeek;

            }

            public CheckBox getCbWeek() {
                if (cbWeek == null) {
                    cbWeek = (CheckBox) root.findViewById(R.id.cb_week);
                }
                return cbWeek;
            }
        }
    }

    /**
     * One weekday row: its display name, whether the clock repeats on it, and its position in the
     * weekday list.
     */
    public class WeekItem {

        public WeekItem() {
        }

        public WeekItem(String week) {
            this.week = week;
        }

        public WeekItem(String week, boolean isRepeat) {
            this.week = week;
            this.isRepeat = isRepeat;
        }

        public WeekItem(String week, int index) {
            this.week = week;
            this.index = index;
        }

        private String week;
        private boolean isRepeat;
        /**
         * Position 0 to 6 in the work_day array, set by getWeeks; the name and repeat-only
         * constructors leave it 0.
         */
        public int index;

        public String getWeek() {
            return week;
        }

        public void setWeek(String week) {
            this.week = week;
        }

        public boolean isRepeat() {
            return isRepeat;
        }

        public void setRepeat(boolean repeat) {
            isRepeat = repeat;
        }

        /**
         * A String compares equal when it matches the weekday name, so a list of items can be
         * searched by name; any other object falls back to identity comparison.
         */
        public boolean equals(Object obj) {
            if (obj instanceof String) {
                return ((String) obj).equals(week);
            } else {
                return super.equals(obj);
            }
        }
    }

}
