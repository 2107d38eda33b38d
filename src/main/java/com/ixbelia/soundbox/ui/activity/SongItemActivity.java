/*
 * Shows the songs of one favorited singer or song list, named by the intent extras, and lets the
 * user play, download, favor, share or add them to a song menu. The first page of songs comes from
 * a download pool and returns to mHandler. mHandler also takes the cover bitmap, the play and
 * download dialog results, and the favor and song-menu API callbacks, so all UI updates run in one
 * place. Two adapters read the same mSongList: the normal one gives each row a more button, and
 * the manager one keeps per-row checkboxes. manager() swaps between the two adapters, and the two
 * list headers shift item positions by two.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.Add2SongListWindow;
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
import com.ixbelia.soundbox.utils.PictureDownload.OnPictureDownloadListener;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.XDnldThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class SongItemActivity extends HTBaseActivity implements OnClickListener, OnItemClickListener {

	/**
	 * Private message codes for mHandler. Each what value must stay distinct from the literal
	 * codes handled in its switch, or two branches would collide.
	 */
	private final int MESSAGE_CONTINUE_DOWNLOAD = 0x00000100;
	private final int MESSAGE_VIEWHOLDER_RESETBMP = 0x00000101;
	private final int MESSAGE_DELAY_DOWNLOAD_BMP = 0x00000102;
	private final int MESSAGE_RESET_PAGE = 0x00000103;
	private static final int MESSAGE_PREPARE_PLAY_SONG = 0x00000108;
	private static final int MESSAGE_START_PLAY = 0x00000109;
	private static final int MESSAGE_PREPARE_PLAY_SONG2 = 0x00000114;
	private static final int MESSAGE_START_PLAY2 = 0X00000115;
    private final int MESSAGE_FAVOR_STAT_CHANGED = 0x00000106;
    private static final int MESSAGE_PREPARE_DNLD = 0x00000110;
    private static final int MESSAGE_START_DNLD = 0x00000111;
	
    /**
     * Key passed to PictureDownload for the cover image, so the bitmap callback can tell it apart
     * from any other keyed picture.
     */
    private final int ALBUM_IMAGE_DOWNLOAD_POSITION = 0x00100000;
    
    /**
     * A page with fewer songs than this is taken as the last one.
     */
    private final int PAGE_SIZE = 20;
    
	private XDnldThreadPool mDnldThread;
	private String mBaseUrl = null;
	private String mAlbumIconUrl = null;
	
	private ListView mItemListView;
	/**
	 * Page index sent with each download request. showWaitDialog uses page 0 to pick the
	 * full-screen spinner over the footer spinner.
	 */
	private int mCurPageNum = 0;
	/**
	 * Stays -1 in this class, so the adapter always fills in the singer line.
	 */
	private int mAlbumType = -1;
	/**
	 * initData sets this to true, which stops getView from asking for further pages.
	 */
	private boolean mNotPage = false;
	private boolean mIsEof = false;
	private boolean mIsDownloading = false;
	
	/**
	 * Index into mSongList, with the header offset already removed, of the song that play,
	 * download, share and add-to-menu act on.
	 */
	private int mCurPosition;
	
	private LinearLayout mWaitProgressInit;
	private LinearLayout mWaitProgressDownloadMore;
	
	private MediaListViewAdapter mItemListAdapter;
	
	private ImageView mAlbumImageView;
	
	private Activity mActivity = this;

    private static final int MESSAGE_ADD2SONG_LIST = 0x00000112;
    private static final int MESSAGE_ADD_SONG_LIST_SUCCESS = 0x00000113;
    
	/**
	 * Runs all UI work for this screen, including work started by background callbacks that post
	 * here instead of touching views directly.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // result of a page requested from mDnldThread
				switch(msg.arg1) {
				// A page arrives as JSON in obj. If it holds fewer than PAGE_SIZE songs, paging
				// ends: 13 songs sets mIsEof and no further request is made.
				case 0x00009001:
					String txtJson = (String) msg.obj;
					List<MusicSongInfo> songList = new ArrayList<MusicSongInfo>();
					MusicParser.parseSongList(txtJson, songList);
				    if (songList.size() < PAGE_SIZE) {
	                    mIsEof = true;
		            }
				    if (songList.size() > 0) {
					    mSongList.addAll(songList);
					    mItemListAdapter.notifyDataSetChanged();
				    }
				    // Clearing the flag lets gotoDownloadOnePage accept the next request.
				    mIsDownloading = false;
					hideWaitDialog();
					break;
				// Any other result is treated as the end of the list, so paging stops instead of
				// retrying.
				case 0x00009002:
					mIsEof = true;
				    mItemListAdapter.notifyDataSetChanged();
				    mIsDownloading = false;
					hideWaitDialog();
					break;
				}
				break;
			case MESSAGE_CONTINUE_DOWNLOAD:
				gotoDownloadOnePage();
				break;
			case MESSAGE_VIEWHOLDER_RESETBMP:
				Bitmap bmp = (Bitmap) msg.obj;
				// Only the cover key is handled. The cover goes into the first child of the image
				// header inflated in onCreate.
				if (ALBUM_IMAGE_DOWNLOAD_POSITION == msg.arg1) {
					ImageView iv = (ImageView)((ViewGroup)imgHead).getChildAt(0);
					BitmapUtils.setBitmap(mActivity, iv, bmp);
				}
				break;
			case MESSAGE_DELAY_DOWNLOAD_BMP:
				// Sent 200 ms after initData, so the cover download is queued after the activity
				// has finished starting.
				if (mAlbumIconUrl != null) {
					mPicDownload.add(ALBUM_IMAGE_DOWNLOAD_POSITION, mAlbumIconUrl);
				}
				break;
			
			case MESSAGE_PREPARE_PLAY_SONG:
				// The play helper is created lazily and given MESSAGE_START_PLAY as its reply
				// code.
				if (mPlayUtil == null) {
					mPlayUtil = new MusicPlayUtils(mActivity, mHandler, MESSAGE_START_PLAY);
				}
				// With a valid device the helper shows its dialog. Otherwise play starts at once
				// with arg1 0.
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
				// Plays from mSongList starting at mCurPosition, or in manager mode the selection
				// that play() collected in infos. mIsPlayAll is set by the caller before the
				// prepare message is sent.
				mPlayUtil.playSong(isManager ? infos : mSongList, isManager ? 0 : mCurPosition, msg.arg1, mIsPlayAll);
				break;
			// Same lazy setup as play, using MESSAGE_START_DNLD as the reply code.
			case MESSAGE_PREPARE_DNLD:
				if (mDnldUtil == null) {
					mDnldUtil = new MusicDownUtils(mActivity, mHandler, MESSAGE_START_DNLD);
				}
				if (mDnldUtil.isDeviceValid()) {
					mDnldUtil.showPlayDialog();
				} else {
					Message go = obtainMessage();
					go.arg1 = 0;
					go.what = MESSAGE_START_DNLD;
					sendMessage(go);
				}
				break;
			case MESSAGE_START_DNLD:
				
				// arg1 comes from the download dialog, or is 0 when no valid device was found. The
				// song is the one whose more button was pressed last.
				int pos = msg.arg1;
				MusicSongInfo song = mSongList.get(mCurPosition);
				if (mDnldUtil.startDnldMusic(song , null, pos)) {
					ToastSNS.show(mActivity, R.string.waiting);
				}
				break;
			// Used by play() in manager mode. On the direct path, playback comes from infos.
			case MESSAGE_PREPARE_PLAY_SONG2:
				if (mPlayUtil == null) {
					mPlayUtil = new MusicPlayUtils(mActivity, mHandler, MESSAGE_START_PLAY);
				}
				if (mPlayUtil.isDeviceValid()) {
					mPlayUtil.showPlayDialog();
				} else {
					Message go = mHandler.obtainMessage();
					go.arg1 = 0;
					go.what = MESSAGE_START_PLAY2;
					mHandler.sendMessage(go);
				}
				break;
			// Plays the checked songs collected in infos, starting from the first.
			case MESSAGE_START_PLAY2:
				mPlayUtil.playSong(infos, 0, msg.arg1, mIsPlayAll);
				break;
        	// arg1 is the index into mSongMenu that listClick received.
        	case MESSAGE_ADD2SONG_LIST:
        		ToastSNS.show(mActivity, R.string.waiting);
        		add2SongList(msg.arg1);
        		break;
			// After a successful menu change, the song menus are fetched again so the user manager
			// has current data.
			case MESSAGE_ADD_SONG_LIST_SUCCESS:
				UpdateSongMenu();
				ToastSNS.show(mActivity, R.string.add_favor_success);
				break;
				
            // Sent when the songFavor(list, i) chain has run out of songs. It fetches the favor
            // list again.
            case 0x00002222:
				ToastSNS.show(mActivity, R.string.add_favor_success);
                IHTAPIUserFavorGet search = new IHTAPIUserFavorGet(mActivity);
                search.startSearch();
            	break;
			// Sent when updateFavor's fetch ends. favor() then redraws the favor buttons from the
			// new state.
			case 0x00006666:
				favor();
				break;
			// Sent after the singer or list itself is unfavored or favored. The favor list is
			// fetched again, which leads to the 0x00006666 case.
			case 0x00007777:
				ToastSNS.show(mActivity, R.string.delete_success);
                updateFavor();
				break;
			case 0x00008888:
				ToastSNS.show(mActivity, R.string.add_favor_success);
                updateFavor();
				break;
            }
		}
	};

	/**
	 * Set by manager(). It decides which adapter the list shows and which list MESSAGE_START_PLAY
	 * plays from.
	 */
	private boolean isManager;
	/**
	 * Checked songs gathered by play(), in ascending row order.
	 */
	private List<MusicSongInfo> infos;
	private SingerManagerWindow managerWindow;
	private ManagerAdapter adapter;
	private Button btnManager;
	private Button btnPallAll;
	private Button btnDownload;
	private CheckBox cb;
	private Button btnCancleFavor;
	protected MusicPlayUtils mPlayUtil;
	private FavorSingerDetailWindow menuWindow;
	/**
	 * Cached favor state of the singer or list shown on this screen, set by favor().
	 */
	private boolean isFavor;
	private long id;
	/**
	 * 3 when favor_type is "singer", 2 for any other type. It is passed to every favor lookup, add
	 * and remove for this screen.
	 */
	private int type;
	private String title;
	private String imgurl;
	private View imgHead;
	private View btnHead;
	private Button btnCancleFavor2;
	private Button btnManager2;
	private Button btnPallAll2;
	private CheckBox cb2;
	private AddSongsListWindow addSongsListWindow;
	private ShareWindow shareWindow;

    /**
     * Favor state of the single song in info, read each time its popup opens. songFavor() uses it
     * to choose between add and remove.
     */
    private boolean isSongFavor;
	private boolean isEditAll;
	private LocalSongPlayWindow playWindow;
	protected MusicDownUtils mDnldUtil;
    private PictureDownload mPicDownload;
    private List<MusicSongInfo> mSongList;
    public MusicSongInfo info;
    private Add2SongListWindow addWindow;
    private ArrayList<UserSongMenuItem> mSongMenu;
    private boolean mIsPlayAll;
    private LinearLayout lLayout;
	private ImageView ivSongBg;
	private TextView tvSongName;
	private TextView tvSongInfo;
	private RelativeLayout rlSongInfo;
	private ImageButton ibtnInfoDetail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Translucent status bar flag, used only on API 19 and above.
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		setContentView(R.layout.pager_singer_list_item);
		mItemListView = (ListView)findViewById(R.id.lv_song_list);
		mWaitProgressInit = (LinearLayout)findViewById(R.id.mediaItemListWaitforInit);
		mWaitProgressDownloadMore = (LinearLayout)findViewById(R.id.mediaItemListMoreDowning);
		mAlbumImageView = (ImageView)findViewById(R.id.iv_song_photo);
		rlSongInfo = (RelativeLayout)findViewById(R.id.rl_song_info);
		tvSongName = (TextView)findViewById(R.id.tv_song_name);
		tvSongInfo = (TextView)findViewById(R.id.tv_song_info);
		ivSongBg = (ImageView)findViewById(R.id.iv_song_bg);
		ibtnInfoDetail = (ImageButton)findViewById(R.id.ibtn_info_detail);
		mSongList = new ArrayList<MusicSongInfo>();
		
        cb = (CheckBox)findViewById(R.id.cb);
        
		mItemListAdapter = new MediaListViewAdapter(mActivity);
		mItemListView.setAdapter(mItemListAdapter);
		mItemListView.setOnItemClickListener(this);
		
		mPicDownload = new PictureDownload(3);
        mPicDownload.setOnPictureDownloadListener(new OnMediaPictureDownloadListener());
        mPicDownload.delayExec(300);

        mDnldThread = new XDnldThreadPool();
        mDnldThread.startTask();
        btnManager = (Button)findViewById(R.id.btn_manager);
        btnPallAll = (Button)findViewById(R.id.btn_play_all);
        btnDownload = (Button)findViewById(R.id.btn_download);
        btnCancleFavor = (Button)findViewById(R.id.btn_cancle_favor);
        // The image header is added before the button header, so list positions 0 and 1 are
        // headers and onItemClick subtracts 2.
        imgHead = LayoutInflater.from(mActivity).inflate(R.layout.listview_image_head, null);
        btnHead = LayoutInflater.from(mActivity).inflate(R.layout.listview_btn_head, null);
        btnManager2 = (Button)btnHead.findViewById(R.id.btn_manager2);
        btnPallAll2 = (Button)btnHead.findViewById(R.id.btn_play_all2);
        btnCancleFavor2 = (Button)btnHead.findViewById(R.id.btn_cancle_favor2);
        cb2 = (CheckBox)btnHead.findViewById(R.id.cb2);
        lLayout = (LinearLayout)findViewById(R.id.llayout);
        mItemListView.addHeaderView(imgHead);
        mItemListView.addHeaderView(btnHead);
        mItemListView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The pinned button bar appears once the first header has scrolled off, so the
				// controls stay reachable.
				if (firstVisibleItem >= 1) {
					lLayout.setVisibility(View.VISIBLE);
				} else {
					lLayout.setVisibility(View.GONE);
				}
			}
		});
    	ibtnInfoDetail.setOnClickListener(this);
    	btnManager.setOnClickListener(this);
    	btnPallAll.setOnClickListener(this);
    	btnCancleFavor.setOnClickListener(this);
        cb.setOnClickListener(this);
    	btnManager2.setOnClickListener(this);
    	btnPallAll2.setOnClickListener(this);
    	btnCancleFavor2.setOnClickListener(this);
        cb2.setOnClickListener(this);
        
		// Runs after every view and listener exists, because it starts the first download and sets
		// the favor button text.
		initData();
	}
	/**
	 * Needs info to be set first, which the row's more button does. The popup is reused, and its
	 * favor state is read fresh each time it opens.
	 */
	private void showEditDialog(String title) {
		if (menuWindow == null) {
			menuWindow = new FavorSingerDetailWindow(mActivity, new editClickListener());
		}
		menuWindow.setTitle(title);
		isSongFavor = IHTUserMng.getInstance().isFavorMedia(1, info.id);
		menuWindow.setFavor(isSongFavor);
		menuWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	/**
	 * favor_id must be a numeric string, or Long.parseLong throws. favor_type must be present, or
	 * equals is called on null. Only the first page is requested, because mNotPage is set to true.
	 */
	public void initData() {
		id = Long.parseLong(getIntent().getStringExtra("favor_id"));
		type = getIntent().getStringExtra("favor_type").equals("singer") ? 3 : 2;
		title = getIntent().getStringExtra("favor_name");
		imgurl = getIntent().getStringExtra("favor_url");
		isEditAll = false;
        setTitle(0, getIntent().getStringExtra("favor_name"));
        mSongList.clear();
        mCurPageNum = 0;
		mIsDownloading = false;
		mNotPage = true;
		mIsEof = false;
		mAlbumIconUrl = getIntent().getStringExtra("favor_url");
		if (mAlbumIconUrl != null) {
			mHandler.sendEmptyMessageDelayed(MESSAGE_DELAY_DOWNLOAD_BMP, 200);
		}
		gotoDownloadOnePage();
		favor();
	}
	/**
	 * Reads the cached favor state of this singer or list and sets the same label on both copies
	 * of the favor button.
	 */
	private void favor() {
		isFavor = IHTUserMng.getInstance().isFavorMedia(type, id);		
		btnCancleFavor.setText(isFavor ? R.string.cancel_favor : R.string.add_favor);
		btnCancleFavor2.setText(!isFavor ? R.string.add_favor : R.string.cancel_favor);
	}
	/**
	 * Favors the singer or list as a whole. The end callback only posts a message, so the UI
	 * refresh happens on mHandler.
	 */
	private void addFavor() {
		IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, type, id, title, imgurl, -1, null);
		add.setOnIHTAPIListener(new OnIHTAPIListener(){

			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {
				
			}

			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				mHandler.sendEmptyMessage(0x00008888);
			}
			
		});
		add.startSearch();
	}
	/**
	 * Calls findFavor for the stored favorId, so it is reached only while isFavor is true and that
	 * record exists.
	 */
	private void removeFavor() {
		MusicFavorInfo info = IHTUserMng.getInstance().findFavor(type, id);
		IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, info.favorId);
		remove.setOnIHTAPIListener(new OnIHTAPIListener(){

			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {

			}

			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				mHandler.sendEmptyMessage(0x00007777);
			}

		});
		remove.startSearch();
	}
	/**
	 * Fetches the favor list again. When the call ends, 0x00006666 makes favor() redraw the
	 * buttons.
	 */
	private void updateFavor() {
		IHTAPIUserFavorGet search = new IHTAPIUserFavorGet(mActivity);
		search.setOnIHTAPIListener(new OnIHTAPIListener(){

			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {
				
			}

			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				mHandler.sendEmptyMessage(0x00006666);
			}
			
		});
		search.startSearch();
	}
	/**
	 * Takes a new copy of the user's song menus each time. listClick's position indexes this copy.
	 */
	private void showAdd2SongListDialog() {
		mSongMenu = new ArrayList<UserSongMenuItem>();		
		IHTUserMng.getInstance().getUserSongMenuList(mSongMenu);
		addWindow = new Add2SongListWindow(mActivity, additemsOnClick, listClick, mSongMenu);
		addWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	   //为弹出窗口实现监听类
    private OnItemClickListener listClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			addWindow.dismiss();
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = MESSAGE_ADD2SONG_LIST;
				msg.arg1 = position;
				mHandler.sendMessage(msg);
			}
		}
    };
    private OnClickListener additemsOnClick = new OnClickListener(){

		@Override
		public void onClick(View v) {
			addWindow.dismiss();
			v.getId();
		}
    	
    };
    /**
     * Toggles the favor state of the single song in info. The flag is copied to a final local so
     * that the toast matches the action taken. Integer.parseInt(id+"") throws if the list id is
     * outside int range.
     */
    public void songFavor() {
    	final boolean favor = isSongFavor;
        IHTAPIBase search = null;
        if (favor) {
            MusicFavorInfo info = IHTUserMng.getInstance().findFavor(1, this.info.id);
            search = new IHTAPIUserFavorRemove(mActivity, info.favorId);
        } else {
            search = new IHTAPIUserFavorAdd(mActivity, 1, info.id,
            		info.name, info.posters, Integer.parseInt(id+""), null);
        }
        search.setOnIHTAPIInMainListener(new OnIHTAPIInMainListener() {

                    @Override
                    public void onIHTCallEndInMain(IHTAPIBase searcher) {
                        ToastSNS.show(mActivity, favor ? R.string.delete_success
                                : R.string.add_favor_success);
                        IHTAPIUserFavorGet search = new IHTAPIUserFavorGet(mActivity);
                        search.startSearch();
                    }

		});
	        search.startSearch();
    }
	    /**
	     * Shares the song at mCurPosition, using its name as both title and text.
	     */
	    private void share() {
	    	if (shareWindow == null) {
	    		shareWindow = new ShareWindow(mActivity);
			}
			MusicSongInfo info = mSongList.get(mCurPosition);
			shareWindow.setShareContent(info.name, info.name, info.posters,1);
			shareWindow.showAtLocation(mActivity.findViewById(R.id.main), 
	        		Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	
	/**
	 * Normal-mode adapter. Besides drawing rows, it can ask for the next page when the last row is
	 * drawn.
	 */
	private class MediaListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public MediaListViewAdapter(Context context) {
			super();
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
				return mSongList.size();
		}
		public Object getItem(int position) {
			return mSongList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.singer_song_list_item, null);
				holder = new ViewHolder();
				holder.textView = (TextView)convertView.findViewById(R.id.tv_song_name);
				holder.textViewDesc = (TextView)convertView.findViewById(R.id.tv_song_infro);
				holder.btnMore = (ImageButton)convertView.findViewById(R.id.ibtn_single_edit);
				holder.btnMore.setOnClickListener(new OnMoreButtonClickListener());
		        convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MusicSongInfo songInfo = mSongList.get(position);
			holder.textView.setText(songInfo.name);
	         if (mAlbumType != 3) {
				holder.textViewDesc.setText(songInfo.singer);
	         }
				holder.btnMore.setTag(songInfo);
				// The row index travels in the button's id, and the song travels in its tag.
				// OnMoreButtonClickListener reads both back.
				holder.btnMore.setId(position);
			// Drawing the last row, for example row 19 of 20, queues the next page. removeMessages
			// collapses repeated triggers during the 200 ms delay. This is blocked while mNotPage,
			// mIsEof or an active download is set.
			if (!mNotPage && !mIsEof && !mIsDownloading && position >= mSongList.size()-1) {
				mCurPageNum++;
				mHandler.removeMessages(MESSAGE_CONTINUE_DOWNLOAD);
				mHandler.sendEmptyMessageDelayed(MESSAGE_CONTINUE_DOWNLOAD, 200);
			}
			return convertView;
		}
	}
	
	private class ViewHolder {
		TextView textView;
		TextView textViewDesc;
		ImageButton btnMore;
		Button select;
	}

	
	/**
	 * Manager-mode adapter. map holds the checked state by row index, and a missing key means
	 * unchecked. A TreeMap iterates keys in ascending order, so every selection built from it
	 * keeps list order.
	 */
	private class ManagerAdapter extends BaseAdapter {
    	private Map<Integer, Boolean> map;
    	
    	private ManagerAdapter() {
    		map = new TreeMap<Integer, Boolean>();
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
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.pager_song_item, parent, false);
		        holder = new ViewHolder();  
		        convertView.setTag(holder); 
		        holder.cb = (CheckBox)convertView.findViewById(R.id.cb);
		        holder.tvName = (TextView) convertView.findViewById(R.id.tv_song_name);
		        holder.tvSinger = (TextView) convertView.findViewById(R.id.tv_song_infro);
			}
			holder.tvName.setText(mSongList.get(position).name);
			holder.tvSinger.setText(mSongList.get(position).singer);
			holder.cb.setChecked(map.containsKey(position) ? map.get(position) : false);
			return convertView;
		}
		private class ViewHolder {
	       CheckBox cb;
	       TextView tvName;
	       TextView tvSinger;
		}
    }
	
    /**
     * Actions from the single-song popup, which apply to the song in info and at mCurPosition.
     */
    class editClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_play://播放
				mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
				break;
			case R.id.btn_download://下载
				mHandler.sendEmptyMessage(MESSAGE_PREPARE_DNLD);
				break;
			case R.id.btn_cancle_favor://取消收藏
				songFavor();
				break;
			case R.id.btn_share://分享
				share();
				break;
			case R.id.btn_add2songlist://添加到歌单
                showAdd2SongListDialog();
				break;
			}
		}
    }
	/**
	 * Sends each downloaded bitmap to mHandler with its key in arg1. The bitmap is recycled only
	 * when there is no handler to receive it.
	 */
	public class OnMediaPictureDownloadListener implements OnPictureDownloadListener {
		
		public OnMediaPictureDownloadListener( ) {
		}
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
	 * Records which song the popup is for, then opens it with that song's name.
	 */
	private class OnMoreButtonClickListener implements OnClickListener {
		
		public OnMoreButtonClickListener() {
		}
		public void onClick(View v) {
			mCurPosition = v.getId();
			info = (MusicSongInfo)v.getTag();
			showEditDialog(info.name);
		}
	}
	/**
	 * Starts at most one request at a time. It returns false when the end was reached, no pool
	 * exists or a page is already loading. The result arrives in case 1 of mHandler.
	 */
	private boolean gotoDownloadOnePage() {
		if (mIsEof || mDnldThread == null || mIsDownloading) {
			return false;
		}
		mIsDownloading = true;
		showWaitDialog();
		mDnldThread.addDownloadTask(mHandler, getCurDownloadUrl(), mCurPageNum, 1);
		return true;
	}

	/**
	 * Page 0 shows the full-screen spinner, and later pages show the footer spinner.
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
	 * Hides both spinners, because the handler does not track which one was shown.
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
	 * Picks the API by favor_type, ignoring case: "list" or "singer". Any other type returns null.
	 */
	private String getCurDownloadUrl()
	{
		String apiUrl = null;
		if(getIntent().getStringExtra("favor_type").equalsIgnoreCase("list")){
			apiUrl = ApiUtils.getApiGeDanSongList(getIntent().getStringExtra("favor_id"));
		}else if(getIntent().getStringExtra("favor_type").equalsIgnoreCase("singer")){
			apiUrl = ApiUtils.getApiSingerSongList(Long.valueOf(getIntent().getStringExtra("favor_id")));
		}
		return apiUrl;
	}
	 /**
	  * Buttons of the manager popup. Each one works on the rows checked in adapter.map.
	  */
	 private OnClickListener listener  = new OnClickListener(){

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.btn_favor: //收藏
						List<MusicSongInfo> list = new ArrayList<MusicSongInfo>();
						for (Entry<Integer, Boolean> e : adapter.map.entrySet()) {
							if (e.getValue()) {
								list.add(mSongList.get(e.getKey()));
							}
						}
						if (list.size() == 0) {
							ToastSNS.show(mActivity, R.string.play_select);
						} else {
							// Favors the checked songs one at a time, starting from the last
							// index. See songFavor(list, i).
							songFavor(list, list.size()-1);
						}
						break;
					case R.id.btn_add://添加
						showAddSongsListWindow();
						break;
					case R.id.btn_play://播放
						play();
						break;
					case R.id.btn_download://下载
						download();
						break;
				}
			}
	    	
	    };
		/**
		 * Builds the menu's new id string from its existing ids with the current song appended. A
		 * menu holding 5 and 9 plus song 12 gives "5,9,12", and an empty menu gives "12". The
		 * whole list is sent to the modify call.
		 */
		protected void add2SongList(int position) {
			MusicSongInfo mFavor = mSongList.get(mCurPosition);
			String musics_str = null;
			List<UserSongMenuItem.UserSongMenuMusicItem> item = mSongMenu.get(position).mMusicItemList;
			for (int i = 0; i < item.size(); i++) {
				if (musics_str == null) {
					musics_str = Integer.toString(item.get(i).id);
				} else {
		        	musics_str += ","+Integer.toString(item.get(i).id);
				}
			}
			if (musics_str == null) {
	        	musics_str = Long.toString(mFavor.id);
            } else {
            	musics_str += ","+Long.toString(mFavor.id);
            }
			UserSongMenuItem menu = mSongMenu.get(position);
	        IHTAPIUserSongMenuModify modify = new IHTAPIUserSongMenuModify(
	        		mActivity, menu.id, menu.name,
	        		menu.desc, false, menu.imgurl, menu.tag, musics_str, 0);
	        modify.setOnIHTAPIListener(new OnIHTAPIListener(){

				@Override
				public void onIHTCallBegin(IHTAPIBase searcher) {
					
				}

				@Override
				public void onIHTCallEnd(IHTAPIBase searcher) {
					// The success message is sent only when the call reports success. A failure
					// leaves no toast.
					if (searcher.isSuccess()) {
						mHandler.sendEmptyMessage(MESSAGE_ADD_SONG_LIST_SUCCESS);
					}
				}
	        	
	        });
	        modify.startSearch();
		}
		private void UpdateSongMenu() {
			IHTAPIUserSongMenuGet search = new IHTAPIUserSongMenuGet(mActivity);
			search.startSearch();
		}
    /**
     * Rejects a non-positive id or a type of -1 before asking the user manager.
     */
    private boolean isFavor(int type, long id) {
        return id > 0 && type != -1 && IHTUserMng.getInstance().isFavorMedia(type, id);
    }
		/**
		 * The buttons and checkboxes exist both in the pinned bar and in the list header, so each
		 * pair shares a case.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cb:
			case R.id.cb2:
				select(v);
		        break;
			case R.id.btn_play_all:
			case R.id.btn_play_all2:
				// In normal mode, plays the whole list from its first song. In manager mode, plays
				// only the checked songs.
				if (!isManager) {
					mCurPosition = 0;
					mIsPlayAll = true;
					mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
				} else {
					play();
				}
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
			case R.id.ibtn_return:
				returnMain();
				break;
			case R.id.tv_back2where:
				returnMain();
				break;
			}
		}
		/**
		 * Keeps both select-all checkboxes in step. Checking marks every loaded row, and
		 * unchecking clears the map. This needs adapter, which exists only after manager() has
		 * run.
		 */
		private void select(View v) {
			CheckBox cb = (CheckBox)v;
			this.cb.setChecked(cb.isChecked());
			cb2.setChecked(cb.isChecked());
			if (cb.isChecked()) {
				for (int i=0;i<mSongList.size();i++) {
					adapter.map.put(i, true);
				}
			} else {
				adapter.map.clear();
			}
			adapter.notifyDataSetChanged();
			setPlayIcon();
		}
		/**
		 * Collects the checked rows into the shared infos list, which MESSAGE_START_PLAY2 then
		 * plays as a whole.
		 */
		private void play() {
			if (infos == null) {
				infos = new ArrayList<MusicSongInfo>();
			}
			infos.clear();
			for (Entry<Integer, Boolean> entry : adapter.map.entrySet()) {
				if (entry.getValue()) {
					infos.add(mSongList.get(entry.getKey()));
				}
			}
			mIsPlayAll = true;
			mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG2);
		}
		/**
		 * Toggles manager mode. It swaps the adapter on the same list view, so the headers and
		 * mSongList stay in place. The checked map is kept across toggles.
		 */
		private void manager() {
			if (!isManager) {
				isManager = true;
				if (adapter == null) {
					adapter = new ManagerAdapter();
				}
				btnManager.setText(R.string.cancel);
				btnPallAll.setVisibility(View.GONE);
				btnCancleFavor.setVisibility(View.GONE);
	            cb.setVisibility(View.VISIBLE);
	            btnManager2.setText(R.string.cancel);
				btnPallAll2.setVisibility(View.GONE);
				btnCancleFavor2.setVisibility(View.GONE);
	            cb2.setVisibility(View.VISIBLE);
	            showManagerWindow();
				mItemListView.setAdapter(adapter);
			} else {
				isManager = false;
				managerWindow.dismiss();
				btnManager.setText(R.string.Management);
				cb.setVisibility(View.GONE);
				btnPallAll.setVisibility(View.VISIBLE);
				btnCancleFavor.setVisibility(View.VISIBLE);
				btnManager2.setText(R.string.Management);
				cb2.setVisibility(View.GONE);
				btnPallAll2.setVisibility(View.VISIBLE);
				btnCancleFavor2.setVisibility(View.VISIBLE);
				mItemListView.setAdapter(mItemListAdapter);
			}
		}
			/**
			 * Turns the popup's play action on only while at least one row is checked.
			 */
			private void setPlayIcon() {
				if (managerWindow != null) {
					for (Entry<Integer, Boolean> e : adapter.map.entrySet()) {
						if (e.getValue()) {
							managerWindow.setPlayEnable(true);
							return;
						}
					}
					managerWindow.setPlayEnable(false);
				}
			}
	private void showManagerWindow() {
		if (managerWindow == null) {
			managerWindow = new SingerManagerWindow(mActivity, listener);
		}
		managerWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

	}
	/**
	 * Shows the add-to-menu window with the checked songs, or a toast when none are checked.
	 */
	private void showAddSongsListWindow() {
		if (addSongsListWindow == null) {
			addSongsListWindow = new AddSongsListWindow(mActivity);
		}
		List<MusicSongInfo> infos = new ArrayList<MusicSongInfo>();
		for (Entry<Integer, Boolean> e : adapter.map.entrySet()) {
			if (e.getValue()) {
				infos.add(mSongList.get(e.getKey()));
			}
		}
		if (infos.size() == 0) {
			ToastSNS.show(mActivity, R.string.play_select);
		} else {
			addSongsListWindow.setMusicSongs(infos);
			addSongsListWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}
		/**
		 * Hands the checked songs to DownloadUtils, or shows a toast when none are checked.
		 */
		protected void download() {
			List<MusicSongInfo> list = new ArrayList<MusicSongInfo>();
			for (Entry<Integer, Boolean> e : adapter.map.entrySet()) {
				if (e.getValue()) {
					list.add(mSongList.get(e.getKey()));
				}
			}
			if (list.size() == 0) {
				ToastSNS.show(mActivity, R.string.play_select);
			} else {
	    		DownloadUtils utils = new DownloadUtils();
	    		utils.download(mActivity, list);
			}
		}
	private void returnMain() {
	}
	/**
	 * Adds favors one song at a time: each call's end callback starts the call for index i-1. For
	 * three songs it runs 2, 1, 0, then -1 sends 0x00002222. The next call starts whether or not
	 * the last one succeeded.
	 */
	protected void songFavor(final List<MusicSongInfo> list, final int i) {
		if (i == -1) {
			mHandler.sendEmptyMessage(0x00002222);
		} else {
	        final MusicSongInfo info = list.get(i);
	        IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, 1, info.id,
        			info.name, info.posters, -1, null);
	        add.setOnIHTAPIListener(new OnIHTAPIListener() {

				@Override
				public void onIHTCallEnd(IHTAPIBase searcher) {
					songFavor(list, i-1);
				}

				@Override
				public void onIHTCallBegin(IHTAPIBase searcher) {
					
				}
	        	
	        });
	        add.startSearch();
		}
	}
	/**
	 * Positions 0 and 1 are the headers and are ignored, so position 5 is song 3. Normal mode
	 * plays from that song. Manager mode flips its checked state and updates the play icon.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position >= 2) {
			position -= 2;
			if (!isManager) {
				mCurPosition = position;
				mIsPlayAll = false;
				mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
			} else {
				adapter.map.put(position,adapter.map.containsKey(position) ? !adapter.map.get(position) : true);
				adapter.notifyDataSetChanged();
				setPlayIcon();
			}
		}
	}
	/**
	 * Releases the player and dismisses the manager popup after the base class has been torn down.
	 */
	protected void onDestroy() {
		super.onDestroy();

		releaseResoucre();
	}
	public void releaseResoucre() {
	        if (mPlayUtil != null) {
	            mPlayUtil.releaseRes();
	        }
			if (managerWindow != null) {
				managerWindow.dismiss();
				managerWindow = null;
			}
		}
		/**
		 * No warning is shown on close.
		 */
		@Override
		protected String getCloseWarning() {
			return null;
		}

		@Override
		protected int getFragmentContainerId() {
			return 0;
		}

}
