/*
 * Shows a music recommendation page: one recommendation JSON is fetched through a download pool,
 * parsed into sections, and laid out as an auto-rotating image pager (first section), grids of up
 * to four cells (middle sections) and a list of up to three rows (last section). Download replies,
 * the pager timer and the playback steps pass through one Handler. A click on an item of type "1"
 * fetches that song's info, wraps it in a one-element list and asks MusicPlayUtils to play it.
 * Other items open a detail screen, and the menu buttons and "more" headers open other activities.
 * The pool and pending Handler messages are torn down in onDestroyView and rebuilt in
 * onViewCreated.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MediaRecommendInfo;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.GeDanActivity;
import com.ixbelia.soundbox.ui.activity.MusicMenuDetailActivity;
import com.ixbelia.soundbox.ui.activity.MusicMenuMoreActivity;
import com.ixbelia.soundbox.ui.activity.SingerActivity;
import com.ixbelia.soundbox.ui.activity.TopListActivity;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.XDnldThreadPool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class MusicRoomFragment extends Fragment {
	/**
	 * Task index 65536 versus TOP_VIEW_PAGER's 0, so the Handler's arg2 tells a song-info reply
	 * apart from the recommendation list.
	 */
	private static final int SONG_INDEX = 1 << 16;// 区分歌曲信息的下载，否则会冲掉音乐菜单的内容
	protected static final int MESSAGE_VIEWHOLDER_RESETBMP = 0x0101;
	protected static final int MESSAGE_CHANGE_TOP_PAGER = 0x0201;
	protected static final int MESSAGE_PLAY_SINGLE_SONGS = 0x0202;
	protected static final int MESSAGE_GET_SONG_INFO = 0x0203;
	protected static final int MESSAGE_PREPARE_PLAY_SONG = 0x0204;
	protected static final int MESSAGE_START_PLAY = 0x0205;
	private static final int MESSAGE_PREPARE_PLAY_SONG2 = 0x0206;

	/**
	 * Doubles as the download task index for the recommendation list and as the page the
	 * auto-advance wraps back to.
	 */
	private static final int TOP_VIEW_PAGER = 0;
	/**
	 * Cap on cells per middle grid; also the stride of the grid image tags that
	 * RecommendClickListener splits back into section and cell.
	 */
	private static final int MAX_ITEM = 4;
	private static final int MAX_BUTTOM_ITEM = 3;
	private ViewPager vpMusicPager;
	private TopPagerAdapter mAdapter;
	private List<View> mTopPagerList;
	private LinearLayout circleIndicator;
	private LinearLayout llRecommend;
	private List<RecommendItemAdapter> mItemAdapter;
	private List<MediaRecommendInfo> mRecommendList;
	/**
	 * Copy of the first section's items, indexed by the top pager ImageView tags that
	 * TopPhotoClick reads.
	 */
	private List<MediaRecommendInfo.MediaRecommendItem> item;
	private List<ButtomViewHolder> mButtomHolders;
	private TextView tvButtomTitle;
	/**
	 * Songs handed to MusicPlayUtils.playSong; each song-info path resets it to a single entry.
	 */
	private List<MusicSongInfo> mSongList;
	private String mSongId;
	protected MusicPlayUtils mPlayUtil;
	private boolean mIsPlayAll;
	private ImageOptions options;
	private XDnldThreadPool mDnldThread;
	/**
	 * Index of the visible top page, updated on swipes and advanced by MESSAGE_CHANGE_TOP_PAGER.
	 */
	private int mCurrentPic;
	private RelativeLayout rlWatting;
	/**
	 * Set when goDownOnePage queues the list download; cleared by any what == 1 reply whatever its
	 * status, and in onDestroyView. MESSAGE_GET_SONG_INFO only checks it.
	 */
	private boolean isDownLoading = false;

	/**
	 * Holds the last recommendation JSON and the time it arrived; refilled on each successful list
	 * download.
	 */
	private CacheHolder mCacheHolder;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_music_room, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		vpMusicPager = (ViewPager) view.findViewById(R.id.vp_music_room);
		circleIndicator = (LinearLayout) view
				.findViewById(R.id.ll_circle_indicator);
		rlWatting = (RelativeLayout) view.findViewById(R.id.rl_waitting);
		llRecommend = (LinearLayout) view.findViewById(R.id.ll_recommend);
		// Placeholder shown while a grid or bottom-row image loads and when it fails.
		options = new ImageOptions.Builder()
				.setLoadingDrawableId(R.drawable.icon_no_pic_long)
				.setFailureDrawableId(R.drawable.icon_no_pic_long).build();
		Button btnSinger = (Button) view.findViewById(R.id.btn_singer);
		Button btnAlbum = (Button) view.findViewById(R.id.btn_album);
		Button btnTopList = (Button) view.findViewById(R.id.btn_top_list);
		MenuClickListener menuClick = new MenuClickListener();
		btnSinger.setOnClickListener(menuClick);
		btnAlbum.setOnClickListener(menuClick);
		btnTopList.setOnClickListener(menuClick);
		mButtomHolders = new ArrayList<MusicRoomFragment.ButtomViewHolder>();
		vpMusicPager.setOnPageChangeListener(new MusicPagerChangerListener());
		mItemAdapter = new ArrayList<MusicRoomFragment.RecommendItemAdapter>();
		mRecommendList = new ArrayList<MediaRecommendInfo>();
		mTopPagerList = new ArrayList<View>();
		mAdapter = new TopPagerAdapter();
		vpMusicPager.setAdapter(mAdapter);

		// Each view gets its own download pool; goDownOnePage and MESSAGE_GET_SONG_INFO queue
		// tasks on it and onDestroyView stops it.
		mDnldThread = new XDnldThreadPool();
		mDnldThread.startTask();

		mCacheHolder = new CacheHolder();
		// Returns false so the ViewPager still receives the gesture; the listener only pauses
		// auto-advance while a finger is down or moving and, on any other action such as UP or
		// CANCEL, queues the next advance 5 seconds later.
		vpMusicPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					mHandler.removeMessages(MESSAGE_CHANGE_TOP_PAGER);
					break;

				default:
					mHandler.sendEmptyMessageDelayed(MESSAGE_CHANGE_TOP_PAGER,
							5000);
					break;
				}
				return false;
			}
		});
		mCurrentPic = 0;
		
		long mCurTime = System.currentTimeMillis();
		// Five minutes is 300000 ms; a holder whose time is still 0 counts as stale, so a download
		// is requested and the waiting overlay stays up until refreshUI hides it.
		if (mCurTime - mCacheHolder.getCacheTime() > 5 * 60 * 1000) {
			showWaittingProcess();
			goDownOnePage();
		} else {
			refreshUI(mCacheHolder.getCacheString());
		}
	}
	
	@Override
	public void onDestroyView() {
		// onViewCreated starts a new pool and the pager timer again.
		mHandler.removeCallbacksAndMessages(null);
		// Stopping and nulling the pool makes goDownOnePage do nothing until onViewCreated builds
		// a new one; resetting the flag lets that next request through.
		if (mDnldThread != null) {
			mDnldThread.stopTask();
			mDnldThread = null;
		}
		isDownLoading = false;
		super.onDestroyView();
	}

	/**
	 * Parses into a temporary list before copying it in, then rebuilds every section from
	 * mRecommendList, hides the overlay and starts the 5-second auto-advance.
	 */
	private void refreshUI(String txtJson) {
		List<MediaRecommendInfo> list = new ArrayList<MediaRecommendInfo>();
		mRecommendList.clear();
		MusicParser.parseRecommendMediaList(txtJson, list);
		mRecommendList.addAll(list);
		refreshRecomendPager();
		HideWaittingProcess();
		if (mHandler != null) {
			mHandler.sendEmptyMessageDelayed(MESSAGE_CHANGE_TOP_PAGER, 5000);
		}
	}

	private void showWaittingProcess() {
		rlWatting.setVisibility(View.VISIBLE);
	}

	private void HideWaittingProcess() {
		rlWatting.setVisibility(View.GONE);
	}
	
	private void goDownOnePage() {
		if (isDownLoading == false && mDnldThread != null) {
			isDownLoading = true;
			// The language flag picks the recommendation API; the reply comes back to mHandler as
			// what == 1 with arg2 == TOP_VIEW_PAGER.
			mDnldThread.addDownloadTask(mHandler, ApiUtils.getRecommendApi(LanguageUtils.isZh(getContext())), TOP_VIEW_PAGER, 1);
		}
	}

	/**
	 * Bottom holders and grid adapters are cleared first because their positions index the list
	 * being rebuilt.
	 */
	protected void refreshRecomendPager() {
		llRecommend.removeAllViews();
		mButtomHolders.clear();
		mItemAdapter.clear();
		// Section 0 feeds the top pager, the last section feeds the bottom list and anything
		// between becomes a grid; with 3 sections, indexes 0, 1 and 2 go to top, middle and
		// bottom. A single section only fills the top pager because i == 0 is tested first.
		if (mRecommendList != null)
			for (int i = 0; i < mRecommendList.size(); i++) {
				if (i == 0) {
					setTopViewPager(mRecommendList.get(i));
				} else if (i < mRecommendList.size() - 1) {
					setMiddlePager(mRecommendList.get(i), i);
				} else if (i == mRecommendList.size() - 1) {
					setBottomPager(mRecommendList.get(i), i);
				}
			}
	}

	private void setTopViewPager(MediaRecommendInfo info) {
		// Refilled in place from the first section; the tag on each page image indexes this list.
		if (item == null) {
			item = new ArrayList<MediaRecommendInfo.MediaRecommendItem>();
		} else {
			item.clear();
		}
		item.addAll(info.RecommendItemList);
		mTopPagerList.clear();
		circleIndicator.removeAllViews();
		for (int i = 0; i < item.size(); i++) {
			ImageView img = new ImageView(getActivity());
			img.setFocusable(true);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setTag(i);
			img.setOnClickListener(new TopPhotoClick());
			String url = item.get(i).img;
			// Only URLs containing "http" are bound; other pages stay blank but still count as
			// pages and dots.
			if (url != null && url.contains("http")) {
				try {
					int index = indexOfChineseCharacter(url);
					if (index != -1) {
						String head = url.substring(0, index);
						String tail = url.substring(index, url.length());
						url = head + URLEncoder.encode(tail, "utf-8");
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				x.image().bind(img, url);
			}
			mTopPagerList.add(img);
			View circle = new View(getContext());
			// Dots are 12 by 12 pixels, each after the first set 10 pixels right of the previous
			// one.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);
			if (i > 0) {
				params.leftMargin = 10;
			}
			circle.setLayoutParams(params);
			circle.setBackgroundResource(R.drawable.circle_dots_selector);
			circleIndicator.addView(circle);
		}
		// Only the first dot starts enabled, matching the pager's first page; onPageSelected moves
		// it afterwards.
		for (int i = 0; i < circleIndicator.getChildCount(); i++) {
			circleIndicator.getChildAt(i).setEnabled(i == 0);
		}
		// Tells the ViewPager that mTopPagerList changed so getCount and instantiateItem see the
		// new images.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Each middle section gets its own header and grid; the header's tag is the section index that
	 * ButtonMoreClickListener forwards.
	 */
	private void setMiddlePager(MediaRecommendInfo info, int position) {
		View view = View.inflate(getContext(), R.layout.recommend_top_item,
				null);
		llRecommend.addView(view);
		TextView tvTitle = (TextView) view
				.findViewById(R.id.tv_recommend_title);
		LinearLayout btnMore = (LinearLayout) view
				.findViewById(R.id.ll_recommend_more);
		btnMore.setTag(position);
		btnMore.setOnClickListener(new ButtonMoreClickListener());
		tvTitle.setText(info.title);
		GridView gvRecommend = (GridView) view.findViewById(R.id.gv_recommend);
		RecommendItemAdapter adapter = new RecommendItemAdapter(position);
		mItemAdapter.add(adapter);
		gvRecommend.setAdapter(adapter);
	}

	private void setBottomPager(MediaRecommendInfo info, int position) {
		// This local list shadows the top-pager field of the same name.
		List<MediaRecommendInfo.MediaRecommendItem> item = info.RecommendItemList;
		View viewTitle = View.inflate(getContext(),
				R.layout.buttom_recommend_title, null);
		LinearLayout btnMore = (LinearLayout) viewTitle
				.findViewById(R.id.ll_more);
		btnMore.setTag(position);
		btnMore.setOnClickListener(new ButtonMoreClickListener());
		tvButtomTitle = (TextView) viewTitle.findViewById(R.id.tv_title);
		tvButtomTitle.setText(info.title);
		llRecommend.addView(viewTitle);
		// Builds up to MAX_BUTTOM_ITEM (3) rows, fewer when the last section has fewer items.
		// Each row's tag is its index in that list, which ButtomRecommendClickListener reads back.
		for (int i = 0; i < MAX_BUTTOM_ITEM && i < item.size();) {
			View view = View.inflate(getContext(),
					R.layout.buttom_recommend_item, null);
			view.setTag(i);
			view.setOnClickListener(new ButtomRecommendClickListener());
			llRecommend.addView(view);
			ButtomViewHolder holder = new ButtomViewHolder();
			holder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
			holder.tvIntro = (TextView) view.findViewById(R.id.tv_intro);
			holder.image = (ImageView) view
					.findViewById(R.id.iv_recommend_image);
			holder.tvTitle.setText(item.get(i).stitle);
			String url = item.get(i).img;
			// Same CJK encoding as the top pager but without the "http" check; a null img gives -1
			// and is passed on unchanged.
			try {
				int index = indexOfChineseCharacter(url);
				if (index != -1) {
					String head = url.substring(0, index);
					String tail = url.substring(index, url.length());
					url = head + URLEncoder.encode(tail, "utf-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			final ButtomViewHolder h = holder;
			// A separate request per row fetches that item's song list only to fill the intro
			// text; the callback writes through the final copy h, and cancel or error leaves the
			// intro unset.
			x.http().get(new RequestParams(ApiUtils.getApiGeDanSongList(item
					.get(i).sid)), new CommonCallback<String>() {

				@Override
				public void onCancelled(CancelledException cex) {

				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {

				}

				@Override
				public void onFinished() {

				}

				@Override
				public void onSuccess(String txtJson) {
					JSONObject jsobj;
					try {
						jsobj = new JSONObject(txtJson);

						// optString returns an empty string when "tag" is absent, so in that case
						// the intro is set to empty text.
						String tag = jsobj.optString("tag");
						if (tag != null) {
							h.tvIntro.setText(tag);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			x.image().bind(holder.image, url, options);
			mButtomHolders.add(holder);
			i++;
		}
	}

	// 返回第一个汉字的位置，没有则返回 -1
	private int indexOfChineseCharacter(String chineseStr) {
		// Null yields -1. The test accepts chars from 0x4E00 to 0x9FBB, inside the CJK Unified
		// Ideographs block; e.g. "ab中" returns 2.
		if (chineseStr != null) {
			char[] charArray = chineseStr.toCharArray();
			for (int i = 0; i < charArray.length; i++) {
				if ((charArray[i] >= 0x4e00) && (charArray[i] <= 0x9fbb)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The ViewPager adds each page view to its container on demand and removes it when it leaves
	 * range; the view itself serves as the page key.
	 */
	class TopPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mTopPagerList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mTopPagerList.get(position));
			return mTopPagerList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

	}

	class MusicPagerChangerListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

			// Keeping mCurrentPic in step with manual swipes makes the next auto-advance continue
			// from the page the user left.
			mCurrentPic = position;
			for (int i = 0; i < circleIndicator.getChildCount(); i++) {
				circleIndicator.getChildAt(i).setEnabled(i == position);
			}
		}

	}

	/**
	 * Adapter for one middle grid, bound to its section index in mRecommendList.
	 */
	private class RecommendItemAdapter extends BaseAdapter {

		private List<ViewHolder> mViewHolders = new ArrayList<ViewHolder>();
		private int mPosition;

		public RecommendItemAdapter(int position) {
			mPosition = position;
		}

		@Override
		public int getCount() {
			// Every middle section shows at most MAX_ITEM (4) cells, fewer when its
			// RecommendItemList holds fewer items.
			return Math.min(MAX_ITEM,
					mRecommendList.get(mPosition).RecommendItemList.size());
		}

		@Override
		public Object getItem(int position) {
			return mRecommendList.get(mPosition).RecommendItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is built each call but kept only when a new cell is inflated;
			// recycled cells take the holder stored in their tag.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = View.inflate(getContext(),
						R.layout.recommend_grid_item, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.iv_grid_img);
				holder.title = (TextView) convertView
						.findViewById(R.id.tv_gird_title);
				holder.image.setOnClickListener(new RecommendClickListener());
				holder.image.setOnTouchListener(new GridViewTouchListener());
				convertView.setTag(holder);
				mViewHolders.add(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Encodes section and cell in one number: section 2, cell 3 gives 2 * 4 + 3 = 11,
			// which RecommendClickListener splits back with / and %. This holds because getCount
			// keeps cells below MAX_ITEM.
			holder.position = mPosition * MAX_ITEM + position;
			holder.image.setTag(mPosition * MAX_ITEM + position);
			List<MediaRecommendInfo.MediaRecommendItem> item = mRecommendList
					.get(mPosition).RecommendItemList;
			String url = item.get(position).img;
			try {
				int index = indexOfChineseCharacter(url);
				if (index != -1) {
					String head = url.substring(0, index);
					String tail = url.substring(index, url.length());
					url = head + URLEncoder.encode(tail, "utf-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			x.image().bind(holder.image, url, options);
			holder.title.setText(item.get(position).stitle);
			return convertView;
		}

	}

	class ViewHolder {
		int position;
		ImageView image;
		TextView title;
	}

	class RecommendClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int position = (int) v.getTag();
			List<MediaRecommendInfo.MediaRecommendItem> info = mRecommendList
					.get(position / MAX_ITEM).RecommendItemList;
			MediaRecommendInfo.MediaRecommendItem item = info.get(position % MAX_ITEM);
			// Type "1" items are single songs fetched and played here; any other type opens
			// MusicMenuDetailActivity with the item's image, title, id and type.
			if (item.type.equalsIgnoreCase("1")) {
				downloadMusic(item.sid);
			} else {
				Intent intent = new Intent(getContext(),
						MusicMenuDetailActivity.class);
				intent.putExtra("recommend_img", item.img);
				intent.putExtra("recommend_title", item.stitle);
				intent.putExtra("recommend_id", item.sid);
				intent.putExtra("recommend_type", item.type);
				getContext().startActivity(intent);
			}
		}

	}

	class ButtomViewHolder {
		TextView tvTitle;
		TextView tvIntro;
		ImageView image;
	}

	class ButtomRecommendClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Rows belong to the last section, so the list is read from the end of mRecommendList
			// at click time; the tag is the row index set in setBottomPager.
			List<MediaRecommendInfo.MediaRecommendItem> item = mRecommendList
					.get(mRecommendList.size() - 1).RecommendItemList;
			int position = (int) v.getTag();
			// Unlike the grid path, this one also records the song id and clears play-all before
			// fetching the song.
			if (item.get(position).type.equalsIgnoreCase("1")) {
				mSongId = item.get(position).sid;
				mIsPlayAll = false;
				downloadMusic(item.get(position).sid);
			} else {
				Intent intent = new Intent(getContext(),
						MusicMenuDetailActivity.class);
				intent.putExtra("recommend_img", item.get(position).img);
				intent.putExtra("recommend_title", item.get(position).stitle);
				intent.putExtra("recommend_id", item.get(position).sid);
				intent.putExtra("recommend_type", item.get(position).type);
				getContext().startActivity(intent);

			}
		}

	}

	class ButtonMoreClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int position = (int) v.getTag();
			Intent intent = new Intent(getContext(), MusicMenuMoreActivity.class);
			// The extra is the section's index in the recommendation list.
			intent.putExtra("recommend_more", position);
			startActivity(intent);
		}

	}

	class GridViewTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returns false so the click listener still fires; the image darkens on press and
			// resets on release or cancel.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				changeLight((ImageView) v, -50);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				changeLight((ImageView) v, 0);
				break;

			default:
				break;
			}
			return false;
		}

	}

	private void changeLight(ImageView imageview, int brightness) {
		// The 4×5 matrix keeps each colour channel and adds brightness as its offset: -50 lowers
		// red, green and blue by 50 on the 0–255 scale, alpha is untouched, and 0 leaves the image
		// unchanged.
		ColorMatrix matrix = new ColorMatrix();
		matrix.set(new float[] { 1, 0, 0, 0, brightness, 0, 1, 0, 0,
				brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0 });
		imageview.setColorFilter(new ColorMatrixColorFilter(matrix));
	}

	class TopPhotoClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int position = (int) v.getTag();
			// The tag is the page's index into item, set in setTopViewPager.
			MediaRecommendInfo.MediaRecommendItem recommend = item.get(position);
			if (recommend.type.equalsIgnoreCase("1")) {
				mSongId = recommend.sid;
				mIsPlayAll = false;
				downloadMusic(recommend.sid);
			} else {
				Intent intent = new Intent(getContext(),
						MusicMenuDetailActivity.class);
				intent.putExtra("recommend_img", recommend.img);
				intent.putExtra("recommend_title", recommend.stitle);
				intent.putExtra("recommend_id", recommend.sid);
				intent.putExtra("recommend_type", recommend.type);
				getContext().startActivity(intent);
			}
		}

	}

	/**
	 * Bound to the looper of the thread that constructs the fragment; download replies, timers and
	 * playback steps are all handled there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 下载线程的回调，arg2 为添加任务时的索引
				isDownLoading = false;
				switch (msg.arg1) {
				case XDnldThreadPool.DOWNLOAD_SUCCESS:
					// Any arg2 other than SONG_INDEX is the recommendation list, cached with the
					// current time and rendered; a SONG_INDEX reply replaces mSongList with the
					// one parsed song.
					if (msg.arg2 != SONG_INDEX) {
						String txtJson = (String) msg.obj;
						long time = System.currentTimeMillis();
						mCacheHolder.setCacheString(txtJson);
						mCacheHolder.setCacheTime(time);
						refreshUI(txtJson);
					} else {
						String txtJson = (String) msg.obj;
						if (mSongList == null) {
							mSongList = new ArrayList<MusicSongInfo>();
						} else {
							mSongList.clear();
						}
						MusicSongInfo songInfo = new MusicSongInfo();
						songInfo.parse(txtJson);
						mSongList.add(songInfo);
						mHandler.sendEmptyMessageDelayed(MESSAGE_PLAY_SINGLE_SONGS, 100);
					}
					break;
				default:
					break;
				}
				break;
			case MESSAGE_PREPARE_PLAY_SONG:
				// Created once and kept; MusicPlayUtils reports back to this Handler with
				// MESSAGE_START_PLAY.
				if (mPlayUtil == null) {
					mPlayUtil = new MusicPlayUtils(getActivity(), mHandler,
							MESSAGE_START_PLAY);
				}

				// Without a valid device the dialog is skipped and MESSAGE_START_PLAY is sent
				// straight away with arg1 set to 0.
				if (mPlayUtil.isDeviceValid()) {
					mPlayUtil.showPlayDialog();
				} else {
					Message msg0 = mHandler.obtainMessage();
					msg0.arg1 = 0;
					msg0.what = MESSAGE_START_PLAY;
					mHandler.sendMessage(msg0);
				}
				break;

			case MESSAGE_CHANGE_TOP_PAGER:
				// Dropping queued copies first keeps a single pending advance when several paths
				// schedule one.
				mHandler.removeMessages(MESSAGE_CHANGE_TOP_PAGER);
				// Wraps after the last page: with 3 pages itemCount is 2, so page 2 goes back to
				// 0. With no pages itemCount is -1 and the index stays 0.
				int itemCount = mTopPagerList.size() - 1;
				if(mCurrentPic >= itemCount){
					mCurrentPic = TOP_VIEW_PAGER;
				} else {
					mCurrentPic++;
				}
				vpMusicPager.setCurrentItem(mCurrentPic);

				mHandler.sendEmptyMessageDelayed(MESSAGE_CHANGE_TOP_PAGER, 5000);
				break;
			case MESSAGE_GET_SONG_INFO:
				// mSongId must hold a number, since Long.valueOf throws otherwise; the reply
				// returns as what == 1 with arg2 SONG_INDEX.
				if (isDownLoading == false) {
					mDnldThread.addDownloadTask(mHandler, ApiUtils.getApiSongInfo(Long.valueOf(mSongId)), SONG_INDEX, 1);
				}
				break;
			case MESSAGE_START_PLAY:
				// Plays from index 0 of mSongList; arg1 comes from MusicPlayUtils or is 0 from the
				// invalid-device branch.
				mPlayUtil.playSong(mSongList, 0, msg.arg1, mIsPlayAll);
				break;
			}
		}
	};


	class MenuClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// An id other than the three buttons leaves the intent without a target class.
			switch (v.getId()) {
			case R.id.btn_singer:
				intent.setClass(getContext(), SingerActivity.class);
				break;
			case R.id.btn_album:
				intent.setClass(getContext(), GeDanActivity.class);
				break;
			case R.id.btn_top_list:
				intent.setClass(getContext(), TopListActivity.class);
				break;
			default:
				break;
			}
			getContext().startActivity(intent);
		}

	}

	public void downloadMusic(final String sid) {
		// Integer.parseInt throws NumberFormatException for an id that is not a decimal int, so
		// such ids fail before any request is made.
		long id = Integer.parseInt(sid);
		Log.i("123", ApiUtils.getApiSongInfo(id));
		// Only onSuccess acts; cancel and error leave the current song list as it was.
		x.http().get(new RequestParams(ApiUtils.getApiSongInfo(id)),
				new CommonCallback<String>() {

			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {

			}

			@Override
			public void onFinished() {

			}

			@Override
			public void onSuccess(String result) {
				MusicSongInfo info = new MusicSongInfo();
				info.parse(result);

				// The list is reused and cut to this one song, with play-all off, before playback
				// is prepared through the Handler.
				if (mSongList == null)
					mSongList = new ArrayList<MusicSongInfo>();
				mSongList.clear();
				mSongList.add(info);
				mIsPlayAll = false;
				
				mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
			}
		});
	}

	/**
	 * Forwards a downloaded bitmap and its position to the Handler as MESSAGE_VIEWHOLDER_RESETBMP,
	 * recycling the bitmap only when there is no Handler.
	 */
	public class OnMediaPictureDownloadListener implements
	PictureDownload.OnPictureDownloadListener {

		@Override
		public void onPictureDownload(Integer position, Bitmap bmp) {
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = MESSAGE_VIEWHOLDER_RESETBMP;
				msg.obj = bmp;
				msg.arg1 = position;
				mHandler.sendMessage(msg);
			} else {
				bmp.recycle();
			}
		}

	}

	/**
	 * Starts as an empty string with time 0; both values are overwritten together on each
	 * successful list download.
	 */
	class CacheHolder {
		String txtJson;
		long cacheTime;
		public CacheHolder() {
			txtJson = "";
			cacheTime = 0;
		}

		public void setCacheString(String cache) {
			txtJson = cache;
		}

		public String getCacheString() {
			return txtJson;
		}

		public void setCacheTime(long time) {
			cacheTime = time;
		}

		public long getCacheTime() {
			return cacheTime;
		}
	}
}
