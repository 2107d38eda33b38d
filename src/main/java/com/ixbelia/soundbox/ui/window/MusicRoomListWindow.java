/*
 * Shows a music room's play queue in a RecyclerView, with the list and current index passed in by
 * the caller. Row taps and deletes go to a MusicRoomActivity, while updates and the clear action
 * go through HTBaseActivity, so the context must be castable to both. updateSongList swaps the
 * list, re-reads the play index from the activity, and refreshes the adapter and the count label.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.adapter.MusicPlayListAdapter;
import com.ixbelia.soundbox.adapter.MusicPlayListAdapter.OnCallBack;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.HTBaseActivity;
import com.ixbelia.soundbox.ui.activity.MusicRoomActivity;
import com.ixbelia.soundbox.utils.DensityUtil;
import com.ixbelia.soundbox.utils.SpaceItemDecoration;

import java.util.List;

public class MusicRoomListWindow extends PopupWindow implements OnCallBack {

	private Context mContext;
	private final TextView tvCount;
	private final View v;
	private int playIdx;
	private RecyclerView mRecyclerView;
	private List<MusicSongInfo> mList;
	private MusicPlayListAdapter adapter;

	public MusicRoomListWindow(Context context, List<MusicSongInfo> list,
			int idx) {
		super(context);
		mContext = context;
		v = LayoutInflater.from(mContext).inflate(
				R.layout.window_music_play_list, null);
		mRecyclerView = (RecyclerView) v.findViewById(R.id.recycle);
		// The caller's list is kept by reference; the count label changes only when updateSongList
		// runs.
		mList = list;

		adapter = new MusicPlayListAdapter(mContext, mList, idx, this);
		LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
		layoutManager.setAutoMeasureEnabled(true);

		mRecyclerView.setLayoutManager(layoutManager);

		mRecyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil
				.dip2px(context, 1)));
		mRecyclerView.setAdapter(adapter);
		TextView tvEmpty = (TextView) v.findViewById(R.id.tv_empty);
		tvCount = (TextView) v.findViewById(R.id.tv_music_count);
		// No clearing happens here: the popup closes and the activity shows its confirm dialog.
		tvEmpty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				((HTBaseActivity) mContext).showConfirmDialog();
			}
		});
		setContentView(v);
		setWidth(ActionBar.LayoutParams.MATCH_PARENT);
		setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
		setFocusable(true);

		setOutsideTouchable(true);
		setSplitTouchEnabled(true);
		setAnimationStyle(R.style.popupwindow_style);
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		setBackgroundDrawable(dw);

		setSongNum();
	}

	public void updateSongList(List<MusicSongInfo> list) {
		playIdx = ((HTBaseActivity) mContext).getCurrentPlayIdx();
		mList = list;
		setSongNum();
		adapter.updataSongList(mList, playIdx);
	}

	/**
	 * For example, a list of 5 songs gives the play_list text followed by (5).
	 */
	private void setSongNum() {
		String pl = mContext.getString(R.string.play_list);
		tvCount.setText(pl + "(" + mList.size() + ")");
	}

	/**
	 * position must index mList; the same song is played and also shown in the activity's bottom
	 * info.
	 */
	@Override
	public void onItemClicked(int position) {
		((MusicRoomActivity)mContext).playSongByIdx(position);
		((MusicRoomActivity)mContext).setBottomInfo(mList.get(position));
		dismiss();
	}

	/**
	 * Removal goes to the activity by index, and the popup closes without refreshing its own list.
	 */
	@Override
	public void onDeletClicked(int position) {
		((MusicRoomActivity)mContext).rmvSongByIdx(position);
		dismiss();
	}

	public interface onListClearClickedListener {
		void onListClearClicked();
	}
}
