/*
 * Shows the songs of one chart entry: either a playlist loaded by id through a download thread
 * pool, or a set of songs loaded by an id list over HTTP, above an image header and a button
 * header. One main-thread Handler built in createHandler takes the asynchronous results: parsed
 * playlist JSON, the poster bitmap, the device-choice steps before play or download, and favorite
 * refreshes after an add or remove. Callers set mCurPosition and mIsPlayAll before posting
 * MESSAGE_PREPARE_PLAY_SONG or MESSAGE_PREPARE_DNLD, because the handler reads them later. Manage
 * mode swaps in ManagerAdapter, whose index-to-checked map drives batch play, download, favorite
 * and add-to-playlist from a bottom window. Both adapters read the same static list, so
 * mCurPosition and every map key are indexes into it.
 */
package com.ixbelia.soundbox.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIBase.OnIHTAPIInMainListener;
import com.ixbelia.headend.api.IHTAPIBase.OnIHTAPIListener;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.SongsBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.AddSongListWindow;
import com.ixbelia.soundbox.ui.window.AddSongsListWindow;
import com.ixbelia.soundbox.ui.window.FavorSingerDetailWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.ui.window.SingerManagerWindow;
import com.ixbelia.soundbox.utils.BitmapUtils;
import com.ixbelia.soundbox.utils.DownloadUtils;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.MusicDownUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.PictureDownload.OnPictureDownloadListener;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.XDnldThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class TopListDetailActivity extends HTBaseActivity implements OnItemClickListener, OnClickListener {

	/**
	 * Assigned in onCreate; the list view carries two header views, so its click positions are
	 * offset by two from list indexes.
	 */
	private static ListView lv = null;
	private static ImageView ivIcon = null;

	private final int MESSAGE_DELAY_SHOW = 256;
	private final int MESSAGE_VIEWHOLDER_RESETBMP = 257;
	private final int MESSAGE_SONGINFO_GETTED = 258;
	private static final int MESSAGE_PREPARE_PLAY_SONG = 259; // 准备播放歌曲
	private static final int MESSAGE_START_PLAY = 260; // 开始播放歌曲
	protected static final int MESSAGE_PREPARE_DNLD = 261; // 准备下载歌曲
	protected static final int MESSAGE_START_DNLD = 262; // 开始下载歌曲
	private final int MESSAGE_PLAY_SINGLE_SONGS = 512;
	/**
	 * Index into list, with header rows already removed, of the song that single-song play,
	 * download, share, favorite and add-to-playlist act on.
	 */
	private int mCurPosition;
	private final int PICTURE_BEGIN_INDEX = 65536; // 图片起始下标
	/**
	 * Checked songs gathered by play() in manage mode; they are played from index 0 rather than
	 * from mCurPosition.
	 */
	private ArrayList<MusicSongInfo> infos;
	private Button btnPlayAll;
	private Button btnFavor;
	private Button btnManager;
	/**
	 * Song data shared by both adapters; MusicParser fills it for playlists, and song() replaces
	 * its contents for id lists.
	 */
	private static List<MusicSongInfo> list;
	private static HotListDetailAdapter adapter;
	private String url = null;
	/**
	 * Set on the first playlist result so the poster is requested and the adapter notified only
	 * once.
	 */
	private boolean picDoad = false;
	/**
	 * Playlist id from the intent; favor() replaces a missing id with "-1", which the collect
	 * button then rejects.
	 */
	private String mSid = null;
	/**
	 * True while ManagerAdapter is on the list; it changes how row taps and the play buttons
	 * behave.
	 */
	private boolean isManager;
	private CheckBox cb;
	private ManagerAdapter managerAdapter;
	/**
	 * Whether the playlist itself is a favorite; it picks between removeFavor and addFavor.
	 */
	private boolean isFavor;
	/**
	 * Favorite state of the song at mCurPosition, read when the more window opens and used by
	 * addSongFavor to choose add or remove.
	 */
	private boolean isSongFavor;
	protected MusicDownUtils mDnldUtil;
	private XDnldThreadPool mDnldThread;
	/**
	 * Passed to playSong as its last argument: true for play-all and batch play, false for a
	 * single row.
	 */
	private boolean mIsPlayAll;
	private int notificationId = 0;
	private NotificationManager manager;
	private AddSongListWindow addSongListWindow;
	private Activity mActivity = this;
	private ShareWindow shareWindow;
	/**
	 * Image header at list position 0 and button header at position 1; their order fixes the
	 * offset used in onItemClick.
	 */
	private View imgHead;
	private View btnHead;
	private SingerManagerWindow managerWindow;
	private TextView tvSelectNum;
	private TextView tvSelectNum2;
	private AddSongsListWindow addsWindow;
	private Button btnPlayAll2;
	private Button btnFavor2;
	private Button btnManager2;
	private CheckBox cb2;
	private FavorSingerDetailWindow detailWindow;
	private Handler mHandler = null;
	/**
	 * Pinned copy of the button bar, shown only while the image header is scrolled out of view.
	 */
	private LinearLayout lLayout;
	// 图片下载工具
	private PictureDownload mPicDownload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Translucent status bar on API 19 and above, so the header image can draw under it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		setContentView(R.layout.activity_top_list_detail);
		setTitle(0, getIntent().getStringExtra("title"));
		mSid = getIntent().getStringExtra("hot_list_sid");
		mPicDownload = new PictureDownload(3);
		// Finished poster downloads come back through OnMediaPictureDownloadListener, which posts
		// them to mHandler.
		mPicDownload.setOnPictureDownloadListener(new OnMediaPictureDownloadListener());
		mPicDownload.delayExec(300);
		ivIcon = (ImageView) findViewById(R.id.iv_icon);
		lv = (ListView) findViewById(R.id.lv);
		btnPlayAll = (Button) findViewById(R.id.btn_start);
		btnFavor = (Button) findViewById(R.id.btn_collect);
		btnManager = (Button) findViewById(R.id.btn_manage);
		btnDownload = (Button) findViewById(R.id.btn_download);
		tvSelectNum = (TextView) findViewById(R.id.tv_select_num);
		// List and adapter must exist before initData, because the handler and the HTTP callback
		// write into them.
		list = new ArrayList<MusicSongInfo>();
		adapter = new HotListDetailAdapter(mActivity, list);
		lv.setAdapter(adapter);
		cb = (CheckBox) findViewById(R.id.cb);
		mDnldThread = new XDnldThreadPool();
		mDnldThread.startTask();
		imgHead = LayoutInflater.from(mActivity).inflate(R.layout.listview_image_head, null);
		btnHead = LayoutInflater.from(mActivity).inflate(R.layout.listview_btn_head, null);
		btnPlayAll2 = (Button) btnHead.findViewById(R.id.btn_play_all2);
		btnFavor2 = (Button) btnHead.findViewById(R.id.btn_cancle_favor2);
		btnManager2 = (Button) btnHead.findViewById(R.id.btn_manager2);
		cb2 = (CheckBox) btnHead.findViewById(R.id.cb2);
		tvSelectNum2 = (TextView) btnHead.findViewById(R.id.tv_select_num2);
		lLayout = (LinearLayout) findViewById(R.id.llayout);
		lv.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: at the top firstVisibleItem is 0 and the pinned bar is hidden; once the
				// image header scrolls off it is 1 or more and the bar shows.
				if (firstVisibleItem >= 1) {
					lLayout.setVisibility(View.VISIBLE);
				} else {
					lLayout.setVisibility(View.GONE);
				}
			}
		});
		// Added before any tap can happen; position 0 is the image and 1 is the buttons, so song i
		// sits at i + 2.
		lv.addHeaderView(imgHead);
		lv.addHeaderView(btnHead);
		lv.setOnItemClickListener(this);
		btnPlayAll.setOnClickListener(this);
		btnFavor.setOnClickListener(this);
		btnManager.setOnClickListener(this);
		cb.setOnClickListener(this);
		btnPlayAll2.setOnClickListener(this);
		btnFavor2.setOnClickListener(this);
		btnManager2.setOnClickListener(this);
		cb2.setOnClickListener(this);
		// Runs last because favor() sets text on btnFavor and btnFavor2, which must already be
		// looked up.
		initData();
	}

	/**
	 * Creates the handler if needed, starts loading songs, then sets the collect buttons from the
	 * stored playlist favorites.
	 */
	public void initData() {
		if (mHandler == null) {
			createHandler();
		}
		manager = (NotificationManager) mActivity.getSystemService(NOTIFICATION_SERVICE);
		refresh();
		favor();
	}

	private void favor() {
		// A null id is swapped for "-1" so Long.parseLong does not throw here.
		if (mSid == null)
			mSid = "-1";
		// Media type 2 is used with the playlist id throughout, and type 1 with song ids.
		isFavor = IHTUserMng.getInstance().isFavorMedia(2, Long.parseLong(mSid));
		btnFavor.setText(isFavor ? R.string.cancel_favor : R.string.add_favor);
		btnFavor2.setText(isFavor ? R.string.cancel_favor : R.string.add_favor);
	}

	@SuppressLint("HandlerLeak")
	private void createHandler() {
		// Built in onCreate on the main thread, so every case runs on the UI thread and may touch
		// views.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {

				// Playlist JSON from the task queued in refresh; parseSongList appends into list,
				// and a relative "poster" path gets the API prefix.
				case 1: {
					if (msg.obj != null) {
						MusicParser.parseSongList(msg.obj.toString(), list);
						if (!picDoad) {
							picDoad = true;
							try {
								String picUrl = new JSONObject(msg.obj.toString()).getString("poster");
								if (!picUrl.startsWith("http")) {
									picUrl = ApiUtils.HITINGA_API_PREFIX + picUrl;
								}
								// Key 0 is the one MESSAGE_VIEWHOLDER_RESETBMP checks in arg1
								// before setting the header image.
								mPicDownload.add(0, picUrl);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							adapter.notifyDataSetChanged();
						}
					}
				}
					break;

				case 204: // 创建播放队列成功
				{
					mPlayUtil.playSong(infos, 0, 0, true);
				}
					break;

				case MESSAGE_VIEWHOLDER_RESETBMP: // 头部图片下载完成
				{
					// Only the poster, key 0, is shown; it goes into the first child of the image
					// header.
					if (msg.arg1 == 0) {
						ImageView iv = (ImageView) ((ViewGroup) imgHead).getChildAt(0);
						BitmapUtils.setBitmap(mActivity, iv, (Bitmap) msg.obj);
					}
				}
					break;

				case MESSAGE_PREPARE_DNLD: // 选择下载设备对话框
				{
					// Created lazily with this handler and MESSAGE_START_DNLD; with no valid
					// device the dialog is skipped and MESSAGE_START_DNLD is posted with arg1 0.
					if (mDnldUtil == null) {
						mDnldUtil = new MusicDownUtils(mActivity, mHandler, MESSAGE_START_DNLD);
					}
					if (mDnldUtil.isDeviceValid())// 设备有效
					{
						mDnldUtil.showPlayDialog();

					} else {
						Message go = mHandler.obtainMessage();
						go.arg1 = 0;
						go.what = MESSAGE_START_DNLD;
						mHandler.sendMessage(go);
					}
				}
					break;

				case MESSAGE_START_DNLD: // 开始下载歌曲
				{
					// arg1 comes from the dialog or the 0 above and is passed to startDnldMusic
					// for the song at mCurPosition.
					int pos = msg.arg1;
					if (mDnldUtil.startDnldMusic(list.get(mCurPosition), null, pos)) {
						ToastSNS.show(mActivity, R.string.waiting);
					}
				}
					break;

				case MESSAGE_PREPARE_PLAY_SONG: // 准备播放歌曲
				{
					// Same pattern as downloading: a valid device shows the choice dialog,
					// otherwise MESSAGE_START_PLAY is posted at once with arg1 0.
					if (mPlayUtil == null) {
						mPlayUtil = new MusicPlayUtils(mActivity, mHandler, MESSAGE_START_PLAY);
					}
					if (mPlayUtil.isDeviceValid()) {
						mPlayUtil.showPlayDialog();

					} else {
						Message go = mHandler.obtainMessage();
						go.arg1 = 0;
						go.what = MESSAGE_START_PLAY;
						mHandler.sendMessage(go);
					}
				}
					break;

				case MESSAGE_START_PLAY: // 开始播放歌曲
				{
					// Normal mode plays list from mCurPosition. Manage mode first calls manager()
					// to leave the mode, which clears the map but not infos that play() built,
					// then plays infos from 0.
					if (!isManager) {
						mPlayUtil.playSong(list, mCurPosition, msg.arg1, mIsPlayAll);
					} else {
						manager();
						mPlayUtil.playSong(infos, 0, msg.arg1, mIsPlayAll);
					}
				}
					break;

				// Posted by updateFavor once favorites are fetched again; favor() re-reads the
				// playlist flag and relabels both buttons.
				case 26214:// 刷新用户喜爱列表后的消息
				{
					favor();
				}
					break;
				// Posted when addFavor's call ends; favorites are then fetched again so isFavor
				// follows.
				case 34952: {
					ToastSNS.show(mActivity, R.string.add_favor_success);
					updateFavor();
				}
					break;
				// Posted when removeFavor's call ends; same refetch as after an add.
				case 30583: {
					ToastSNS.show(mActivity, R.string.delete_success);
					updateFavor();
				}
					break;
				}
			}
		};
	}

	/**
	 * hot_type "2" loads a playlist by mSid through the thread pool, "1" loads songs by id list,
	 * and any other value loads nothing.
	 */
	public void refresh() {
		String type = getIntent().getStringExtra("hot_type");
		if (type.equals("2")) {// 歌单
			url = ApiUtils.getApiGeDanSongList(mSid);
			// Covers refresh being called before initData has made the handler.
			if (mHandler == null) {
				createHandler();
			}
			mDnldThread.addDownloadTask(mHandler, url, 0, 1);
		} else if (type.equals("1")) {// 歌曲
			song();
		}
	}

	private void song() {
		// hot_list_ids is a comma-separated id list; each part is passed unchanged to the
		// song-info request.
		String[] strs = getIntent().getStringExtra("hot_list_ids").split(",");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < strs.length; i++) {
			ids.add(strs[i]);
		}
		String img = getIntent().getStringExtra("hot_img_url");
		final ImageView iv = (ImageView) ((ViewGroup) imgHead).getChildAt(0);
		if (!img.startsWith("http")) {
			img = ApiUtils.HITINGA_API_PREFIX + img;
		}
		LogUtils.i(TopListDetailActivity.class, img);
		// xUtils binds the image to the header view, then onSuccess sets the bitmap again through
		// BitmapUtils; the cast expects a BitmapDrawable.
		x.image().bind(iv, img, new CommonCallback<Drawable>() {

			@Override
			public void onSuccess(Drawable result) {
				BitmapUtils.setBitmap(mActivity, iv, ((BitmapDrawable) result).getBitmap());
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {

			}

			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});
		x.http().get(new RequestParams(ApiUtils.getApiSongInfo(ids)), new CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				// The new result replaces the whole list; on error or cancel the list stays as it
				// was.
				SongsBean bean = new SongsBean(result);
				list.clear();
				list.addAll(bean.list);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {

			}

			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});
	}

	@Override
	protected String getCloseWarning() {
		return null;
	}

	@Override
	protected int getFragmentContainerId() {
		return 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending messages are dropped and mHandler is nulled, so later poster callbacks recycle
		// their bitmap instead of posting it.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		if (mPicDownload != null) {
			mPicDownload.release();
			mPicDownload = null;
		}
		if (mDnldThread != null) {
			mDnldThread.stopTask();
			mDnldThread = null;
		}
		if (mPlayUtil != null) {
			mPlayUtil.releaseRes();
		}
		if (managerWindow != null) {
			managerWindow.dismiss();
			managerWindow = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps on the two headers are ignored; example: list position 5 becomes song index 3.
		if (position < 2) {
			return;
		} else {
			position -= 2;
		}
		if (!isManager) {
			mCurPosition = position;
			mIsPlayAll = false;
			mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
		} else {
			// Toggle: an index not in the map becomes true, a present one is flipped, so unchecked
			// entries stay in the map as false.
			managerAdapter.map.put(position, managerAdapter.map.containsKey(position) ? !managerAdapter.map.get(position) : true);
			setSelectNum();
			managerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Actions of the per-row more window; each works on the song that HotListDetailAdapter.onClick
	 * stored in mCurPosition.
	 */
	private OnClickListener itemsOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The window is dismissed before any action, including those that open another window.
			detailWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_play: // 播放
			{
				mIsPlayAll = false;
				mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
			}
				break;
			case R.id.btn_download: // 下载
			{
				mHandler.sendEmptyMessage(MESSAGE_PREPARE_DNLD);
			}
				break;

			case R.id.btn_cancle_favor: // 收藏（取消收藏）
			{
				addSongFavor();
			}
				break;

			case R.id.btn_share: // 分享
			{
				share();
			}
				break;

			case R.id.btn_add2songlist: // 添加到歌单
			{
				addSongList();
			}
				break;
			}
		}

	};

	// 音乐播放工具
	protected MusicPlayUtils mPlayUtil;
	private Button btnDownload;
	/**
	 * Buttons of the manage-mode bottom window; each reads the checked entries of
	 * managerAdapter.map.
	 */
	private View.OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_favor: {
				List<MusicSongInfo> list = new ArrayList<>();
				for (Entry<Integer, Boolean> entry : managerAdapter.map.entrySet()) {
					if (entry.getValue()) {
						list.add(TopListDetailActivity.list.get(entry.getKey()));
					}
				}
				if (list.size() == 0) {
					return;
				}
				ToastSNS.show(mActivity, R.string.waiting);
				// Starts the add chain at the last checked song; favor(list, i) works down to
				// index 0.
				favor(list, list.size() - 1);
			}
				break;
			case R.id.btn_add: {
				showAddsWindow();
			}
				break;
			case R.id.btn_play: {
				mIsPlayAll = true;
				play();
			}
				break;
			case R.id.btn_download: {
				download();
			}
				break;
			}
		}

	};

	private void showMoreWindow() {
		if (detailWindow == null) {
			detailWindow = new FavorSingerDetailWindow(mActivity, itemsOnClick);
		}
		// Reads the song favorite with type 1 and stores it in isSongFavor, so addSongFavor knows
		// which way to go.
		MusicSongInfo info = list.get(mCurPosition);
		detailWindow.setTitle(info.name);
		isSongFavor = IHTUserMng.getInstance().isFavorMedia(1, info.id);
		detailWindow.setFavor(isSongFavor);
		detailWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
	}

	private void addSongFavor() {
		MusicSongInfo info = list.get(mCurPosition);
		// Copied before the async call so the toast matches the action started, even if
		// isSongFavor changes before the callback.
		final boolean favor = isSongFavor;
		if (isSongFavor == true) {
			MusicFavorInfo favorInfo = IHTUserMng.getInstance().findFavor(1, info.id);
			IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, favorInfo.favorId);
			remove.setOnIHTAPIInMainListener(new OnIHTAPIInMainListener() {

				@Override
				public void onIHTCallEndInMain(IHTAPIBase searcher) {
					updateSongFavor(favor);
				}
			});
			remove.startSearch();
		} else {
			IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, 1, info.id,
					info.name, info.posters, -1, null);
			add.setOnIHTAPIInMainListener(new OnIHTAPIInMainListener() {

				@Override
				public void onIHTCallEndInMain(IHTAPIBase searcher) {
					updateSongFavor(favor);
				}
			});
			add.startSearch();
		}
	}

	private void updateSongFavor(boolean isFavor) {
		// true means a remove was done, so the delete toast is shown; the favorites refetch has no
		// listener and posts nothing.
		ToastSNS.show(mActivity, isFavor ? R.string.delete_success : R.string.add_favor_success);
		IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
		get.startSearch();
	}

	private void addSongList() {
		if (addSongListWindow == null) {
			addSongListWindow = new AddSongListWindow(mActivity);
		}
		addSongListWindow.setMusicSong(list.get(mCurPosition));
		addSongListWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
	}

	private void download(MusicSongInfo mInfo) {

	}

	private void createNotification(Notification notification, String str) {

	}

	private void share() {
		if (shareWindow == null) {
			shareWindow = new ShareWindow(mActivity);
		}
		MusicSongInfo info = list.get(mCurPosition);
		// A song with no resources is shared with an empty URL string.
		String shareUrl = (info.reses.size() == 0) ? "" : info.reses.get(0).url;
		shareWindow.setShareContent(shareUrl, info.name, info.posters, 5);
		shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Either select-all box runs the same code, which keeps the two in step.
		case R.id.cb:
		case R.id.cb2:
			select(v);
			break;
		case R.id.btn_play_all2:
		case R.id.btn_start: { // 播放
			// Outside manage mode this plays the whole list from index 0; inside it plays only the
			// checked songs.
			if (!isManager) {
				mCurPosition = 0;
				mIsPlayAll = true;
				mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
			} else {
				play();
			}
		}
			break;

		case R.id.btn_cancle_favor2:
		case R.id.btn_collect: { // 收藏（取消收藏）
			// "-1" is the value favor() set for a missing playlist id.
			if (mSid.equals("-1")) {
				ToastSNS.show(mActivity, R.string.format_error);
				return;
			}
			if (isFavor) {
				removeFavor();
			} else {
				addFavor();
			}
		}
			break;

		case R.id.btn_manager2:
		case R.id.btn_manage: {
			manager();
		}
			break;
		}
	}

	private void select(View v) {
		// Mirrors the tapped box onto both boxes. Checked marks every index from 0 to size - 1;
		// unchecked clears the map.
		CheckBox cb = (CheckBox) v;
		this.cb.setChecked(cb.isChecked());
		cb2.setChecked(cb.isChecked());
		if (cb.isChecked()) {
			for (int i = 0; i < list.size(); i++)
				managerAdapter.map.put(i, true);
		} else {
			managerAdapter.map.clear();
		}
		setSelectNum();
		this.cb.setText(cb.isChecked() ? R.string.cancel : R.string.check_all);
		cb2.setText(cb.isChecked() ? R.string.cancel : R.string.check_all);
		managerAdapter.notifyDataSetChanged();
	}

	private void play() {
		// The map is a TreeMap, so songs enter the queue in ascending list order whatever order
		// they were checked in.
		infos = new ArrayList<>();
		for (Entry<Integer, Boolean> entry : managerAdapter.map.entrySet()) {
			if (entry.getValue()) {
				infos.add(list.get(entry.getKey()));
			}
		}
		if (infos.size() == 0) {
			ToastSNS.show(mActivity, R.string.play_select);
			return;
		} else {
			mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
		}
	}

	/**
	 * Row holder for ManagerAdapter; HotListDetailAdapter declares its own inner ViewHolder, which
	 * hides this one inside that class.
	 */
	private class ViewHolder {
		CheckBox cb;
		TextView tvName;
		TextView tvSinger;
	}

	/**
	 * Toggles manage mode and sets both button bars, the one in the header and the pinned one, the
	 * same way.
	 */
	private void manager() {
		if (!isManager) {
			isManager = true;
			if (managerAdapter == null) {
				managerAdapter = new ManagerAdapter();
			}
			lv.setAdapter(managerAdapter);
			showManagerWindow();
			btnManager.setText(R.string.cancel);
			btnPlayAll.setVisibility(View.GONE);
			btnFavor.setVisibility(View.GONE);
			cb.setVisibility(View.VISIBLE);
			btnManager2.setText(R.string.cancel);
			btnPlayAll2.setVisibility(View.GONE);
			btnFavor2.setVisibility(View.GONE);
			cb2.setVisibility(View.VISIBLE);
			// The counters must be visible before setSelectNum, which does nothing while
			// tvSelectNum is hidden.
			tvSelectNum.setVisibility(View.VISIBLE);
			tvSelectNum2.setVisibility(View.VISIBLE);
			setSelectNum();
		} else {
			cb.setChecked(false);
			cb2.setChecked(false);
			// Checks are cleared when leaving, so the next entry into manage mode starts with
			// nothing selected.
			managerAdapter.map.clear();
			isManager = false;
			managerWindow.dismiss();
			lv.setAdapter(adapter);
			btnManager.setText(R.string.Management);
			btnPlayAll.setVisibility(View.VISIBLE);
			btnFavor.setVisibility(View.VISIBLE);
			cb.setVisibility(View.GONE);
			btnManager2.setText(R.string.Management);
			btnPlayAll2.setVisibility(View.VISIBLE);
			btnFavor2.setVisibility(View.VISIBLE);
			cb2.setVisibility(View.GONE);
			tvSelectNum.setVisibility(View.GONE);
			tvSelectNum2.setVisibility(View.GONE);
		}
	}

	private void setSelectNum() {
		// Counts only true entries. Example: {0=true, 2=false, 5=true} shows the selected label
		// plus 2 and enables play; all false gives 0 and disables it.
		if (tvSelectNum.getVisibility() == View.VISIBLE) {
			int count = 0;
			for (Entry<Integer, Boolean> e : managerAdapter.map.entrySet()) {
				if (e.getValue())
					count++;
			}
			String selectedText = getString(R.string.selected);
			tvSelectNum.setText(selectedText + count);
			tvSelectNum2.setText(selectedText + count);
			if (managerWindow != null)
				if (count == 0) {
					managerWindow.setPlayEnable(false);
				} else {
					managerWindow.setPlayEnable(true);
				}
		}
	}

	private void showManagerWindow() {
		if (managerWindow == null) {
			managerWindow = new SingerManagerWindow(mActivity, listener);
		}
		managerWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	private class ManagerAdapter extends BaseAdapter {

		/**
		 * Keys are list indexes; entries set to false stay in the map, so its size is not the
		 * checked count.
		 */
		private Map<Integer, Boolean> map = new TreeMap<>();

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.content_singer_manager_list_item, parent,
						false);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvSinger = (TextView) convertView.findViewById(R.id.tv_singer);
			}
			// An index missing from the map shows unchecked.
			holder.cb.setChecked(map.containsKey(position) ? map.get(position) : false);
			holder.tvName.setText(list.get(position).name);
			holder.tvSinger.setText(list.get(position).singer);
			return convertView;
		}
	}

	private void addFavor() {
		// The call's result goes through mHandler, whose case shows the toast and refetches
		// favorites.
		IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, 2,
				Integer.parseInt(mSid), getIntent().getStringExtra("title"), url, -1, null);
		add.setOnIHTAPIListener(new OnIHTAPIListener() {

			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				mHandler.sendEmptyMessage(34952);
			}

			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {

			}
		});
		add.startSearch();
	}

	protected void download() {
		// Gathers the checked songs in index order; with none checked it shows a toast and
		// downloads nothing.
		List<MusicSongInfo> list = new ArrayList<>();
		for (Entry<Integer, Boolean> e : managerAdapter.map.entrySet()) {
			if (e.getValue()) {
				list.add(TopListDetailActivity.list.get(e.getKey()));
			}
		}
		if (list.size() == 0) {
			ToastSNS.show(mActivity, R.string.play_select);
			return;
		}
		DownloadUtils utils = new DownloadUtils();
		utils.download(mActivity, list);
	}

	protected void showAddsWindow() {
		if (addsWindow == null) {
			addsWindow = new AddSongsListWindow(mActivity);
		}
		// Same collection as download(); the window is created once and gets a new selection each
		// time.
		List<MusicSongInfo> list = new ArrayList<>();
		for (Entry<Integer, Boolean> entry : managerAdapter.map.entrySet()) {
			if (entry.getValue()) {
				list.add(TopListDetailActivity.list.get(entry.getKey()));
			}
		}
		if (list.size() == 0) {
			ToastSNS.show(mActivity, R.string.play_select);
			return;
		}
		addsWindow.setMusicSongs(list);
		addsWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Adds favorites one at a time: each completion starts the add for i - 1. Example: size 3 runs
	 * indexes 2, 1, 0, and only after 0 the toast shows and favorites are refetched.
	 */
	protected void favor(final List<MusicSongInfo> list, final int i) {
		MusicSongInfo info = list.get(i);
		IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, 1, info.id,
				info.name, info.posters, -1, null);
		add.setOnIHTAPIInMainListener(new OnIHTAPIInMainListener() {

			@Override
			public void onIHTCallEndInMain(IHTAPIBase searcher) {
				if (-1 == i - 1) {
					ToastSNS.show(mActivity, R.string.add_favor_success);
					IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
					get.startSearch();
					return;
				} else {
					favor(list, i - 1);
				}
			}
		});
		add.startSearch();
	}

	private void removeFavor() {
		// Looks up the stored favorite entry for the playlist to get the favorId that the remove
		// call needs.
		MusicFavorInfo info = IHTUserMng.getInstance().findFavor(2, Long.parseLong(mSid));
		IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, info.favorId);
		remove.setOnIHTAPIListener(new OnIHTAPIListener() {

			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				mHandler.sendEmptyMessage(30583);
			}

			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {

			}
		});
		remove.startSearch();
	}

	private void updateFavor() {
		// Refetches the user's favorites, then posts to the handler so favor() relabels the
		// collect buttons.
		IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
		get.setOnIHTAPIListener(new OnIHTAPIListener() {

			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				mHandler.sendEmptyMessage(26214);
			}

			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {

			}
		});
		get.startSearch();
	}

	/**
	 * Normal-mode adapter over list; its more icon opens the per-row window for that song.
	 */
	private class HotListDetailAdapter extends BaseAdapter implements OnClickListener {

		private Context context;
		private List<MusicSongInfo> songs = null;

		public HotListDetailAdapter(Context context, List<MusicSongInfo> list) {
			this.context = context;
			this.songs = list;
		}

		@Override
		public int getCount() {
			return songs.size();
		}

		@Override
		public Object getItem(int position) {
			return songs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(context).inflate(R.layout.hot_list_detail_item, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
				// The listener is attached once when the row is inflated; the adapter handles
				// every row's more icon.
				holder.getIvMore().setOnClickListener(this);
			}
			// The tag is reset on every bind because a recycled row can show a different position.
			holder.getIvMore().setTag(position);
			holder.getTvName().setText(songs.get(position).name);
			holder.getTvAuthor().setText(songs.get(position).singer);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Reads the index stored in getView, so itemsOnClick acts on the tapped row.
			mCurPosition = (Integer) v.getTag();
			showMoreWindow();
		}

		/**
		 * Looks up each child view on first use and keeps it for later binds.
		 */
		class ViewHolder {
			private View root;
			private TextView tvName;
			private TextView tvAuthor;
			private ImageView ivMore;

			public ViewHolder(View root) {
				this.root = root;
			}

			public ImageView getIvMore() {
				return ivMore == null ? ivMore = (ImageView) root.findViewById(R.id.iv_more) : ivMore;
			}

			public TextView getTvName() {
				return tvName == null ? tvName = (TextView) root.findViewById(R.id.tv_name) : tvName;
			}

			public TextView getTvAuthor() {
				return tvAuthor == null ? tvAuthor = (TextView) root.findViewById(R.id.tv_author) : tvAuthor;
			}
		}
	}

	// 图片下载监听类
	public class OnMediaPictureDownloadListener implements OnPictureDownloadListener {
		@Override
		public void onPictureDownload(Integer position, Bitmap bmp) {
			// mHandler is null once onDestroy has run; the bitmap is then recycled, since nothing
			// will show it.
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = MESSAGE_VIEWHOLDER_RESETBMP;
				msg.arg1 = position;
				msg.obj = bmp;
				mHandler.sendMessage(msg);

			} else {
				bmp.recycle();
			}
		}
	}
}
