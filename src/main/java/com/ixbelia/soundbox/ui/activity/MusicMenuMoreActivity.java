/*
 * Shows one section of the recommendation feed as a list and acts on its rows. onCreate reads the
 * section index from the intent and queues a download of the whole feed; the result comes back
 * through mHandler, which parses it and fills mRecommendItems for the adapter. Tapping a song row
 * fetches that song's details and passes a one-song list to MusicPlayUtils through a chain of
 * handler messages, while other rows open MusicMenuDetailActivity. Each row's more button opens
 * ContentMoreWindow for favoriting or sharing that row. mPosition is shared state: it first holds
 * the section index, then the row index of the last more-button tap.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIBase.OnIHTAPIListener;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.parser.MediaRecommendInfo;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.ContentMoreWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.LocalSongPlayWindow;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.XDnldThreadPool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class MusicMenuMoreActivity extends HTBaseActivity {
	private Activity mActivity;
	/**
	 * Parsed sections of the feed; only the entry at mPosition is shown.
	 */
	private List<MediaRecommendInfo> mRecommendInfo;
	/**
	 * Rows of the chosen section and the adapter's backing list, cleared and refilled on each
	 * successful download.
	 */
	private List<MediaRecommendInfo.MediaRecommendItem> mRecommendItems;
	/**
	 * Songs handed to the player; the single-song path replaces its contents with exactly one
	 * song.
	 */
	private List<MusicSongInfo> mSongList;
	private RecommendMore mAdapter;

	private ContentMoreWindow moreWindow;
	/**
	 * Section index from the intent extra, or -1 if absent; once a row's more button is tapped it
	 * holds that row's index, which showMoreWindow, addFavor, removeFavor and share all read.
	 */
	private int mPosition;
	/**
	 * Favorite state of the row in the more window, set in showMoreWindow and read by the favor
	 * button to choose between add and remove.
	 */
	private boolean isFavor;
	/**
	 * Keeps goDownRecommendList from queuing a second download while one is pending.
	 */
	private boolean isDownLoading;
	private ShareWindow shareWindow;
	private LocalSongPlayWindow playWindow;
	private XDnldThreadPool mDownLoad;

	private static final int MESSAGE_PLAY_SINGLE_SONGS = 0x0200;
	public static final int MESSAGE_PICTURE_DOWN_SUCCESS = 0x0101;
	protected static final int MESSAGE_PREPARE_PLAY_SONG = 0x0201;
	protected static final int MESSAGE_START_PLAY = 0x0202;
	/**
	 * Song id of the tapped row, read by the MESSAGE_PLAY_SINGLE_SONGS branch.
	 */
	private long sid;
	private boolean mIsPlayAll;
	protected MusicPlayUtils mPlayUtil; // 音乐播放工具类

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= 19) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		setContentView(R.layout.activity_music_menu_more);
		setTitle(0, "");
		mActivity = this;
		mPosition = getIntent().getIntExtra("recommend_more", -1);
		ListView lvReommendList = (ListView) findViewById(R.id.lv_simple);
		if (mRecommendInfo == null)
			mRecommendInfo = new ArrayList<MediaRecommendInfo>();
		if (mRecommendItems == null)
			mRecommendItems = new ArrayList<MediaRecommendInfo.MediaRecommendItem>();

		mAdapter = new RecommendMore();
		lvReommendList.setAdapter(mAdapter);
		lvReommendList.setOnItemClickListener(new RecommendItemClick());
		// The pool is started before goDownRecommendList queues its task, and onDestroy stops it.
		mDownLoad = new XDnldThreadPool();
		mDownLoad.startTask();
		isDownLoading = false;
		goDownRecommendList();
	}

	/**
	 * 下载推荐列表
	 */
	private void goDownRecommendList() {
		// The flag is cleared only when a successful, non-null result reaches the handler.
		if (!isDownLoading) {
			isDownLoading = true;
			// The feed URL depends on whether the app language is Chinese.
			String url = ApiUtils.getRecommendApi(LanguageUtils.isZh(getApplicationContext()));
			// The result comes back to mHandler as a message with what equal to 1 and arg1 holding
			// the download status.
			mDownLoad.addDownloadTask(mHandler, url, 0, 1);
		}
	}

	/**
	 * Handles both the feed download result and the play chain: MESSAGE_PLAY_SINGLE_SONGS fetches
	 * song info, MESSAGE_PREPARE_PLAY_SONG either shows the device play dialog or goes straight
	 * on, and MESSAGE_START_PLAY starts playback.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MESSAGE_PLAY_SINGLE_SONGS:
				x.http().get(new RequestParams(ApiUtils.getApiSongInfo(sid)), new CommonCallback<String>() {
					@Override
					public void onSuccess(String result) {
						// The response becomes one MusicSongInfo that replaces whatever mSongList
						// held, so playback starts from this song alone.
						MusicSongInfo songInfo = new MusicSongInfo();
						songInfo.parse(result);
						if (mSongList == null) {
							mSongList = new ArrayList<MusicSongInfo>();
						} else {
							mSongList.clear();
						}
						mSongList.add(songInfo);
						mIsPlayAll = false;
						sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG); // 播放歌曲
					}

					@Override
					public void onCancelled(CancelledException cex) {
					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
					}

					@Override
					public void onFinished() {
					}
				});
				break;
			case MESSAGE_PREPARE_PLAY_SONG:
				if (mPlayUtil == null) {
					// Built once and reused; it is given this handler and MESSAGE_START_PLAY as
					// its callback message.
					mPlayUtil = new MusicPlayUtils(mActivity, mHandler, MESSAGE_START_PLAY);
				}
				if (mPlayUtil.isDeviceValid()) {
					mPlayUtil.showPlayDialog();
				} else {
					// Without a valid device, play starts at once with arg1 = 0, the value the
					// MESSAGE_START_PLAY branch passes to playSong.
					Message go = mHandler.obtainMessage();
					go.arg1 = 0;
					go.what = MESSAGE_START_PLAY;
					mHandler.sendMessage(go);
				}
				break;
			case MESSAGE_START_PLAY:
				// Plays from index 0 of mSongList; arg1 comes from whichever path sent the
				// message.
				mPlayUtil.playSong(mSongList, 0, msg.arg1, mIsPlayAll);
				break;
			case 1:
				switch (msg.arg1) {
				case XDnldThreadPool.DOWNLOAD_SUCCESS:
					if (msg.obj != null) {
						isDownLoading = false;

						String jsonText = (String) msg.obj;
						List<String> titles = new ArrayList<String>();
						MusicParser.parseRecommendMediaList(jsonText, mRecommendInfo, titles);
						mRecommendItems.clear();
						// mPosition is still the section index here, so the intent must carry a
						// valid one: with the default -1 this get throws.
						mRecommendItems.addAll(mRecommendInfo.get(mPosition).RecommendItemList);
						// The same index selects the section title from titles.
						setTitle(0, titles.get(mPosition));
						mAdapter.notifyDataSetChanged();
					}
					break;
				case XDnldThreadPool.DOWNLOAD_FAILED:
					Log.e("xwk_text", "DownLoad Failed!!");
					break;
				}
				break;
			// Posted by addFavor when the add call ends, to fetch the favorites again.
			case 34952:
				upadateFavor();
				break;
			}
		};
	};
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {

			// Every branch ends by dismissing the more window.
			switch (v.getId()) {
			case R.id.btn_favor:// 收藏
				// 判断当前页面有无收藏置当前页
				if (!isFavor) {// 未收藏
					addFavor();
				} else { // 已经收藏
					removeFavor();
				}
				break;
			case R.id.btn_share:// 分享
				share();
				break;
			case R.id.btn_play:// 播放
			// Play and download in the more window only show a not-supported toast.
			case R.id.btn_download:// 下载
				ToastSNS.show(mActivity, mActivity.getResources().getString(R.string.text_nonsupport));
				break;
			}

			moreWindow.dismiss();
		}

	};

	private void showMoreWindow() {
		if (moreWindow == null)
			moreWindow = new ContentMoreWindow(mActivity, itemsOnClick);// 工具条
		moreWindow.setTitle(mRecommendItems.get(mPosition).stitle);
		MediaRecommendInfo.MediaRecommendItem item = mRecommendItems.get(mPosition);
		// type and sid must be numeric strings, or parsing throws NumberFormatException; the
		// result decides whether the favor button adds or removes.
		isFavor = IHTUserMng.getInstance().isFavorMedia(Integer.parseInt(item.type), Long.parseLong(item.sid));
		moreWindow.setFavor(isFavor);

		moreWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM
				| Gravity.FILL_HORIZONTAL, 0, 0);

	}

	/**
	 * 添加收藏
	 */
	private void addFavor() {
		MediaRecommendInfo.MediaRecommendItem item = mRecommendItems.get(mPosition);

		IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, Integer.parseInt(item.type),
				Long.parseLong(item.sid), item.stitle, item.img, -1, null);
		add.setOnIHTAPIListener(new OnIHTAPIListener() {

			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				// Goes through mHandler so the favorites list is fetched again after the add.
				mHandler.sendEmptyMessage(34952);
				ToastSNS.show(mActivity, R.string.add_favor_success);
			}

			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {

			}
		});
		add.startSearch();
	}

	/**
	 *移除收藏
	 */
	protected void removeFavor() {

		// Relies on the favorite being in IHTUserMng's cache, as showMoreWindow confirmed before
		// isFavor became true; a missing entry would leave info null.
		MusicFavorInfo info = IHTUserMng.getInstance().findFavor(
				Integer.parseInt(mRecommendItems.get(mPosition).type),
				Long.parseLong(mRecommendItems.get(mPosition).sid));
		IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, info.favorId);
		remove.setOnIHTAPIListener(new OnIHTAPIListener() {

			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				ToastSNS.show(mActivity, R.string.add_favor_failed);
				// After removal the favorites are fetched again, as upadateFavor does after an
				// add.
				IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
				get.startSearch();
			}

			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {

			}
		});
		remove.startSearch();
	}

	/**
	 * 更新收藏列表
	 */
	private void upadateFavor() {
		IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
		get.startSearch();
	}

	/**
	 *分享功能
	 */
	private void share() {
		if (shareWindow == null)
			shareWindow = new ShareWindow(mActivity);
		MediaRecommendInfo.MediaRecommendItem item = mRecommendItems.get(mPosition);
		// The row title serves as both the share title and the share text.
		shareWindow.setShareContent(item.stitle, item.stitle, item.img, 5);
		shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM
				| Gravity.FILL_HORIZONTAL, 0, 0);

	}

	/**
	 * Adapter over mRecommendItems that also handles the more-button taps of every row.
	 */
	class RecommendMore extends BaseAdapter implements View.OnClickListener {
		private ImageOptions options = new ImageOptions.Builder().setFailureDrawableId(
				R.drawable.icon_no_pic).setLoadingDrawableId(R.drawable.icon_no_pic).build();
		/**
		 * Every holder ever created, so setBitmap can find the view currently bound to a position.
		 */
		private List<ViewHolder> mHolderList = new ArrayList<ViewHolder>();
		private ViewHolder holder;

		@Override
		public int getCount() {
			return mRecommendItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mRecommendItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns true only if a holder now shows position and bmp is non-null; recycled holders
		 * match only their current row because getView updates their position.
		 */
		public boolean setBitmap(int position, Bitmap bmp) {
			boolean set = false;
			for (ViewHolder vh : mHolderList) {
				if (vh.position == position) {
					if (bmp != null) {
						vh.image.setImageBitmap(bmp);
						set = true;
					}
					break;

				}
			}
			return set;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mActivity, R.layout.recommend_more_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.image = (ImageView) convertView.findViewById(R.id.iv_recommend_img);
				holder.ivMore = (ImageView) convertView.findViewById(R.id.ibtn_single_edite);
				// One listener serves all rows; the row is told apart by the tag set below.
				holder.ivMore.setOnClickListener(this);
				convertView.setTag(holder);
				mHolderList.add(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Refreshed on every bind because recycled views move between rows.
			holder.position = position;
			holder.ivMore.setTag(position);
			holder.title.setText(mRecommendItems.get(position).stitle);
			String url = mRecommendItems.get(position).img;
			try {
				int chineseCharacterIndex = indexOfChineseCharacter(url);
				if (chineseCharacterIndex != -1) {
					String urlPrefix = url.substring(0, chineseCharacterIndex);
					String chineseUrl = url.substring(chineseCharacterIndex, url.length());
					chineseUrl = URLEncoder.encode(chineseUrl, "utf-8");
					url = urlPrefix + chineseUrl;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// xUtils loads the image asynchronously, showing icon_no_pic while loading and on
			// failure.
			x.image().bind(holder.image, url, options);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Stores the tapped row in the shared mPosition before the window reads it.
			mPosition = (Integer) v.getTag();
			showMoreWindow();
		}

	}

	class ViewHolder {
		int position;
		ImageView image;
		TextView title;
		ImageView ivMore;
	}

	class RecommendItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MediaRecommendInfo.MediaRecommendItem item = mRecommendItems.get(position);
			// Type "1" is played here as a single song; any other type opens the detail screen
			// with the row's image, title, id and type.
			if (item.type.equalsIgnoreCase("1")) {
				sid = Long.parseLong(item.sid);
				mIsPlayAll = false;
				mHandler.sendEmptyMessage(MESSAGE_PLAY_SINGLE_SONGS);
			} else {
				Intent intent = new Intent(mActivity, MusicMenuDetailActivity.class);
				intent.putExtra("recommend_img", item.img);
				intent.putExtra("recommend_title", item.stitle);
				intent.putExtra("recommend_id", item.sid);
				intent.putExtra("recommend_type", item.type);
				startActivity(intent);
			}
		}
	}

	/**
	 * Returns the index of the first char within U+4E00..U+9FBB, or -1 if there is none.
	 */
	private int indexOfChineseCharacter(String chineseStr) {
		char[] charArray = chineseStr.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			if (charArray[i] >= 0x4e00 && charArray[i] <= 0x9fbb) {

				return i;
			}
		}
		return -1;
	}

	/**
	 * Posts a downloaded picture to mHandler as MESSAGE_PICTURE_DOWN_SUCCESS, with the row in arg1
	 * and the bitmap in obj; null bitmaps are dropped.
	 */
	class RecommendPicDownListener implements PictureDownload.OnPictureDownloadListener {

		@Override
		public void onPictureDownload(Integer position, Bitmap bmp) {
			if (bmp != null) {
				Message msg = new Message();
				msg.what = MESSAGE_PICTURE_DOWN_SUCCESS;
				msg.arg1 = position;
				msg.obj = bmp;
				mHandler.sendMessage(msg);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the pool started in onCreate and drops the reference.
		if (mDownLoad != null) {
			mDownLoad.stopTask();
			mDownLoad = null;
		}
	}

	@Override
	protected String getCloseWarning() {
		return null;
	}

	@Override
	protected int getFragmentContainerId() {
		return 0;
	}
}
