/*
 * Keeps one flag per day name in mRepeat, index for index with the list rows. setWeeks loads the
 * flags, a row tap flips one, and getRepeat hands back a copy. The confirm listener is the
 * caller's, so it must read getRepeat itself; the sheet doesn't close on its own.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.Activity;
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

/**
 * Picks the days an alarm repeats on: one row per entry of R.array.work_day, a tap ticks or
 * unticks it. setWeeks(1 = repeat) preselects them; the confirm button goes to the caller's
 * listener, which reads getRepeat().
 */
public class ClcokRepeatTimeWindow extends SheetWindow implements AdapterView.OnItemClickListener {

	private final String[] mWeek;
	/**
	 * Always the same size as mWeek, as the constructor fills it with one false per day.
	 */
	private final List<Boolean> mRepeat = new ArrayList<>();
	private final WeekAdapter mAdapter = new WeekAdapter();
	private final Activity mContext;

	public ClcokRepeatTimeWindow(Activity context, View.OnClickListener confirm) {
		super(context);
		mContext = context;
		mWeek = context.getResources().getStringArray(R.array.work_day);
		for (int i = 0; i < mWeek.length; i++) {
			mRepeat.add(false);
		}
		View v = LayoutInflater.from(context).inflate(R.layout.window_clock_repeat, null);
		ListView lv = (ListView) v.findViewById(R.id.lv);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);
		v.findViewById(R.id.btn_confirm).setOnClickListener(confirm);

		setSheet(v);
	}

	public void setWeeks(int[] weeks) {
		for (int i = 0; i < mRepeat.size(); i++) {
			// Only a value of exactly 1 ticks a day; null or short arrays leave the missing days
			// unticked. With 7 days, {1,0,1} gives true, false, true, then four falses.
			mRepeat.set(i, weeks != null && i < weeks.length && weeks[i] == 1);
		}
		mAdapter.notifyDataSetChanged();
	}

	public List<Boolean> getRepeat() {
		// A copy, so the caller can't change the ticks behind the adapter.
		return new ArrayList<>(mRepeat);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Flips the day and redraws so its checkbox follows.
		mRepeat.set(position, !mRepeat.get(position));
		mAdapter.notifyDataSetChanged();
	}

	private class WeekAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mWeek.length;
		}

		@Override
		public Object getItem(int position) {
			return mWeek[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.song_box_repeat_time, parent, false);
			}
			((TextView) convertView.findViewById(R.id.tv_week)).setText(mWeek[position]);
			((CheckBox) convertView.findViewById(R.id.cb_week)).setChecked(mRepeat.get(position));
			return convertView;
		}
	}
}
