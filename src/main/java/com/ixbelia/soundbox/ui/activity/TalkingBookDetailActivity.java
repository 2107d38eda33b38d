/*
 * Shows one album's track list, loaded a page at a time, and lets the user play one track or all
 * of them, or switch to a selection mode to play or download chosen tracks, and add or remove the
 * album as a favor. Intent extras feed initData, which queues the first page on an
 * XDnldThreadPool; the result comes back to mHandler, is parsed and appended to mSongList, and
 * binding the last row schedules the next page. Both list adapters read the same mSongList, and
 * ManagerAdapter's map holds the selection by row index. Network callbacks, delayed work and
 * playback steps all pass through mHandler, which releaseResoucre clears and nulls on destroy.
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
import com.ixbelia.headend.api.IHTAPIBase.OnIHTAPIListener;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.PlayOrFavorWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.ui.window.SingerManagerWindow;
import com.ixbelia.soundbox.utils.DownloadUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.PictureDownload.OnPictureDownloadListener;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.XDnldThreadPool;
import com.ixbelia.ximalaya.api.parser.XmlyTrackInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

/**
 * Serves as click listener for every header button and checkbox and as item click listener for the
 * list.
 */
public class TalkingBookDetailActivity extends HTBaseActivity implements
		OnClickListener, OnItemClickListener {

	private static final int MESSAGE_VIEWHOLDER_RESETBMP = 0x0101;
	/**
	 * Posted with a 200 ms delay from getView when the last row is bound; handling it requests the
	 * next page.
	 */
	private static final int MESSAGE_CONTINUE_DOWNLOAD = 0x0100;

	private final static int MESSAGE_PREPARE_PLAY_SONG = 0x0201;
	/**
	 * Given to MusicPlayUtils together with mHandler; arg1 of this message is passed on to
	 * playSong.
	 */
	private final static int MESSAGE_START_PLAY = 0x0202;
	private final static int MESSAGE_FAVOR_STAT_CHANGED = 0x0106;
	/**
	 * Sent when adding a single track as a favor reports failure, and shown as a toast.
	 */
	private final int MESSAGE_PLAY_COLLECT_FAILED = 0x0206;

	/**
	 * Key used in place of a list position when the album cover is queued in PictureDownload; the
	 * handler compares arg1 with it to route the bitmap to the header image.
	 */
	private final int ALBUM_IMAGE_DOWNLOAD_POSITION = 0x100000;
	/**
	 * A page with fewer tracks than this ends paging: 20 tracks leave room for another request, 13
	 * set mIsEof.
	 */
	private final int PAGE_SIZE = 20;
	private static final int MESSAGE_DELAY_DOWNLOAD_BMP = 0x0102;// 延迟加载歌单图片
	/**
	 * Its handler shows msg.obj as a toast only when obj is non-null, so an empty message of this
	 * kind shows nothing.
	 */
	private static final int MESSAGE_FAVOR_STAT_CHANGED2 = 0x0306;
	// results of the favor list refresh, favor removal and album favor add
	private static final int MESSAGE_FAVOR_STAT_CHANGED_GET = 26214;
	private static final int MESSAGE_FAVOR_STAT_CHANGED_REMOVE = 30583;
	private static final int MESSAGE_FAVOR_STAT_CHANGED_ADD = 34952;
	private ListView mItemListView;
	private MediaListViewAdapter mItemListAdapter;
	/**
	 * Every track loaded so far, in page order; the index here equals the list row minus the two
	 * header views.
	 */
	private List<XmlyTrackInfo> mSongList;

	private PlayOrFavorWindow window;
	private XDnldThreadPool mDnldThread;
	private String mAlbumIconUrl = null;
	private PictureDownload mPicDownload;
	/**
	 * Starts at 0 and is raised in getView before each follow-up request; a value of 0 picks the
	 * full-screen progress view.
	 */
	private int mCurPageNum = 0;
	/**
	 * Index of the track picked through the row's more button or by tapping a row;
	 * MESSAGE_START_PLAY resets it to 0 after use.
	 */
	private int mCurrentPosition = 0;
	/**
	 * While true, getView schedules no further pages.
	 */
	private boolean mNotPage = false;
	private LinearLayout mWaitProgressInit;
	private LinearLayout mWaitProgressDownloadMore;
	/**
	 * Set by a short page or a failed download; once set, gotoDownloadOnePage queues nothing more.
	 */
	private boolean mIsEof = false;
	/**
	 * Keeps one page request in flight: set when a task is queued, cleared when its result is
	 * handled.
	 */
	private boolean mIsDownloading = false;
    protected MusicPlayUtils mPlayUtil;
	/**
	 * Picks whether MESSAGE_START_PLAY builds the whole loaded list or only the track at
	 * mCurrentPosition.
	 */
	private boolean mIsPlayAll = false;
    
    private String mAlbumId = null;
    private String mAlbumName = null;
    private RelativeLayout rlDetail;
    private TextView tvSongName;
    private TextView tvSongInfo;
	private RelativeLayout rlSongInfo;
	private ImageView ivSongBg;
	private ImageButton ibtnInfoDetail;
	private CharSequence mAlubmIntro;
	private static final int MESSAGE_RESET_PAGE = 0x0103;
	/**
	 * Selected tracks built by play() in selection mode; MESSAGE_START_PLAY plays them while
	 * isManager is true.
	 */
	private ArrayList<MusicSongInfo> songlist;
	private NotificationManager manager;
	private int notificationId = 0;
	private Activity mActivity=this;
	private TextView tvSelectNum,tvSelectNum2;
	private CheckBox cb,cb2;
	private Button btnManager;
	private Button btnPallAll;
	private View imgHead;
	private View btnHead;
	private ManagerAdapter mManagerAdapter ;
	private SingerManagerWindow managerWindow;
	/**
	 * True while ManagerAdapter is attached and the selection controls are shown.
	 */
	private boolean isManager;
	/**
	 * Cached result of favor(); decides whether the favor button removes or adds the album.
	 */
	private boolean isFavor;
	private Button btnCancleFavor;
	private Button btnManager2;
	private Button btnPallAll2;
	private Button btnCancleFavor2;
	/**
	 * Track taken from mSongList when a popup item is chosen; share() reads it.
	 */
	private XmlyTrackInfo info;
	private ShareWindow shareWindow;
	private LinearLayout lLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The translucent status flag is set only on API 19 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
		setContentView(R.layout.activity_talking_book_detail);
		// favor() parses mAlbumId as a long, so an absent or non-numeric extra throws
		// NumberFormatException there.
		mAlbumIconUrl = getIntent().getStringExtra("xmly_album_img");
        mAlbumId= getIntent().getStringExtra("xmly_album_id");
        mAlbumName= getIntent().getStringExtra("xmly_album_name");
        mAlubmIntro=getIntent().getStringExtra("xmly_album_intro");
        setTitle(0, mAlbumName);
		mItemListView = (ListView) findViewById(R.id.lv_song_list);
		mWaitProgressInit = (LinearLayout) this
				.findViewById(R.id.mediaItemListWaitforInit);
		mWaitProgressDownloadMore = (LinearLayout) this
				.findViewById(R.id.mediaItemListMoreDowning);
		ImageView  iv_song_photo = (ImageView) findViewById(R.id.iv_song_photo);
		tvSelectNum =(TextView) findViewById(R.id.tv_select_num);

			iv_song_photo.setVisibility(View.GONE);
		rlDetail=(RelativeLayout) findViewById(R.id.rl_post);
		rlSongInfo=(RelativeLayout) findViewById(R.id.rl_song_info);
		tvSongName=(TextView) findViewById(R.id.tv_song_name);
		tvSongInfo=(TextView) findViewById(R.id.tv_song_info);
		ivSongBg=(ImageView) findViewById(R.id.iv_song_bg);
		ibtnInfoDetail=(ImageButton) findViewById(R.id.ibtn_info_detail);
		cb=(CheckBox) findViewById(R.id.cb);
		mSongList = new ArrayList<XmlyTrackInfo>();

		mItemListAdapter = new MediaListViewAdapter(TalkingBookDetailActivity.this);
		mItemListView.setAdapter(mItemListAdapter);
		mItemListView.setOnItemClickListener(this);
		// Decoded bitmaps reach OnMediaPictureDownloadListener, which passes them to mHandler.
		mPicDownload = new PictureDownload(3);
		mPicDownload.setOnPictureDownloadListener(new OnMediaPictureDownloadListener());
		mPicDownload.delayExec(300);
		// The pool is started before initData queues the first page on it.
		mDnldThread = new XDnldThreadPool();
		mDnldThread.startTask();
		btnManager = (Button) findViewById(R.id.btn_manager);
		btnPallAll = (Button) findViewById(R.id.btn_play_all);
		btnCancleFavor=(Button) findViewById(R.id.btn_cancle_favor);
		// Both headers are inflated without a parent; initData and the handler reach the cover
		// header's children by index (image 0, name 1, intro 2), so the layout's child order must
		// stay that way.
		imgHead = LayoutInflater.from(mActivity).inflate(R.layout.listview_talkingbook_img_hean, null);
		btnHead = LayoutInflater.from(mActivity).inflate(R.layout.listview_btn_head, null);
		cb2 = (CheckBox) btnHead.findViewById(R.id.cb2);
		btnManager2 = (Button) btnHead.findViewById(R.id.btn_manager2);
		btnPallAll2 = (Button) btnHead.findViewById(R.id.btn_play_all2);
		btnCancleFavor2 = (Button) btnHead.findViewById(R.id.btn_cancle_favor2);
		tvSelectNum2 = (TextView) btnHead.findViewById(R.id.tv_select_num2);
		 lLayout = (LinearLayout) findViewById(R.id.llayout);

		// The two headers shift adapter positions by two, which onItemClick subtracts.
		mItemListView.addHeaderView(imgHead);
		mItemListView.addHeaderView(btnHead);

		// lLayout is hidden while the cover header (list position 0) is the first visible item and
		// shown once it has scrolled past the top.
		mItemListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {	}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				if(firstVisibleItem>=1){
					lLayout.setVisibility(View.VISIBLE);
				}else{
					lLayout.setVisibility(View.GONE);
				}
			}
		});
		// Each control exists twice, once in the activity layout and once in btnHead, and both
		// copies share the same onClick cases.
		ibtnInfoDetail.setOnClickListener(this);
		btnManager.setOnClickListener(this);
		btnPallAll.setOnClickListener(this);
		btnCancleFavor.setOnClickListener(this);
		cb.setOnClickListener(this);
		btnManager2.setOnClickListener(this);
		btnPallAll2.setOnClickListener(this);
		btnCancleFavor2.setOnClickListener(this);
		cb2.setOnClickListener(this);
		imgHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		initData();
	}

	/**
	 * Resets paging state and starts loading from page 0; also reads the favor state and schedules
	 * the cover download.
	 */
	public void initData() {
		favor();
		manager = (NotificationManager) mActivity.getSystemService(NOTIFICATION_SERVICE);
		rlSongInfo.setVisibility(View.VISIBLE);
		// Children are taken by index from the cover header layout.
		TextView tvName = (TextView) ((ViewGroup)imgHead).getChildAt(1);
		TextView tvInfo = (TextView) ((ViewGroup)imgHead).getChildAt(2);
		tvName.setText(mAlbumName);
		tvInfo.setText(mAlubmIntro);
		// Clearing the list and page counter makes getCurDownloadUrl request page 0 again.
		mSongList.clear();
		mCurPageNum = 0;
		mIsDownloading = false;
		mNotPage = false;
		mIsEof = false;
		if (mAlbumIconUrl != null) {
			// The cover is queued 200 ms later through MESSAGE_DELAY_DOWNLOAD_BMP, which hands the
			// URL to PictureDownload.
			mHandler.sendEmptyMessageDelayed(MESSAGE_DELAY_DOWNLOAD_BMP,200);
		}
		gotoDownloadOnePage();
	}

	// 收藏状态改变
	private void favor() {
		// Reads from IHTUserMng's cached favor list, which updateFavor refreshes; both button
		// copies receive the same label.
		isFavor = IHTUserMng.getInstance().isFavorMedia(5, Long.parseLong(mAlbumId));
		btnCancleFavor.setText( isFavor ? R.string.cancel_favor:R.string.add_favor);
		btnCancleFavor2.setText(!isFavor ? R.string.add_favor:R.string.cancel_favor);
	}

	/**
	 * Converts each loaded track in order; an empty list when nothing is loaded.
	 */
	private List<MusicSongInfo> toSongList(){
		List<MusicSongInfo> song_list = new ArrayList<MusicSongInfo> ();
		for(XmlyTrackInfo track_info : mSongList){
			MusicSongInfo songInfo = new MusicSongInfo();
			track_info.toMusicSongInfo(songInfo);
			song_list.add(songInfo);
		}
		return song_list;
	}
	private String toSongListString(){
		List<MusicSongInfo> song_list = toSongList();
		// Null when there are no tracks, otherwise JSON capped at
		// MusicParser.DEFAULT_INTENT_MAX_SONG_NUM songs.
		return song_list.size() > 0
				? MusicParser.songList_toJsonString(song_list,MusicParser.DEFAULT_INTENT_MAX_SONG_NUM)
				: null;
	}

	/**
	 * Queues a page only when not at the end, the pool still exists and no request is running;
	 * returns whether one was queued. The pool posts the result to mHandler, whose case 1 parses
	 * it.
	 */
	private boolean gotoDownloadOnePage() {
		boolean isNewTask = false;
		if (!mIsEof && mDnldThread != null && !mIsDownloading) {
			mIsDownloading = true;
			showWaitDialog();
			mDnldThread.addDownloadTask(mHandler,getCurDownloadUrl(), mCurPageNum, 1);
			isNewTask = true;
		}

		return isNewTask;
	}

	/**
	 * Page 0 shows the full initial progress view; later pages show the smaller load-more view.
	 */
	private void showWaitDialog() {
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
	 * Hides both progress views, since either may be showing.
	 */
	private void hideWaitDialog() {
		if (mWaitProgressDownloadMore.getVisibility() != View.GONE) {
			mWaitProgressDownloadMore.setVisibility(View.GONE);
		}
		
		if (mWaitProgressInit.getVisibility() != View.GONE) {
				mWaitProgressInit.setVisibility(View.GONE);
		}
	}

	/**
	 * Built from the album id and mCurPageNum, so the page number must be set before a task is
	 * queued.
	 */
	private String getCurDownloadUrl() {
		return ApiUtils.getXmlyTrackListApi(mAlbumId,mCurPageNum);
	}

	/**
	 * Row views for plain mode; btnMore's tag carries the row's position for
	 * OnMoreButtonClickListener.
	 */
	private class ViewHolder {
		TextView textView;
		ImageButton btnMore;
	}

	/**
	 * Plain list mode; its positions exclude the two headers.
	 */
	private class MediaListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MediaListViewAdapter(Context context) {
			super();
			mInflater=LayoutInflater.from(context);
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
				convertView = mInflater.inflate(R.layout.local_song_list_item,null);
                holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.tv_song_name);
				holder.btnMore = (ImageButton) convertView.findViewById(R.id.ibtn_single_edit);
				holder.btnMore.setOnClickListener(new OnMoreButtonClickListener());
				convertView.setTag(holder);
            } else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The tag is set on every bind because recycled rows move to new positions.
			XmlyTrackInfo songInfo = mSongList.get(position);
			holder.textView.setText(songInfo.getName());
			holder.btnMore.setTag(Integer.valueOf(position));
			// Example: with 20 tracks loaded and no request running, binding row 19 raises the
			// page from 0 to 1 and posts MESSAGE_CONTINUE_DOWNLOAD.
			if (!mNotPage && !mIsEof && !mIsDownloading) {
				if (position >= mSongList.size() - 1 && !mHandler.hasMessages(MESSAGE_CONTINUE_DOWNLOAD)) {
					++mCurPageNum;
					// The pending-message check and the delay merge the repeated binds of the last row into one
					// request. The page number is raised here, before the request reads it in
					// getCurDownloadUrl.
					mHandler.removeMessages(MESSAGE_CONTINUE_DOWNLOAD);
					mHandler.sendEmptyMessageDelayed(MESSAGE_CONTINUE_DOWNLOAD,200);
				}
			}

			return convertView;

		}

	}

	private class OnMoreButtonClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The position comes from the tag getView set on this button.
			mCurrentPosition = (Integer) v.getTag();
			showWindow();
		}

	}
	
	/**
	 * The popup is created once and reused; its title is the track at mCurrentPosition.
	 */
	private void showWindow(){
		if(window==null){
			window=new PlayOrFavorWindow(mActivity,itemsOnClick);
		}
		window.setTitle(mSongList.get(mCurrentPosition).getName());
        window.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	private void download(XmlyTrackInfo info){
	}
	private void createNotification(Notification notification, String message) {
	}
	

    private OnClickListener itemsOnClick = new OnClickListener(){
        public void onClick(View v) {
        	// The popup is dismissed first, then the chosen track is stored in info for the
        	// action.
        	window.dismiss();
        	info = mSongList.get(mCurrentPosition);
            switch(v.getId()){
            case R.id.tv_play:
            	// 弹出播放对话框
				mIsPlayAll = false;
				Message msg = mHandler.obtainMessage();
				msg.what = MESSAGE_PREPARE_PLAY_SONG;
				// The value 8 is checked in MESSAGE_PREPARE_PLAY_SONG and turns on the device list
				// before the play dialog.
				msg.arg1 = 8;
				mHandler.sendMessage(msg);
            	break;
            case R.id.tv_download:
            	download(info);
            	break;
            case R.id.tv_share:
            	share();
            	break;

            }
        }
    };

	/**
	 * Reuses a single ShareWindow and shares the track's 64 play URL, name and small cover.
	 */
	private void share(){
		if(shareWindow==null){
			shareWindow=new ShareWindow(mActivity);
		}
		shareWindow.setShareContent(info.getPlayUrl(XmlyTrackInfo.PLAY_URL_TYPE_64),
				info.getName(),
				info.getSmallCoverUrl(),5);
		shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Converts the track to a MusicSongInfo and adds it as a favor under that song's type and id.
	 */
	private void startAddFavor(XmlyTrackInfo info) {
		MusicSongInfo mSongInfo=new MusicSongInfo();
		info.toMusicSongInfo(mSongInfo);
        IHTAPIUserFavorAdd favorAdd = new IHTAPIUserFavorAdd(mActivity,mSongInfo.type,
        		mSongInfo.id, mSongInfo.name, mSongInfo.posters, -1, null);
        favorAdd.setOnIHTAPIListener(new OnIHTAPIListener() {
			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				if (searcher.isSuccess()) {
					// A pending toast message is removed so repeated successes show one toast; the
					// favor list is then refreshed.
					mHandler.removeMessages(MESSAGE_FAVOR_STAT_CHANGED2);
					Message remMessage = mHandler.obtainMessage();
					remMessage.what = MESSAGE_FAVOR_STAT_CHANGED2;
					remMessage.obj = mActivity.getResources().getString(R.string.add_favor_success);
					mHandler.sendMessage(remMessage);
					updateFavorList();
				} else {
					mHandler.sendEmptyMessage(MESSAGE_PLAY_COLLECT_FAILED);
				} 
				
			}
			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {
				
			}
		});
        favorAdd.startSearch();
		
	}
	/**
	 * On success it posts MESSAGE_FAVOR_STAT_CHANGED2 with no obj, so no toast; the null check
	 * covers a callback arriving after releaseResoucre.
	 */
	private void updateFavorList() {
		IHTAPIUserFavorGet favorGet = new IHTAPIUserFavorGet(mActivity);
		favorGet.setOnIHTAPIListener(new OnIHTAPIListener() {
			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				if (searcher.isSuccess()) {
					if(mHandler != null){
						mHandler.sendEmptyMessage(MESSAGE_FAVOR_STAT_CHANGED2);
					}
				}
			}
			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {
			}
		});
		favorGet.startSearch();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cb:
		case R.id.cb2:
			select(v);
			break;
		case R.id.btn_play_all:
		case R.id.btn_play_all2:
			// Outside selection mode this plays every loaded track; in selection mode it plays
			// only the checked ones.
			if(!isManager){
				mIsPlayAll = true;
				mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
			}else{
				play();
			}
			break;
		case R.id.btn_cancle_favor:
		case R.id.btn_cancle_favor2:
			// The same button removes or adds the album depending on the cached isFavor.
			if(isFavor){
				removeFavor();
			}else{
				addFavor();
			}
			break;
		case R.id.btn_manager:
		case R.id.btn_manager2:
			manager();
			break;
			default:
		}
		
	}

	/**
	 * Copies the clicked box's state to both boxes. Checking marks every loaded index true (45
	 * tracks give keys 0 to 44); unchecking empties the map. The boxes are made visible by
	 * manager(), which creates mManagerAdapter first.
	 */
	private void select( View v) {
		CheckBox cb=(CheckBox) v;
		this.cb.setChecked(cb.isChecked());
		cb2.setChecked(cb.isChecked());
		boolean isChecked = cb.isChecked();
		if(isChecked){
			for(int i=0;i<mSongList.size();i++){
				mManagerAdapter.map.put(i, true);
			}
		}else{
			mManagerAdapter.map.clear();
		}
		setSelectNum();
		this.cb.setText(cb.isChecked()?R.string.cancel:R.string.check_all);
		cb2.setText(!cb.isChecked()?R.string.check_all:R.string.cancel);
		mManagerAdapter.notifyDataSetChanged();
	}
	/**
	 * Collects checked rows in ascending index order, since the map is a TreeMap, so playback
	 * follows list order; an empty selection shows a toast instead.
	 */
	private void play() {
		List<XmlyTrackInfo> list = new ArrayList<XmlyTrackInfo>();
		Set<Entry<Integer, Boolean>> set = mManagerAdapter.map.entrySet();
		for (Entry<Integer, Boolean> enter : set) {
			if(enter.getValue()){
				list.add(mSongList.get(enter.getKey()));
			}
		}
		if(list.size()!=0){
			songlist = new ArrayList<MusicSongInfo>();
			int maxNum = list.size();
			for(int i = 0; i < maxNum; i++){
				XmlyTrackInfo track_info = list.get(i);
				MusicSongInfo songInfo = new MusicSongInfo();
				track_info.toMusicSongInfo(songInfo);
				songlist.add(songInfo);
			}
			mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
		}else{
			ToastSNS.show(mActivity, R.string.play_select);
		}
	}

	/**
	 * Toggles selection mode: entering swaps in ManagerAdapter, hides play and favor buttons in
	 * both copies, shows checkboxes, counter and the bottom window; leaving clears the selection
	 * and restores plain mode.
	 */
	private void manager() {
		if(!isManager){
			if(mManagerAdapter == null){
				mManagerAdapter = new ManagerAdapter();
			}
			isManager = true;
			mItemListView.setAdapter(mManagerAdapter);
			btnManager.setText(R.string.cancel);
			btnPallAll.setVisibility(View.GONE);
			btnCancleFavor.setVisibility(View.GONE);
			cb.setVisibility(View.VISIBLE);
			btnManager2.setText(R.string.cancel);
			btnPallAll2.setVisibility(View.GONE);
			btnCancleFavor2.setVisibility(View.GONE);
			cb2.setVisibility(View.VISIBLE);
			showManagerWindow();
			tvSelectNum.setVisibility(View.VISIBLE);
			tvSelectNum2.setVisibility(View.VISIBLE);
			setSelectNum();
		}else{
			cb.setChecked(false);
			cb2.setChecked(false);
			mManagerAdapter.map.clear();
			isManager = false;
			managerWindow.dismiss();
			mItemListView.setAdapter(mItemListAdapter);
			btnPallAll.setVisibility(View.VISIBLE);
			btnManager.setText(R.string.Management);
			btnCancleFavor.setVisibility(View.VISIBLE);
			cb.setVisibility(View.GONE);
			btnPallAll2.setVisibility(View.VISIBLE);
			btnManager2.setText(R.string.Management);
			btnCancleFavor2.setVisibility(View.VISIBLE);
			cb2.setVisibility(View.GONE);
			tvSelectNum.setVisibility(View.GONE);
			tvSelectNum2.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs only while the counter is visible; it counts true values, because toggled-off rows stay
	 * in the map as false. Example: {0:true, 3:false, 5:true} shows the selected text followed by
	 * 2.
	 */
	private void setSelectNum() {
		if(tvSelectNum.getVisibility()==View.VISIBLE){
			int count = 0;
			Set<Entry<Integer, Boolean>> set = mManagerAdapter.map.entrySet();
			for (Entry<Integer, Boolean> e : set) {
				if(e.getValue()){
					count++;
				}
			}
			String selectedText=getString(R.string.selected);
			tvSelectNum.setText(selectedText+count);
			tvSelectNum2.setText(selectedText+count);
			// Play in the bottom window is enabled only when at least one row is checked.
			managerWindow.setPlayEnable(managerWindow!=null && count!=0);
		}
	}
	/**
	 * Created once with its add button hidden, then shown again on each entry into selection mode.
	 */
	private void showManagerWindow() {
		if(managerWindow==null){
			managerWindow=new SingerManagerWindow(mActivity,listener);
			managerWindow.setBtnAddHide(true);
		}
		managerWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * When the call ends, MESSAGE_FAVOR_STAT_CHANGED_ADD makes the handler show a toast and call
	 * updateFavor, which refreshes the cache and then relabels the buttons through favor().
	 */
	private void addFavor() {
        IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity,5,
        		Integer.parseInt(mAlbumId), mAlbumName, mAlbumIconUrl, -1, null);
        add.setOnIHTAPIListener(new OnIHTAPIListener() {
			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				mHandler.sendEmptyMessage(MESSAGE_FAVOR_STAT_CHANGED_ADD);
			}
			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {
			}
		});
        add.startSearch();
	}

	/**
	 * map links a row index to its checked state; a missing key counts as unchecked.
	 */
	private class ManagerAdapter extends BaseAdapter{
		private Map<Integer,Boolean> map = new TreeMap<Integer,Boolean>();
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
			if (convertView != null) {   
	            holder = (ViewHolder) convertView.getTag();   
	        } else {      
	        	convertView =LayoutInflater.from(mActivity).inflate(R.layout.content_base_detail_manager_list_item, parent,false); 
	            holder = new ViewHolder();     
	            convertView.setTag(holder);  
	            holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
	            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
	        } 
			holder.tvName.setText(mSongList.get(position).getName());
			// The checkbox is set from map on every bind, since recycled rows keep an old state.
			holder.cb.setChecked(map.containsKey(position)?map.get(position):false);
			return convertView;
		}
		
	    private class ViewHolder {   
	        CheckBox cb;
	        TextView tvName;    
	    } 
		
	}
	/**
	 * Collects checked rows the same way as play() and passes them to DownloadUtils; with nothing
	 * checked it shows a toast.
	 */
	protected void download() {
		List<MusicSongInfo> list = new ArrayList<MusicSongInfo>();
		Set<Entry<Integer, Boolean>> set = mManagerAdapter.map.entrySet();
		for (Entry<Integer, Boolean> e : set) {
			if (e.getValue()) {
				MusicSongInfo info = new MusicSongInfo();
				mSongList.get(e.getKey()).toMusicSongInfo(info);
				list.add(info);
			}
		}
		if (list.size() == 0) {
			ToastSNS.show(mActivity, R.string.play_select);
		} else {
			DownloadUtils utils = new DownloadUtils();
			utils.download(mActivity, list);
		}

	}
	/**
	 * Adds list items one after another: each call's end starts index i + 1. With 3 items, ending
	 * the call for index 2 (size equals i + 1) shows the toast and refreshes the favor list. list
	 * must hold an item at index i.
	 */
	protected void favor(final List<MusicSongInfo> list, final int i) {
		MusicSongInfo info = list.get(i);
		IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, 1, info.id,
				info.name, info.posters, -1, null);
		add.setOnIHTAPIListener(new OnIHTAPIListener() {

			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				if (list.size() == (i + 1)) {
					ToastSNS.show(mActivity, R.string.add_favor_success);
					IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
					get.startSearch();
				} else {
					favor(list, i + 1);
				}
			}

			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {

			}
		});
		add.startSearch();

	}
	/**
	 * Only reached when isFavor is true; removes the record by its favorId.
	 */
	private void removeFavor() {
		// Only reached when isFavor is true, so a favor record for this album is expected to
		// exist; favorInfo is dereferenced without a check.
		MusicFavorInfo favorInfo = IHTUserMng.getInstance().findFavor(
				5,
				Long.parseLong(mAlbumId));
		IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity,
				favorInfo.favorId);
		remove.setOnIHTAPIListener(new OnIHTAPIListener() {
			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				// The handler then shows a toast and refreshes the favor cache.
				mHandler.sendEmptyMessage(MESSAGE_FAVOR_STAT_CHANGED_REMOVE);
			}

			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {
			}
		});
		remove.startSearch();
	}
	/**
	 * Refreshes the favor list; when it ends, MESSAGE_FAVOR_STAT_CHANGED_GET re-reads isFavor
	 * through favor() and relabels the buttons.
	 */
	private void updateFavor() {
        IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
        get.setOnIHTAPIListener(new OnIHTAPIListener() {
			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				mHandler.sendEmptyMessage(MESSAGE_FAVOR_STAT_CHANGED_GET);
			}
			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {
		}
		});
        get.startSearch();
	}
	private void returnMain() {
	}
	/**
	 * Positions 0 and 1 are the headers and are ignored. Example: tapping position 5 selects track
	 * 3. In selection mode a tap toggles the row: absent becomes true, true becomes false, false
	 * becomes true.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(position>=2){
			int i=position-2;
			if(!isManager){
				mCurrentPosition = i;
				mIsPlayAll = false;
				mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
			}else{
				mManagerAdapter.map.put(i,
						mManagerAdapter.map.containsKey(i) ? !mManagerAdapter.map
								.get(i) : true);
				setSelectNum();
				mManagerAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResoucre();
	}

	/**
	 * All network results and delayed steps pass through this handler; releaseResoucre nulls it,
	 * and callbacks that check for null then skip their work.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				// track list download result
				switch (msg.arg1) {
				case XDnldThreadPool.DOWNLOAD_SUCCESS:{
					String txtJson = (String)msg.obj;
					List<XmlyTrackInfo> songList = new ArrayList<XmlyTrackInfo>();
					MusicParser.parseXmlyTrackList(txtJson, songList);
					// Example: 13 parsed tracks are appended and set mIsEof; 0 tracks set mIsEof
					// and append nothing.
					if(songList.size()<PAGE_SIZE){
						mIsEof = true;
					}
					if(songList.size()>0){
						mSongList.addAll(songList);
					}
					mItemListAdapter.notifyDataSetChanged();
					mIsDownloading = false;
					hideWaitDialog();
				}
					break;
				// A failed page ends paging for this load.
				case XDnldThreadPool.DOWNLOAD_FAILED:{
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
				// Message 204 plays songlist from its first entry.
				mPlayUtil.playSong(songlist, 0, 0, true);
				break;
			case MESSAGE_CONTINUE_DOWNLOAD:
				gotoDownloadOnePage();
				break;
			case MESSAGE_FAVOR_STAT_CHANGED_GET:
				favor();
				break;
			case MESSAGE_FAVOR_STAT_CHANGED_REMOVE:
				ToastSNS.show(mActivity,R.string.delete_success);
				updateFavor();
				break;
			case MESSAGE_FAVOR_STAT_CHANGED_ADD:
				ToastSNS.show(mActivity,R.string.add_favor_success);
				updateFavor();
				break;
			case MESSAGE_FAVOR_STAT_CHANGED:
				mItemListAdapter.notifyDataSetChanged();
				break;
			case MESSAGE_PLAY_COLLECT_FAILED:
				ToastSNS.show((mActivity),mActivity.getResources().getString(R.string.add_favor_failed));
				break;
			case MESSAGE_FAVOR_STAT_CHANGED2:
				if(msg.obj!=null){
					ToastSNS.show(mActivity, (String) msg.obj,Gravity.BOTTOM);
				}
				break;
			// Only the bitmap keyed with ALBUM_IMAGE_DOWNLOAD_POSITION is applied, to the cover
			// header's first child; other keys are ignored.
			case MESSAGE_VIEWHOLDER_RESETBMP:
				Bitmap bmp = (Bitmap) msg.obj;
				if (ALBUM_IMAGE_DOWNLOAD_POSITION == msg.arg1) {
					ImageView iv=(ImageView) ((ViewGroup)imgHead).getChildAt(0);
					iv.setImageBitmap(bmp);
				}
				break;
			case MESSAGE_DELAY_DOWNLOAD_BMP:
				if(mAlbumIconUrl!=null){
					mPicDownload.add(ALBUM_IMAGE_DOWNLOAD_POSITION,mAlbumIconUrl);
				}
				break;
			// The play helper is created once with this handler and MESSAGE_START_PLAY. With a
			// valid device the play dialog is shown; otherwise MESSAGE_START_PLAY is posted at
			// once with arg1 0.
			case MESSAGE_PREPARE_PLAY_SONG:
				if (mPlayUtil == null){
					mPlayUtil = new MusicPlayUtils(mActivity,mHandler,MESSAGE_START_PLAY);
				}
				if(msg.arg1 == 8){
					mPlayUtil.setShowDevList(true);
				}
				if(mPlayUtil.isDeviceValid()){
					mPlayUtil.showPlayDialog();
				}else {
					Message go = mHandler.obtainMessage();
					go.arg1 = 0;
					go.what = MESSAGE_START_PLAY;
					mHandler.sendMessage(go);
				}
				break;
			// Plain mode: play-all converts every loaded track and starts at 0; for a single
			// track, mCurrentPosition 7 gives i = 7 and maxNum = 8, so exactly one song is built
			// and playback starts at index 0 of that list. Selection mode: manager() first leaves
			// selection mode, then the songlist field built by play() is played.
			case MESSAGE_START_PLAY:
				if(!isManager){
					List<MusicSongInfo> songlist = new ArrayList<MusicSongInfo>();
					int maxNum = 1;
					int i = 0;
					if(mIsPlayAll){
						maxNum = mSongList.size();
						mCurrentPosition = 0;
					}else{
						maxNum = mCurrentPosition + 1;
						i = mCurrentPosition;
						mCurrentPosition = 0;
					}
					for( ; i < maxNum; i++){
						XmlyTrackInfo track_info = mSongList.get(i);
						MusicSongInfo songInfo = new MusicSongInfo();
						track_info.toMusicSongInfo(songInfo);
						songlist.add(songInfo);
					}
					mPlayUtil.playSong(songlist, mCurrentPosition,msg.arg1,mIsPlayAll);
				}else{
					manager();
					mPlayUtil.playSong(songlist, 0,msg.arg1, true);
				}
				break;
				default:
					break;
			}
			
		}
	};


	
	/**
	 * Stops the picture downloader and pool tasks, drops queued messages before nulling the
	 * handler so pending page or image messages do not run, releases the play helper and dismisses
	 * the selection window.
	 */
	public void releaseResoucre() {
		Log.e("xwk_text", "ContentBaseDetail RealseResource ..");
		if (mPicDownload != null) {
			mPicDownload.release();
			mPicDownload = null;
		}
		if (mDnldThread != null) {
			mDnldThread.cleanTasks();
			mDnldThread = null;
		}
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		if(mPlayUtil !=null){
			mPlayUtil.releaseRes();
		}
		if(managerWindow != null){
			managerWindow.dismiss();
			managerWindow = null;
		}
	}

	@Override
	protected int getFragmentContainerId() {
		return 0;
	}

	@Override
	protected String getCloseWarning() {
		return null;
	}
	/**
	 * Posts the decoded bitmap with its key to the handler; once the handler is gone the bitmap is
	 * recycled, since nothing will display it.
	 */
	public class OnMediaPictureDownloadListener implements
			OnPictureDownloadListener {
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
	 * Handles the selection window's buttons: play or download the checked tracks.
	 */
	private OnClickListener listener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_play:
					play();
					break;
				case R.id.btn_download:
					download();
					break;
				default:
					break;
			}
		}
	};
}
