/*
 * Shows the current play queue in a RecyclerView and passes row actions on to the hosting
 * MainActivity and fragment. The list and current index come from the fragment at construction.
 * Later changes arrive through updateSongList, which re-reads the play index from the activity and
 * refreshes both the adapter and the count label. The context must be a MainActivity, since row
 * actions and updates cast it.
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
import com.ixbelia.soundbox.ui.activity.MainActivity;
import com.ixbelia.soundbox.ui.fragment.BaseFragment;
import com.ixbelia.soundbox.utils.DensityUtil;
import com.ixbelia.soundbox.utils.SpaceItemDecoration;

import java.util.List;

public class MusicPlayListWindow extends PopupWindow implements OnCallBack {

	private Context mContext;
	private final View v;
	private int playIdx;
	private RecyclerView mRecyclerView;
	private List<MusicSongInfo> mList;
	private MusicPlayListAdapter adapter;
	private BaseFragment baseFg;
	private final TextView tvCount;

	public MusicPlayListWindow(Context context, BaseFragment fg) {
		super(context);
		mContext = context;
		baseFg = fg;
		v = LayoutInflater.from(mContext).inflate(
				R.layout.window_music_play_list, null);
		mRecyclerView = (RecyclerView) v.findViewById(R.id.recycle);
		// The fragment's list is held by reference, with no copy made here, until updateSongList
		// swaps in another list.
		mList = baseFg.songList;

		adapter = new MusicPlayListAdapter(mContext, mList,
				fg.getCurrentIdx(), this);
		LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
		layoutManager.setAutoMeasureEnabled(true);

		mRecyclerView.setLayoutManager(layoutManager);

		mRecyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil
				.dip2px(context, 1)));
		mRecyclerView.setAdapter(adapter);
		TextView tvEmpty = (TextView) v.findViewById(R.id.tv_empty);
		tvCount = (TextView) v.findViewById(R.id.tv_music_count);
		tvEmpty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				baseFg.onListClearClicked();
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
		playIdx = ((MainActivity) mContext).getCurrentPlayIdx();
		mList = list;
		setSongNum();
		adapter.updataSongList(mList, playIdx);
	}

	/**
	 * The label is the play_list string followed by the size in brackets; for example, 12 songs
	 * give the play_list text plus (12).
	 */
	private void setSongNum() {
		String pl = mContext.getString(R.string.play_list);
		tvCount.setText(pl + "(" + mList.size() + ")");
	}

	/**
	 * position indexes mList, so it must match the list the adapter shows. The activity plays that
	 * index and the fragment updates its bottom bar with the same song.
	 */
	@Override
	public void onItemClicked(int position) {
		((MainActivity) mContext).playSongByIdx(position);
		baseFg.setBottomInfo(mList.get(position));
		dismiss();
	}

	/**
	 * The popup closes right after removal; the held list and the count label are not refreshed
	 * here.
	 */
	@Override
	public void onDeletClicked(int position) {
		((MainActivity) mContext).rmvSongByIdx(position);
		dismiss();
	}

	public interface onListClearClickedListener {
		void onListClearClicked();
	}
}
