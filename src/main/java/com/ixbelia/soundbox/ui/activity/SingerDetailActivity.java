/*
 * Shows one singer's songs in a paged list under an image header and a button header, and lets the
 * user play, download, favour, share or add songs to song menus. Pages are fetched through
 * XDnldThreadPool. Network results, picture downloads and play or download steps come back as
 * Messages to mHandler, which updates mSongList and the adapters on the main thread. mSongList
 * backs two adapters: MediaListViewAdapter for browsing and ManagerAdapter for multi-select, and
 * manager() swaps between them. The field info holds the song whose more button was last tapped,
 * and the popup actions read it afterwards.
 */
package com.ixbelia.soundbox.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIBase.OnIHTAPIInMainListener;
import com.ixbelia.headend.api.IHTAPIBase.OnIHTAPIListener;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.IHTAPIUserSongMenuGet;
import com.ixbelia.headend.api.IHTAPIUserSongMenuModify;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.api.parser.UserSongMenuItem;
import com.ixbelia.headend.api.parser.UserSongMenuItem.UserSongMenuMusicItem;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.Add2SongListWindow;
import com.ixbelia.soundbox.ui.window.AddSongListWindow;
import com.ixbelia.soundbox.ui.window.AddSongsListWindow;
import com.ixbelia.soundbox.ui.window.FavorSingerDetailWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.ui.window.SingerManagerWindow;
import com.ixbelia.soundbox.utils.BitmapUtils;
import com.ixbelia.soundbox.utils.DownloadUtils;
import com.ixbelia.soundbox.utils.LocalSongPlayWindow;
import com.ixbelia.soundbox.utils.MusicDownUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.XDnldThreadPool;
import com.ixbelia.soundbox.utils.XLanvitiaCom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SingerDetailActivity extends HTBaseActivity implements
		OnClickListener, OnItemClickListener {
	/**
	 * Private what-codes for mHandler; together with the protected codes below and the literal
	 * codes in the switch, they must all be distinct case labels.
	 */
	private final int MESSAGE_CONTINUE_DOWNLOAD = 0x0100;
	private final int MESSAGE_VIEWHOLDER_RESETBMP = 0x0101;
	private final int MESSAGE_DELAY_DOWNLOAD_BMP = 0x0102;
	private final int MESSAGE_RESET_PAGE = 0x0103;
	private final int MESSAGE_FAVOR_STAT_CHANGED = 0x0106;
	/**
	 * Key under which the singer image is queued in PictureDownload; the bitmap case in mHandler
	 * applies a bitmap only when arg1 equals this key.
	 */
	private final int ALBUM_IMAGE_DOWNLOAD_POSITION = 0x00100000;
	/**
	 * Rows requested per page; a page shorter than this marks the end of the list.
	 */
	private final int PAGE_SIZE = 20;
	private String mBaseUrl = null;
	private String mAlbumIconUrl = null;
	/**
	 * Zero-based page index sent as pn; 0 also selects the full-screen wait indicator instead of
	 * the load-more one.
	 */
	private int mCurPageNum = 0;
	private int mAlbumType = -1;
	/**
	 * When true, no ps or pn parameters are added and getView never schedules another page.
	 */
	private boolean mNotPage = false;
	/**
	 * Set once a page returns fewer than PAGE_SIZE rows or fails; after that gotoDownloadOnePage
	 * refuses every request.
	 */
	private boolean mIsEof = false;
	/**
	 * True from gotoDownloadOnePage until the page result is handled, so only one page request
	 * runs at a time.
	 */
	private boolean mIsDownloading = false;
	protected static final int MESSAGE_ADD_SONG_LIST_SUCCESS = 0;
	protected static final int MESSAGE_ADD2SONG_LIST = 0x0111;
	protected static final int MESSAGE_PREPARE_PLAY_SONG = 0x0107;
	protected static final int MESSAGE_START_PLAY = 0x0108;
	protected static final int MESSAGE_PREPARE_DNLD = 0x0109;
	protected static final int MESSAGE_START_DNLD = 0x0110;
	private NotificationManager manager;
	private int notificationId = 0;
	private Button btnManager;
	private Button btnManager2;
	private	Button	btnPallAll;
	private	Button	btnPallAll2;
	private	Button	btnDownload;
	private Button btnDownload2;
	private Button btnCancleFavor;
	private Button btnCancleFavor2;
	private CheckBox cb;
	private CheckBox cb2;
	private TextView tvSelectNum;
	private TextView tvSelectNum2;
	private View imgHead;
	private View btnHead;
	private ListView mItemListView;
	private ImageView mAlbumImageView;
	private List<MusicSongInfo> mSongList;
	private MediaListViewAdapter mItemListAdapter;
	private PictureDownload mPicDownload;
	private LinearLayout mWaitProgressInit;
	private LinearLayout mWaitProgressDownloadMore;
	private XDnldThreadPool mDnldThread;
	private Activity	mActivity = this;
	/**
	 * Start index in mSongList for browsing playback; play all resets it to 0.
	 */
	private int	mCurPosition;
	private long id;
	protected MusicDownUtils mDnldUtil;
	/**
	 * Song whose more button was last tapped; the more-window actions, sharing, single download
	 * and add-to-menu all read it.
	 */
	private MusicSongInfo info;
	private boolean isFavor;
	private boolean isSongFavor;
	private Add2SongListWindow addWindow;
	/**
	 * Snapshot of the user's song menus taken in showAdd2SongListDialog; the index chosen in that
	 * window is applied to this list.
	 */
	private ArrayList<UserSongMenuItem> mSongMenu;
	protected MusicPlayUtils mPlayUtil;
	private FavorSingerDetailWindow detailWindow;
	private ImageButton ibtnInfoDetail;
	/**
	 * True while the multi-select ManagerAdapter is shown.
	 */
	private boolean isManager;
	/**
	 * Passed to playSong; true for play all and manager playback, false for a single tapped song.
	 */
	private boolean mIsPlayAll;
	private ManagerAdapter mManagerAdapter;
	private RelativeLayout rlSongInfo;
	private LocalSongPlayWindow playWindow;
	private TextView tvSongInfo;
	private TextView tvSongName;
	private ImageView ivSongBg;
	/**
	 * Checked songs collected by play(); played from index 0 when playback starts in manager mode
	 * and for the message with what 204.
	 */
	private ArrayList<MusicSongInfo> list;
	private SingerManagerWindow managerWindow;
	private LinearLayout	lLayout;
	private ShareWindow shareWindow;
	private AddSongListWindow addSongListWindow;
	private AddSongsListWindow addsWindow;

	/**
	 * Every UI change runs here on the main thread; network callbacks, picture downloads and
	 * clicks post messages instead of touching views directly.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_ADD_SONG_LIST_SUCCESS: {
				UpdateSongMenu();
				ToastSNS.show(mActivity, R.string.add_favor_success);
			}
				break;
			// result of a song list page download
			case 1:
				switch (msg.arg1) {
				case XDnldThreadPool.DOWNLOAD_SUCCESS: {
					String txtJson = (String) msg.obj;
					List<MusicSongInfo> songList = new ArrayList<MusicSongInfo>();
					MusicParser.parseSongList(txtJson, songList);
					// A short page ends paging: with PAGE_SIZE 20, a page of 12 sets mIsEof, while
					// a full page of 20 leaves room for another request.
					if (songList.size() < PAGE_SIZE) {
						mIsEof = true;
					}
					if (songList.size() > 0) {
						mSongList.addAll(songList);
					}
					// notifyDataSetChanged rebuilds rows on a later layout pass, by which time
					// mIsDownloading is already false, so the last row can schedule the next page.
					mItemListAdapter.notifyDataSetChanged();
					mIsDownloading = false;
					hideWaitDialog();
				}
					break;
				// no more data
				case XDnldThreadPool.DOWNLOAD_FAILED: {
					// A failed request is treated as the end of the list, so no further pages are
					// tried.
					mIsEof = true;
					mItemListAdapter.notifyDataSetChanged();
					mIsDownloading = false;
					hideWaitDialog();
				}
					break;
				default:
					break;
				}
				break;
			case 204:
				// Plays the manager selection from index 0; arg1 is not read.
				mPlayUtil.playSong(list, 0, 0, true);
				break;

			case MESSAGE_FAVOR_STAT_CHANGED:
				mItemListAdapter.notifyDataSetChanged();
				break;

			case MESSAGE_CONTINUE_DOWNLOAD:
				gotoDownloadOnePage();
				break;
			case MESSAGE_VIEWHOLDER_RESETBMP: {
				Bitmap bmp = (Bitmap) msg.obj;

				// Only the singer image key is applied; the bitmap goes into the first child of
				// the image header view.
				if (ALBUM_IMAGE_DOWNLOAD_POSITION == msg.arg1) {
					ImageView iv = (ImageView) ((ViewGroup) imgHead)
							.getChildAt(0);
					BitmapUtils.setBitmap(mActivity, iv, bmp);
				}
			}
				break;
			case MESSAGE_DELAY_DOWNLOAD_BMP:
				// A null URL skips the download; otherwise the image is queued under the fixed
				// key.
				if (mAlbumIconUrl != null) {
					mPicDownload
							.add(ALBUM_IMAGE_DOWNLOAD_POSITION, mAlbumIconUrl);
				}
				break;
			case MESSAGE_PREPARE_PLAY_SONG:
				// Creates the play helper once, with MESSAGE_START_PLAY as its callback code. arg1
				// 8, sent from the more window, turns on the device list. Without a valid device,
				// MESSAGE_START_PLAY is posted at once with arg1 0 instead of showing the dialog.
				if (mPlayUtil == null) {
					mPlayUtil = new MusicPlayUtils(mActivity,
							mHandler, MESSAGE_START_PLAY);
				}
				if (msg.arg1 == 8) {
					mPlayUtil.setShowDevList(true);
				}
				if (mPlayUtil.isDeviceValid()) {
					mPlayUtil.showPlayDialog();
				} else {
					Message go = mHandler.obtainMessage();
					go.arg1 = 0;
					go.what = MESSAGE_START_PLAY;
					mHandler.sendMessage(go);
				}
				break;
			case MESSAGE_START_PLAY:
				// arg1 is passed through to playSong. In manager mode manager() runs first, which
				// leaves manager mode and clears the selection map, and then the already collected
				// list plays from index 0.
				Log.e("xwk_text", "mSongList size " + mSongList.size()
						+ "position " + mCurPosition);
				if (!isManager)
					mPlayUtil.playSong(mSongList, mCurPosition, msg.arg1,
							mIsPlayAll);
				else {
					manager();
					mPlayUtil.playSong(list, 0, msg.arg1,
							mIsPlayAll);
				}

				break;
			case MESSAGE_START_DNLD:
				// Downloads info, the song from the more window, with arg1 as the position
				// argument; the waiting toast shows only when startDnldMusic returns true.
				int pos = msg.arg1;
				if (mDnldUtil.startDnldMusic(info, null, pos)) {
					ToastSNS.show(mActivity, R.string.waiting);
				}
				break;
			case MESSAGE_PREPARE_DNLD:
				// Mirrors the play path: the download helper is created once with
				// MESSAGE_START_DNLD as its callback, and without a valid device the start message
				// is sent at once with arg1 0.
				if (mDnldUtil == null) {
					mDnldUtil = new MusicDownUtils(mActivity, this,
							MESSAGE_START_DNLD);
				}
				if (mDnldUtil.isDeviceValid()) {
					mDnldUtil.showPlayDialog();
				} else {
					Message go = this.obtainMessage();
					go.arg1 = 0;
					go.what = MESSAGE_START_DNLD;
					this.sendMessage(go);
				}
				break;
			case MESSAGE_ADD2SONG_LIST: {
				// arg1 is the row index chosen in the song menu window and indexes mSongMenu.
				ToastSNS.show(mActivity, R.string.waiting);
				add2SongList(msg.arg1);
			}
				break;
			// favor added
			case 34952: {
				// Both favour add paths, for the singer and for a single song, end here;
				// updateFavor reloads the favour list and then posts 26214 so the buttons are
				// relabelled.
				ToastSNS.show(mActivity, R.string.add_favor_success);
				updateFavor();
			}
				break;
			// favor removed
			case 30583: {
				ToastSNS.show(mActivity, R.string.delete_success);
				updateFavor();
			}
				break;
			// favor list refreshed
			case 26214:
				favor();
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds views, the two list headers and the helpers, then starts loading through
		// initData; onItemClick relies on exactly these two headers being added.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singer_detail);
		// On KitKat and later the status bar is made translucent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		setTitle(0, getIntent().getStringExtra("singer"));
		mItemListView = (ListView) findViewById(R.id.lv_song_list);
		mWaitProgressInit = (LinearLayout) findViewById(R.id.mediaItemListWaitforInit);
		mWaitProgressDownloadMore = (LinearLayout) findViewById(R.id.mediaItemListMoreDowning);
		mAlbumImageView = (ImageView) findViewById(R.id.iv_song_photo);
		tvSelectNum = (TextView) findViewById(R.id.tv_select_num);
		cb = (CheckBox) findViewById(R.id.cb);
		mSongList = new ArrayList<MusicSongInfo>();
		mItemListAdapter = new MediaListViewAdapter(mActivity);
		mItemListView.setAdapter(mItemListAdapter);
		mItemListView.setOnItemClickListener(this);
		// Loaded pictures reach OnMediaPictureDownloadListener, which forwards them to mHandler.
		mPicDownload = new PictureDownload(3);
		mPicDownload
				.setOnPictureDownloadListener(new OnMediaPictureDownloadListener());
		mPicDownload.delayExec(300);

		// The page thread is started here, before initData calls gotoDownloadOnePage.
		mDnldThread = new XDnldThreadPool();
		mDnldThread.startTask();
		
		btnManager = (Button) findViewById(R.id.btn_manager);
		btnPallAll = (Button) findViewById(R.id.btn_play_all);
		btnDownload = (Button) findViewById(R.id.btn_download);
		btnCancleFavor = (Button) findViewById(R.id.btn_cancle_favor);
		lLayout = (LinearLayout) findViewById(R.id.llayout);
		imgHead = LayoutInflater.from(mActivity).inflate(R.layout.listview_image_head, null);
		btnHead = LayoutInflater.from(mActivity).inflate(R.layout.listview_btn_head, null);
		
		// The button header repeats the top controls; every action updates both copies so they
		// stay in step.
		cb2 = (CheckBox) btnHead.findViewById(R.id.cb2);
		btnManager2 = (Button) btnHead.findViewById(R.id.btn_manager2);
		btnPallAll2 = (Button) btnHead.findViewById(R.id.btn_play_all2);
		btnCancleFavor2 = (Button) btnHead.findViewById(R.id.btn_cancle_favor2);
		tvSelectNum2 = (TextView) btnHead.findViewById(R.id.tv_select_num2);
		
		btnManager.setOnClickListener(this);
		btnPallAll.setOnClickListener(this);
		btnCancleFavor.setOnClickListener(this);
		cb.setOnClickListener(this);
		
		btnManager2.setOnClickListener(this);
		btnPallAll2.setOnClickListener(this);
		btnCancleFavor2.setOnClickListener(this);
		cb2.setOnClickListener(this);
		
		mItemListView.addHeaderView(imgHead);
		mItemListView.addHeaderView(btnHead);
		// lLayout is shown once the first visible item is past the image header at index 0, and
		// hidden while that header is on screen.
		mItemListView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (firstVisibleItem>=1) {
					lLayout.setVisibility(View.VISIBLE);
				}else {
					lLayout.setVisibility(View.GONE);
				}
			}
		});
		initData();
	}
	


	
	/**
	 * Reads the id and image URL from the intent, refreshes the favour buttons, clears the list
	 * and requests page 0. A non-empty image URL is queued 200 ms later through
	 * MESSAGE_DELAY_DOWNLOAD_BMP.
	 */
	public void initData(){
		manager = (NotificationManager) mActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// -1 is used when the intent carries no id.
		id = getIntent().getLongExtra("singer_id", -1);
		favor();
		mSongList.clear();
		mBaseUrl = ApiUtils.getApiSingerSongList(id);
		mAlbumIconUrl = getIntent().getStringExtra("singer_img");
		if (!mAlbumIconUrl.isEmpty()) {
			mHandler.sendEmptyMessageDelayed(MESSAGE_DELAY_DOWNLOAD_BMP, 200);
		}
		gotoDownloadOnePage();
	}

	/**
	 * Reads the cached favour state for type code 3 and the current id and labels both favour
	 * buttons to match; it runs at start and after each favour list reload.
	 */
	private void favor(){
		isFavor = IHTUserMng.getInstance().isFavorMedia(3, id);
		btnCancleFavor.setText(isFavor ? R.string.cancel_favor
				: R.string.add_favor);
		btnCancleFavor2.setText(!isFavor ? R.string.add_favor
				: R.string.cancel_favor);
	}
	
	/**
	 * Starts a song menu fetch with no listener attached.
	 */
	private void UpdateSongMenu(){
		IHTAPIUserSongMenuGet	get = new IHTAPIUserSongMenuGet(mActivity);
		get.startSearch();
	}
	
	/**
	 * Returns false and does nothing when the list has ended, the thread is missing or a request
	 * is in flight. Otherwise it marks the request in flight, shows the matching wait indicator
	 * and queues the URL for mCurPageNum, with the result posted to mHandler.
	 */
	private boolean gotoDownloadOnePage(){
		boolean isNewTask = false;
		if(mIsEof || mDnldThread == null || mIsDownloading)
			return isNewTask;
		mIsDownloading = true;
		showWaitDialog();
		mDnldThread.addDownloadTask(mHandler, getCurDownloadUrl(), mCurPageNum, 1);
		isNewTask = true;
		return isNewTask;
	}
	
	
	
	@Override
	protected String getCloseWarning() {
		return null;
	}

	@Override
	protected int getFragmentContainerId() {
		return 0;
	}
	
	/**
	 * Page 0 shows the full-screen indicator, later pages the load-more one; visibility is set
	 * only when it differs.
	 */
	private void showWaitDialog(){
		if (mCurPageNum == 0) {
			if (mWaitProgressInit.getVisibility() != View.VISIBLE) {
				mWaitProgressInit.setVisibility(View.VISIBLE);
			}
		} else {
			if (mWaitProgressDownloadMore.getVisibility() != View.VISIBLE) {
				mWaitProgressDownloadMore.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Hides both indicators, since callers do not track which one was shown.
	 */
	private void hideWaitDialog(){
		if (mWaitProgressDownloadMore.getVisibility() != View.GONE) {
			mWaitProgressDownloadMore.setVisibility(View.GONE);
		}

		if (mWaitProgressInit.getVisibility() != View.GONE) {
			mWaitProgressInit.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds ps and pn to the base URL unless paging is off; for page 2 the request carries ps=20
	 * and pn=2.
	 */
	private	String	getCurDownloadUrl(){
		String	apiUrl;
		apiUrl = mBaseUrl;
		if(!mNotPage){
			apiUrl = XLanvitiaCom.checkUrlKeyValue(apiUrl,
					"ps", Integer.toString(PAGE_SIZE));
			apiUrl = XLanvitiaCom.checkUrlKeyValue(apiUrl,
					"pn", Integer.toString(mCurPageNum));
		}
		Log.d("test", "--------------->getCurDownloadUrl:"+"apiUrl="+apiUrl);
		return	apiUrl;
	}
	
	/**
	 * Sends the chosen menu back with its full id list plus info's id appended: a menu holding ids
	 * 5 and 9, with info.id 12, is sent as 5,9,12, and an empty menu as just 12. mSongMenu must
	 * already be filled by showAdd2SongListDialog and position must index it.
	 */
	protected void add2SongList(int position) {
		String musics_str = null;
		List<UserSongMenuMusicItem> item = mSongMenu.get(position).mMusicItemList;
		for (int i = 0; i < item.size(); i++) {
			if (musics_str==null) {
				musics_str = Integer.toString(item.get(i).id);
			}else {
				musics_str = musics_str + "," + Integer.toString(item.get(i).id);
			}
		}
		if (musics_str==null) {
			musics_str = Long.toString(info.id);
		}else {
			musics_str = musics_str + "," + Long.toString(info.id);
		}
		
		UserSongMenuItem menu = mSongMenu.get(position);
		IHTAPIUserSongMenuModify modify = new IHTAPIUserSongMenuModify(mActivity, menu.id,
				menu.name, menu.desc, false,menu.imgurl, menu.tag, 
				musics_str, 0);
		modify.setOnIHTAPIListener(new OnIHTAPIListener() {
			
			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				if (searcher.isSuccess()) {
					// MESSAGE_ADD_SONG_LIST_SUCCESS leads to a menu refresh and a toast. It is
					// posted only when the call reports success.
					mHandler.sendEmptyMessage(MESSAGE_ADD_SONG_LIST_SUCCESS);
				}
			}
			
			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {
				
			}
		});
		modify.startSearch();
	}
	/**
	 * Reuses one more window, titles it with info's name and sets its favour state from the cache
	 * for type 1 and info.id; isSongFavor is kept for songAddFavor.
	 */
	private void showMoreWindow(){
		
		if (detailWindow == null) {
			detailWindow = new FavorSingerDetailWindow(mActivity,itemsOnClick);
		}
		detailWindow.setTitle(info.name);
		isSongFavor = IHTUserMng.getInstance().isFavorMedia(1, info.id);
		detailWindow.setFavor(isSongFavor);
		detailWindow.showAtLocation(mActivity.findViewById(R.id.main),
				Gravity.BOTTOM|Gravity.FILL_HORIZONTAL, 0, 0);
	}
	
	/**
	 * A new window is built each time over a fresh copy of the user's song menus from IHTUserMng.
	 */
	private	void	showAdd2SongListDialog(){
		mSongMenu = new ArrayList<UserSongMenuItem>();
		IHTUserMng.getInstance().getUserSongMenuList(mSongMenu);
		addWindow = new Add2SongListWindow(mActivity,additemsOnClick,listClick,mSongMenu);
		addWindow.showAtLocation(mActivity.findViewById(R.id.main),
				Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
	}
	/**
	 * Toggles the favour of info using isSongFavor from the last showMoreWindow. Removing looks up
	 * the favour record, toasts on the main thread and reloads the favour list; adding posts
	 * 34952, which toasts and reloads through updateFavor.
	 */
	private	void	songAddFavor(){
		if (isSongFavor) {
			MusicFavorInfo info = IHTUserMng.getInstance().findFavor(1, this.info.id);
			IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, info.favorId);
			remove.setOnIHTAPIInMainListener(new	OnIHTAPIInMainListener(){

				@Override
				public void onIHTCallEndInMain(IHTAPIBase searcher) {
					ToastSNS.show(mActivity, R.string.delete_success);
					IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
					get.startSearch();
				}
			});
			remove.startSearch();
		}else {
			IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, 
					1, 
					this.info.id, this.info.name, this.info.posters, -1, null);
			add.setOnIHTAPIListener(new	OnIHTAPIListener(){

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
	}
	
	/**
	 * Reuses one AddSongListWindow and points it at info before showing it.
	 */
	private	void	addSongList(){
		if (addSongListWindow == null) {
			addSongListWindow = new AddSongListWindow(mActivity);
		}
		addSongListWindow.setMusicSong(info);
		addSongListWindow.showAtLocation(mActivity.findViewById(R.id.main), 
				Gravity.BOTTOM|Gravity.FILL_HORIZONTAL, 0, 0);
	}
	private	void	download(MusicSongInfo info){
		
	}

	private void createNotification(Notification notification, String name) {

	}

	/**
	 * Multi-select view over the same mSongList. map holds a checked flag per song index, and a
	 * missing key means unchecked; as a TreeMap it iterates in ascending index order, so collected
	 * selections keep list order.
	 */
	private class ManagerAdapter extends BaseAdapter {
		private Map<Integer, Boolean> map = new TreeMap<Integer, Boolean>();

		@Override
		public int getCount() {
			return mSongList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSongList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view brings its holder as its tag; otherwise the row is inflated and a
			// new holder stored on it.
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.content_singer_manager_list_item, parent,
						false);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvSinger = (TextView) convertView.findViewById(R.id.tv_singer);
			}
			holder.tvName.setText(mSongList.get(position).name);
			holder.tvSinger.setText(mSongList.get(position).singer);
			holder.cb.setChecked(map.containsKey(position) ? map.get(position)
					: false);
			return convertView;
		}

		private class ViewHolder {
			CheckBox cb;
			TextView tvName, tvSinger;
		}
	}
	
	/**
	 * Handles the more window buttons; the window is dismissed first, and every action works on
	 * info.
	 */
	private OnClickListener itemsOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			detailWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_play:
				mIsPlayAll = false;
				Message msg = new Message();
				msg.what = MESSAGE_PREPARE_PLAY_SONG;
				// arg1 8 makes MESSAGE_PREPARE_PLAY_SONG show the device list.
				msg.arg1 = 8;
				mHandler.sendMessage(msg);
				break;
			case R.id.btn_download:
				mHandler.sendEmptyMessage(MESSAGE_PREPARE_DNLD);
				break;
			case R.id.btn_cancle_favor:
				songAddFavor();
				break;
			case R.id.btn_share:
				share();
				break;
			case R.id.btn_add2songlist:
				showAdd2SongListDialog();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Shares the first resource URL of info, or an empty string when info has no resources.
	 */
	private	void	share(){
		if (shareWindow == null) {
			shareWindow = new ShareWindow(mActivity);
		}
		String shareUrl = info.reses.size() == 0 ? ""
		: info.reses.get(0).url;
		shareWindow.setShareContent(shareUrl, info.name, info.posters,5);
		shareWindow.showAtLocation(mActivity.findViewById(R.id.main),
				Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * The clicked index goes out as arg1, so add2SongList runs from mHandler after the window has
	 * closed.
	 */
	private AdapterView.OnItemClickListener listClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			addWindow.dismiss();
			if (mHandler != null) {
				Message	msg = new Message();
				msg.what = MESSAGE_ADD2SONG_LIST;
				msg.arg1 = position;
				mHandler.sendMessage(msg);
			}
		}
	};
	private OnClickListener additemsOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			addWindow.dismiss();
			switch (v.getId()) {
			
			}
		}
	};
	@Override
	public void onClick(View v) {
		// Each control has two ids, one in the top bar and one in the list header, and both ids
		// share a case.
		switch (v.getId()) {
		case R.id.cb:
		case R.id.cb2:
			select(v);
			break;
		case R.id.btn_play_all:
		case R.id.btn_play_all2:
			// Play all starts from index 0; in manager mode only checked songs play.
			mCurPosition = 0;
			mIsPlayAll = true;
			if (!isManager)
				mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
			else
				play();
			break;
		case R.id.btn_cancle_favor:
		case R.id.btn_cancle_favor2:
			if (isFavor) {
				removeFavor();
			} else {
				addFavor();
			}
			break;
		case R.id.btn_manager:
		case R.id.btn_manager2:
			manager();
			break;

		default:
			break;
		}
	}

	/**
	 * Copies the clicked box's state to both check boxes, then marks every index of mSongList true
	 * or clears the map, and relabels both boxes. For 30 songs, checking stores keys 0 to 29 as
	 * true.
	 */
	private void select(View v) {
		CheckBox cb = (CheckBox) v;
		this.cb.setChecked(cb.isChecked());
		cb2.setChecked(cb.isChecked());
		if (cb.isChecked()) {
			for (int i = 0; i < mSongList.size(); i++) {
				mManagerAdapter.map.put(i, true);
			}
		} else {
			mManagerAdapter.map.clear();
		}
		setSelectNum();
		this.cb.setText(cb.isChecked() ? R.string.cancel : R.string.check_all);
		cb2.setText(!cb.isChecked() ? R.string.check_all :  R.string.cancel);
		mManagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Collects checked songs in index order into list; an empty selection shows a toast and
	 * nothing plays.
	 */
	private void play() {
		list = new ArrayList<MusicSongInfo>();
		for (Map.Entry<Integer, Boolean> entry : mManagerAdapter.map
				.entrySet()) {
			if (entry.getValue()) {
				list.add(mSongList.get(entry.getKey()));
			}
		}
		if (list.size()==0) {
			ToastSNS.show(mActivity, R.string.play_select);
			return;
		}else
			mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
	}
	
	/**
	 * Toggles manager mode. Entering creates ManagerAdapter once, opens the manager window, hides
	 * play all and favour on both button rows, shows the check boxes and counters and swaps the
	 * list adapter. Leaving unchecks and clears the selection, dismisses the window and restores
	 * the browsing adapter.
	 */
	private void manager(){
		if (!isManager) {
			isManager = true;
			if (mManagerAdapter == null) {
				mManagerAdapter = new ManagerAdapter();
			}
			showManagerWindow();
			btnManager.setText(R.string.cancel);
			btnPallAll.setVisibility(View.GONE);
			btnCancleFavor.setVisibility(View.GONE);
			cb.setVisibility(View.VISIBLE);
			btnManager2.setText(R.string.cancel);
			btnPallAll2.setVisibility(View.GONE);
			btnCancleFavor2.setVisibility(View.GONE);
			cb2.setVisibility(View.VISIBLE);
			mItemListView.setAdapter(mManagerAdapter);
			tvSelectNum.setVisibility(View.VISIBLE);
			tvSelectNum2.setVisibility(View.VISIBLE);
			setSelectNum();
		} else {
			cb.setChecked(false);
			cb2.setChecked(false);
			mManagerAdapter.map.clear();
			tvSelectNum.setVisibility(View.GONE);
			tvSelectNum2.setVisibility(View.GONE);
			isManager = false;
			managerWindow.dismiss();
			btnPallAll.setVisibility(View.VISIBLE);
			btnManager.setText(R.string.Management);
			cb.setVisibility(View.GONE);
			btnCancleFavor.setVisibility(View.VISIBLE);
			btnPallAll2.setVisibility(View.VISIBLE);
			btnManager2.setText(R.string.Management);
			cb2.setVisibility(View.GONE);
			btnCancleFavor2.setVisibility(View.VISIBLE);
			mItemListView.setAdapter(mItemListAdapter);
		}
	}
	
	/**
	 * Counts true entries only while the counter is visible, writes the count to both counters and
	 * enables the window's play button only when the count is above zero.
	 */
	private void setSelectNum() {
		if (tvSelectNum.getVisibility() == View.VISIBLE) {
			int count = 0;
			for (Map.Entry<Integer, Boolean> e : mManagerAdapter.map.entrySet()) {
				if (e.getValue())
					count++;
			}
			String selectedText = getString(R.string.selected);
			tvSelectNum.setText(selectedText + count);
			tvSelectNum2.setText(selectedText + count);
			if (managerWindow!=null) {
				if (count==0) {
					managerWindow.setPlayEnable(false);
				}else {
					managerWindow.setPlayEnable(true);
				}
			}
			
		}
	}

	/**
	 * Created once and reused on each entry into manager mode.
	 */
	private void showManagerWindow(){
		if (managerWindow==null) {
			managerWindow = new SingerManagerWindow(mActivity, listener);
		}
		managerWindow.showAtLocation(mActivity.findViewById(R.id.main),
				Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Adds the current id as a favour with type code 3, the singer name from the intent and the
	 * image URL; the end callback posts 34952 without checking the result.
	 */
	private void addFavor(){
		IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, 
				3, 
				id, getIntent().getStringExtra("singer"), 
				mAlbumIconUrl, -1,null);
		add.setOnIHTAPIListener(new	OnIHTAPIListener(){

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
	
	/**
	 * Handles the manager window buttons; each action works on the checked songs.
	 */
	private OnClickListener listener = new	OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_favor:
				List<MusicSongInfo> list = new ArrayList<MusicSongInfo>();
				for (Map.Entry<Integer, Boolean> entry : mManagerAdapter.map
						.entrySet()) {
					if (entry.getValue()) {
						list.add(mSongList.get(entry.getKey()));
					}
				}
				if (list.size()!=0) {
					ToastSNS.show(mActivity, R.string.waiting);
					// Starts the chain from the last selected song.
					favor(list,list.size()-1);
				}
				break;
			case R.id.btn_add:
				showAddsWindow();
				break;
			case R.id.btn_play:
				mIsPlayAll = true;
				play();
				break;
			case R.id.btn_download:
				download();
				break;
			default:
				break;
			}
		}};
	
	/**
	 * Gathers checked songs in index order and hands them to DownloadUtils; with none checked only
	 * a toast appears.
	 */
	protected void download() {
		List<MusicSongInfo> list = new ArrayList<MusicSongInfo>();
		for (Map.Entry<Integer, Boolean> e : mManagerAdapter.map.entrySet()) {
			if (e.getValue())
				list.add(mSongList.get(e.getKey()));
		}
		if (list.size()==0) {
			ToastSNS.show(mActivity, R.string.play_select);
			return;
		}else {
			DownloadUtils utils = new DownloadUtils();
			utils.download(mActivity, list);
		}
	}
	
	/**
	 * Reuses one window and fills it with the checked songs; with none checked it shows a toast
	 * and stays closed.
	 */
	protected void	showAddsWindow(){
		if (addsWindow == null) {
			addsWindow = new AddSongsListWindow(mActivity);
		}
		List<MusicSongInfo> list = new ArrayList<MusicSongInfo>();
		for (Map.Entry<Integer, Boolean> entry : mManagerAdapter.map
				.entrySet()) {
			if (entry.getValue()) {
				list.add(mSongList.get(entry.getKey()));
			}
		}
		if (list.size()==0) {
			ToastSNS.show(mActivity, R.string.play_select);
			return;
		}else {
			addsWindow.setMusicSongs(list);
			addsWindow.showAtLocation(mActivity.findViewById(R.id.main),
					Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
		}
	}
	
	/**
	 * Adds list[i] as a favour, then from the main-thread callback recurses with i-1, so requests
	 * run one at a time from the end back to index 0. For three songs the calls run with i = 2, 1,
	 * 0; after index 0 the position becomes -1, which toasts success and reloads the favour list.
	 * The callback does not check the result, so the chain continues past a failed add.
	 */
	protected void favor(final 	List<MusicSongInfo>	list,final int i) {
		MusicSongInfo info = list.get(i);
		IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, 
				1, 
				info.id,  info.name, info.posters, -1, null);
		add.setOnIHTAPIInMainListener(new	OnIHTAPIInMainListener(){

			@Override
			public void onIHTCallEndInMain(IHTAPIBase searcher) {
				int position = i-1;
				if (-1==position) {
					ToastSNS.show(mActivity, R.string.add_favor_success);
					IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
					get.startSearch();
				}else {
					favor(list, position);
				}
				
			}
		});
		add.startSearch();
	}
	/**
	 * Looks up the cached favour record for type 3 and the current id and removes it by favorId;
	 * the end posts 30583, which toasts and reloads.
	 */
	private	void	removeFavor(){
		MusicFavorInfo info = IHTUserMng.getInstance().findFavor
				(3, id);
		IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, info.favorId);
		remove.setOnIHTAPIListener(new	OnIHTAPIListener(){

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
	
	/**
	 * Reloads the favour list; the end posts 26214 so favor() relabels the buttons from the new
	 * cache.
	 */
	private	void	updateFavor(){
		IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
		get.setOnIHTAPIListener(new	OnIHTAPIListener(){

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
	 * Browsing mode plays the tapped song alone; manager mode toggles its check. Position 2 maps
	 * to song 0, position 5 to song 3.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
		// the first two rows are the list headers
		if (position>=2) {
			int i = position-2;
			if (!isManager) {
				mCurPosition = i;
				mIsPlayAll = false;
				mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
			} else
			{
				// A first tap on an index stores true and later taps flip it, so unchecked songs
				// can remain in map as false.
				mManagerAdapter.map.put(i,
						mManagerAdapter.map.containsKey(i) ? !mManagerAdapter.map
								.get(i) : true);
				setSelectNum();
				mManagerAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Holder for rows built by MediaListViewAdapter.
	 */
	private class ViewHolder {
		TextView textView;
		TextView textViewDesc;
		ImageButton btnMore;
	}

	/**
	 * Forwards a loaded bitmap with its key to mHandler, and recycles it when there is no handler
	 * to take it.
	 */
	public class OnMediaPictureDownloadListener implements
			PictureDownload.OnPictureDownloadListener {
		@Override
		public void onPictureDownload(Integer position, Bitmap bmp) {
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

	/**
	 * Reads the song stored as the button's tag in getView, makes it info and opens the more
	 * window.
	 */
	private class OnMoreButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			info = ((MusicSongInfo)v.getTag());
			showMoreWindow();
		}
	}
	/**
	 * Browsing adapter over mSongList; building the last row also schedules the next page.
	 */
	private class MediaListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MediaListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mSongList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSongList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.local_song_list_item, null);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView
						.findViewById(R.id.tv_song_name);
				holder.textViewDesc = (TextView) convertView
						.findViewById(R.id.tv_song_infro);
				holder.btnMore = (ImageButton) convertView
						.findViewById(R.id.ibtn_single_edit);
				holder.btnMore
						.setOnClickListener(new OnMoreButtonClickListener());
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MusicSongInfo songInfo = mSongList.get(position);
			holder.textView.setText(songInfo.name);
			// The singer line is filled only when mAlbumType is not 3.
			if(mAlbumType != 3)
				holder.textViewDesc.setText(songInfo.singer);

			// The tag tells OnMoreButtonClickListener which song a recycled button currently
			// belongs to.
			holder.btnMore.setTag(songInfo);
			// reaching the last row loads the next page
			if (!mNotPage && !mIsEof && !mIsDownloading
					&& !mHandler.hasMessages(MESSAGE_CONTINUE_DOWNLOAD)
					&& (position >= (mSongList.size() - 1))) {
				// The page number is bumped before the delayed message, so gotoDownloadOnePage
				// requests the new page. The hasMessages and mIsDownloading checks keep repeated
				// getView calls on the last row from posting twice: with 20 songs, position 19
				// moves the page from 0 to 1 once.
				mCurPageNum++;
				mHandler.removeMessages(MESSAGE_CONTINUE_DOWNLOAD);
				mHandler.sendEmptyMessageDelayed(MESSAGE_CONTINUE_DOWNLOAD, 200);
			}
			return convertView;
		}

	}
	
	/**
	 * Dismisses and drops the manager window if it was ever created.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (managerWindow!=null) {
			managerWindow.dismiss();
			managerWindow = null;
		}
	}
	
	
}
