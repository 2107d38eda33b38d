/*
 * Shows a speaker's function list as RecyclerView rows, each with a name and a time field.
 * onBindViewHolder stores the row's name as the view's tag and sends every click to the adapter's
 * own onClick. onClick reads that tag back and passes it to the MainCallBack set with
 * setOnItemClick. updateTimeRemain stores the seconds and rebinds every row, so the countdown
 * appears only on a row named TIMER, in any case.
 */
package com.ixbelia.soundbox.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbelia.soundbox.bean.SongBoxMainItem;
import com.ixbelia.soundbox.ui.R;

import java.util.List;

/**
 * The function list of a speaker's own screen (Attribute, SDcard, Upgrade, TIMER, ...). A tap hands
 * the function's name to the callback; the TIMER row also shows the sleep time left.
 */
public class SongBoxMainAdapter extends RecyclerView.Adapter<SongBoxMainAdapter.MainHolder> implements View.OnClickListener {

	private Context mContext;
	/**
	 * Held by reference; the adapter never copies or changes it.
	 */
	private List<SongBoxMainItem> mList;
	private MainCallBack mBack;
	/**
	 * Seconds left on the sleep timer, -1 for none.
	 */
	private int mTimeRemain = -1;

	public interface MainCallBack {
		void onItemClick(String name);
	}

	public SongBoxMainAdapter(Context context, List<SongBoxMainItem> list) {
		mContext = context;
		mList = list;
	}

	public void setOnItemClick(MainCallBack back) {
		mBack = back;
	}

	public void updateTimeRemain(int sec) {
		mTimeRemain = sec;
		notifyDataSetChanged();
	}

	@Override
	public MainHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new MainHolder(LayoutInflater.from(mContext).inflate(R.layout.song_box_main_item, parent, false));
	}

	@Override
	public void onBindViewHolder(MainHolder holder, int position) {
		String name = mList.get(position).name;
		holder.itemView.setTag(name);
		holder.itemView.setOnClickListener(this);
		holder.tvName.setText(name);
		// A negative remain clears the time field. For example, 125 s gives m 2 and s 5, shown as
		// "2:05", and 600 s gives "10:00".
		if ("TIMER".equalsIgnoreCase(name) && mTimeRemain >= 0) {
			int m = mTimeRemain / 60;
			int s = mTimeRemain % 60;
			holder.tvTime.setText(m + ":" + (s < 10 ? "0" + s : s));
		} else {
			holder.tvTime.setText("");
		}
	}

	@Override
	public int getItemCount() {
		return mList.size();
	}

	@Override
	public void onClick(View v) {
		// Clicks that come before setOnItemClick is called are dropped.
		if (mBack != null) {
			mBack.onItemClick((String) v.getTag());
		}
	}

	class MainHolder extends RecyclerView.ViewHolder {
		TextView tvName;
		TextView tvTime;

		MainHolder(View itemView) {
			super(itemView);
			tvName = (TextView) itemView.findViewById(R.id.tv_name);
			tvTime = (TextView) itemView.findViewById(R.id.tv_time);
		}
	}
}
