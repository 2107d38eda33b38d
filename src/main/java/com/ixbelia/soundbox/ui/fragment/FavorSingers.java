/*
 * Shows the user's favorite singers in one ListView that switches between two adapters sharing
 * mSingerList: a browse mode (SongAdapter), where tapping a row opens SongItemActivity for that
 * singer, and a manage mode (ManagerAdapter), where taps toggle entries in a position-to-boolean
 * selection map. The Manage button flips modes and shows or dismisses a bottom FavorWindow whose
 * favor button removes every checked favorite, one server request after another. Each browse row's
 * edit button opens a menu to play, share or remove that singer, with single removals reported
 * back through mHandler. initData must fill mSingerList before either adapter is attached.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIBase.OnIHTAPIInMainListener;
import com.ixbelia.headend.api.IHTAPIBase.OnIHTAPIListener;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.SongerBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.SongItemActivity;
import com.ixbelia.soundbox.ui.window.FavorOtherEditWindow;
import com.ixbelia.soundbox.ui.window.FavorWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.UIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class FavorSingers extends Fragment implements OnClickListener{
	/**
	 * The two cancel codes are posted by cancleFavor and handled by mHandler; RESETBMP is posted
	 * by OnMediaPictureDownloadListener.
	 */
	protected static final int MESSAGE_VIEWHOLDER_RESETBMP = 0x0101;
	public static final int MESSAGE_REMOTE_PLAY = 0x900;
	protected static final int MESSAGE_CANCLE_FAVOR_SUCCESS = 0x102;
	protected static final int MESSAGE_CANCLE_FAVOR_FAILED = 0x103;

	/**
	 * Favorite category codes; only TYPE_FAVOR_SINGERS is passed to getFavorList here.
	 */
	protected static final int TYPE_FAVOR_SONGS = 1;
	protected static final int TYPE_FAVOR_SONGLIST = 2;
	protected static final int TYPE_FAVOR_SINGERS = 3;
	protected static final int TYPE_FAVOR_RADIO = 4;
	protected static final int TYPE_FAVOR_TALKINGBOOK = 5;
	
	public ListView mList;
	public SongAdapter mAdapter;
	public Button btnManager;
	public CheckBox cb;
	public TextView tvSelectNum;
	/**
	 * Created the first time manage mode is entered and kept afterwards, so its selection map
	 * survives switching back to browse mode.
	 */
	private ManagerAdapter adapter ;
	public FavorWindow window;
	private Activity mActivity;
	protected MusicPlayUtils mPlayUtil;
	private List<MusicFavorInfo> mSingerList;
	/**
	 * Index into mSingerList of the row last tapped or edited; read later by showEditDialog, play,
	 * share and the cancel action.
	 */
	private int mCurrentEdit;
	private ShareWindow shareWindow;
	private FavorOtherEditWindow menuWindow;	
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.song_list_view, container, false);
	}
	
	@Override
	public void onViewCreated(View mRooView,
			@Nullable Bundle savedInstanceState) {
		mActivity = getActivity();
		mList = (ListView) mRooView.findViewById(R.id.lv_song_list);
		cb = (CheckBox) mRooView.findViewById(R.id.cb);
		tvSelectNum = (TextView) mRooView.findViewById(R.id.tv_select_num);
		btnManager = (Button) mRooView.findViewById(R.id.btn_edit_all);
		btnManager.setOnClickListener(this);
		cb.setOnClickListener(this);
		//init data
		initData();
			mAdapter = new SongAdapter();
			mList.setAdapter(mAdapter);
			mList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// One listener serves both modes; the adapter currently attached decides
					// whether a tap opens the singer page or toggles selection.
					if(mList.getAdapter()==mAdapter){
						mCurrentEdit = position;
						MusicFavorInfo singer = mSingerList.get(mCurrentEdit);
						Intent intent = new Intent(getContext(),SongItemActivity.class);
						intent.putExtra("favor_type", "singer");
						intent.putExtra("favor_url", singer.imgUrl);
						// The media id is sent as a string extra.
						intent.putExtra("favor_id",String.valueOf(singer.mediaId));
						intent.putExtra("favor_name",singer.title);
						startActivity(intent);
					}else{
						// A missing key counts as unselected, so the first tap stores true and
						// later taps flip it; tapping position 3 twice gives {3=true} then
						// {3=false}, and false entries stay in the map but setSelectNum does not
						// count them.
						adapter.map.put(position, 
						adapter.map.containsKey(position)?
								!adapter.map.get(position):true);
						setSelectNum();
						adapter.notifyDataSetChanged();
					}
				
				}
			});
	}
	
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the fragment; request callbacks post here so list and view changes happen on that thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MESSAGE_CANCLE_FAVOR_SUCCESS:
				// arg1 is the position captured when the single removal started; removing by index
				// shifts every later row up by one.
				mSingerList.remove(msg.arg1);
				mAdapter.notifyDataSetChanged();
				if (adapter != null) {
					// Selection keys are positions, which the removal just shifted, so the
					// selection is reset rather than left pointing at other rows.
					adapter.map.clear();
					adapter.notifyDataSetChanged();
					setSelectNum();
				}
				ToastSNS.show(mActivity, R.string.delete_success);
				break;
				
			case MESSAGE_CANCLE_FAVOR_FAILED:
				ToastSNS.show(mActivity, R.string.format_error);
				break;

			default:
				break;
			}
		};
	};
	
	public void initData() {
		mSingerList = new ArrayList<MusicFavorInfo>();
		// A fresh list is handed to getFavorList with the singer category code; this fragment
		// reads favorites only from that list.
		IHTUserMng.getInstance().getFavorList(TYPE_FAVOR_SINGERS, mSingerList);
		
	}
	
	/**
	 * Entering manage mode refreshes the counter before attaching ManagerAdapter, so selections
	 * kept from a previous visit show immediately; leaving dismisses the window created by
	 * showWindow on entry, which always comes first because the list starts in browse mode.
	 */
	private void manager() {
		if(mList.getAdapter()==mAdapter){
			if(adapter==null)
				adapter = new ManagerAdapter();
			setSelectNum();
			mList.setAdapter(adapter);
			btnManager.setText(R.string.cancel);
			cb.setVisibility(View.VISIBLE);
			tvSelectNum.setVisibility(View.VISIBLE);
			showWindow();
		}else{
			mList.setAdapter(mAdapter);
			btnManager.setText(R.string.Management);
			cb.setVisibility(View.GONE);
			tvSelectNum.setVisibility(View.GONE);
				window.dismiss();
		}
	}
	
	
	private void showWindow(){
		if(window==null)
			window = new FavorWindow(mActivity, listener);
		// Anchored at the bottom centre of the host activity's R.id.main view, so the activity
		// layout must contain that id; the window is reused once created.
		window.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Browse-mode adapter; it remembers every holder it inflates so setBitmap can find the rows
	 * currently showing a given position.
	 */
	public class SongAdapter extends BaseAdapter {

		private ViewHolder mholder;

		private List<ViewHolder> mViewHolders;

		private ImageOptions options;
		
		public SongAdapter() {
			super();
			mViewHolders = new ArrayList<ViewHolder>();
			options = new ImageOptions.Builder()
			.setLoadingDrawableId(R.drawable.icon_no_pic)
			.setFailureDrawableId(R.drawable.icon_no_pic).build();
		}

		@Override
		public int getCount() {
			return mSingerList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSingerList.get(position);
		}
		
		/*
		 * 图片下载完成后，把图片加到ImageView中
		 */
		public boolean setBitmap(int position, Bitmap bmp) {
			// A null bitmap returns false without touching any view; otherwise each holder bound
			// to the position gets a circle-cropped copy, and the result is true if at least one
			// holder matched.
			if (bmp == null) {
				return false;
			}
			int count = 0;
			for (ViewHolder vh : mViewHolders) {
				if (vh.position == position) {
					Bitmap circleHeadImag = UIFactory.createCircleBitmap(bmp);
					vh.songImag.setImageBitmap(circleHeadImag);
					count++;
				}
			}
			return count > 0;
		}

		@Override
		public long getItemId(int position) {
			return position;

		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new holder is made on every call but kept only when a row is inflated; on reuse it
			// is replaced by the holder stored in the view's tag.
			mholder = new ViewHolder();

			if (convertView == null) {
				convertView = View.inflate(mActivity, R.layout.favor_img_list_item,
						null);
				mholder.songImag = (ImageView) convertView
						.findViewById(R.id.iv_song_img);
				mholder.songName = (TextView) convertView
						.findViewById(R.id.tv_song_name);
				mholder.singleEdit = (ImageButton) convertView.findViewById(R.id.ibtn_single_edit);
				mholder.singleEdit.setOnClickListener(new SingleEditListener());

				convertView.setTag(mholder);

				// The list grows only when a new row view is inflated, so its size matches the
				// number of row views, not the number of items.
				mViewHolders.add(mholder);
			} else {
				mholder = (ViewHolder) convertView.getTag();
			}

			// Updated on every bind so setBitmap and SingleEditListener see the item the row shows
			// now, not the one it was created for.
			mholder.position = position;
			mholder.singleEdit.setTag(mholder);
			MusicFavorInfo favorInfo = mSingerList.get(position);
			// Rows without a valid URL get the placeholder at once; otherwise xUtils loads the
			// image, using the same placeholder while loading and on failure.
			if(UIFactory.validString(favorInfo.imgUrl)){
				x.image().bind(mholder.songImag, favorInfo.imgUrl, options);
			} else {
				mholder.songImag.setImageResource(R.drawable.icon_no_pic);
			}
			String name = mSingerList.get(position).title;
			mholder.songName.setText(name);

			return convertView;
		}

	}
	
	class ViewHolder {
		/**
		 * Stays -1 until getView binds the holder.
		 */
		int position = -1;
		ImageView songImag;
		TextView songName;
		ImageButton singleEdit;
	}
	
	private class SingleEditListener implements android.view.View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			// The holder comes from the edit button's tag set in getView, so the menu opens for
			// the row's current position.
			ViewHolder holder = (ViewHolder)v.getTag();
			mCurrentEdit = holder.position;
			showEditDialog();
		}
		
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_favor:
				List<MusicFavorInfo> list = new ArrayList<MusicFavorInfo>();
				// TreeMap iterates keys in ascending order, so the list follows list order;
				// {1=true, 4=false, 6=true} collects items 1 and 6.
				for (Entry<Integer, Boolean> e : adapter.map.entrySet()) {
					if(e.getValue())
						list.add(mSingerList.get(e.getKey()));
				}
				
				// An empty selection only shows a prompt and sends no request.
				if(list.size()!=0){
					ToastSNS.show(mActivity, R.string.waiting);
					SelectFavor(list, 0);
				}
				else
					ToastSNS.show(mActivity, R.string.play_select);

				break;

			default:
				break;
			}
		}
	};
	
	/* 批量取消收藏
	 * 
	 */
	protected void SelectFavor(final List<MusicFavorInfo> list, final int i) {
		// Removes favorites sequentially: each request's main-thread callback calls this method
		// again with i + 1, and reaching i == list.size() runs the final cleanup once.
		if(i==list.size()){
			// The collected entries are the same objects taken from mSingerList, so removeAll
			// drops them from the shared list used by both adapters.
			mSingerList.removeAll(list);
			// A favor-list request is started once all removals are done, with no listener
			// attached here.
			IHTAPIUserFavorGet search = new IHTAPIUserFavorGet(mActivity);
			search.startSearch();
			ToastSNS.show(mActivity, R.string.delete_success);
			// Positions changed after removal, so the selection map is emptied and both adapters
			// redraw.
			adapter.map.clear();
			setSelectNum();
			mAdapter.notifyDataSetChanged();
			adapter.notifyDataSetChanged();
		}
		else{
			MusicFavorInfo favor = list.get(i);
			IHTAPIUserFavorRemove search = new IHTAPIUserFavorRemove(mActivity, favor.favorId);
			search.setOnIHTAPIInMainListener(new OnIHTAPIInMainListener() {

				@Override
				public void onIHTCallEndInMain(IHTAPIBase searcher) {
					SelectFavor(list, i + 1);
				}
			});
			search.startSearch();
		}
	}
	
	private void showEditDialog(){
		// A new menu window is built on every open and titled with the current singer.
		menuWindow = new FavorOtherEditWindow(mActivity, itemsOnClick);
		menuWindow.setTitle(mSingerList.get(mCurrentEdit).title);
		menuWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	/*
	 * 单次编辑收藏，可播放，可分享，可取消收藏
	 */
	private android.view.View.OnClickListener itemsOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) { 	
			// The menu is dismissed before any action runs.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_play:
				play();
				break;
				
			case R.id.btn_cancle_favor:
				cancleFavor(mCurrentEdit);
				break;
				
			case R.id.btn_share:
				share();
				break;

			default:
				break;
			}
		}

	};
	
	private void share() {
		if(shareWindow == null)
			shareWindow = new ShareWindow(mActivity);
		MusicFavorInfo singer = mSingerList.get(mCurrentEdit);
		// The singer's title fills both of the first two share fields.
		shareWindow.setShareContent(singer.title, singer.title, singer.imgUrl, 1);
		shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	protected void play() {
		MusicFavorInfo singer = mSingerList.get(mCurrentEdit);
		// Fetches the singer's song list from the URL ApiUtils builds from mediaId; cancel, error
		// and finish are ignored, so a failed request has no visible effect.
		x.http().get(new RequestParams(ApiUtils.getApiSingerSongList(singer.mediaId)), new CommonCallback<String>() {

			@Override
			public void onCancelled(CancelledException exception) {
				
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				
			}

			@Override
			public void onFinished() {
				
			}

			@Override
			public void onSuccess(String result) {
				// The response text is parsed into a SongerBean; MusicPlayUtils is created once,
				// with mHandler, and reused.
				SongerBean bean = new SongerBean(result);
				if(mPlayUtil==null){
					mPlayUtil = new MusicPlayUtils(mActivity, mHandler, 0);
				}
				// When the device check passes, the play dialog is shown; otherwise bean.songs
				// goes straight to playSong.
				if(mPlayUtil.isDeviceValid()){
					mPlayUtil.showPlayDialog();
				}else{
					mPlayUtil.playSong(bean.songs, 0, 0, true);
				}
			}
		});


	}

	/**
	 * position is captured at call time and carried in the success message as arg1, which the
	 * handler uses to remove that row.
	 */
	private void cancleFavor(final int position){
		int id = mSingerList.get(position).favorId;
		IHTAPIUserFavorRemove search = new IHTAPIUserFavorRemove(mActivity, id);
		search.setOnIHTAPIListener(new OnIHTAPIListener() {
			
			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				if (searcher.isSuccess()) {
					if (mHandler != null) {
						Message msg = new Message();
						msg.arg1 = position;
						msg.what = MESSAGE_CANCLE_FAVOR_SUCCESS;
						mHandler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.what = MESSAGE_CANCLE_FAVOR_FAILED;
					// The server's message text, when present, is attached as msg.obj.
					if (searcher.getMsgString() != null) {
						msg.obj = searcher.getMsgString();
					}
					mHandler.sendMessage(msg);
				}
			}
			
			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {
				
			}
		});
		
		search.startSearch();
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cb:
			select();
			break;

		case R.id.btn_edit_all:
			manager();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Checked marks every index 0 to size-1 as true; unchecked empties the map. The checkbox is
	 * visible only in manage mode, where adapter already exists.
	 */
	private void select(){
		if(cb.isChecked())
			for (int i = 0; i < mSingerList.size(); i++) {
				adapter.map.put(i, true);
			}
		else
			adapter.map.clear();
		setSelectNum();
		adapter.notifyDataSetChanged();
	}
	
	
	private void setSelectNum(){
		int count = 0;
		for (Entry<Integer, Boolean> e : adapter.map.entrySet()) {
			if(e.getValue())
				count++;
		}
		
		// Counts only true entries; {0=true, 2=false, 5=true} shows the selected label followed by
		// 2.
		tvSelectNum.setText(getString(R.string.selected) + count);
	}
	
	
	private class ManagerAdapter extends BaseAdapter
	{
		/**
		 * Keyed by list position; a TreeMap keeps keys ascending for the batch removal, and a
		 * missing key means unchecked.
		 */
		private Map<Integer, Boolean> map = new TreeMap<Integer, Boolean>();

		@Override
		public int getCount() {
			return mSingerList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSingerList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.favor_manager, parent,false);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.cb = (CheckBox) convertView.findViewById(R.id.btn_selector);
				holder.tv = (TextView) convertView.findViewById(R.id.tv_song_name);
				holder.iv = (ImageView) convertView.findViewById(R.id.iv_song_img);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			x.image().bind(holder.iv, mSingerList.get(position).imgUrl);
			// The checkbox state is set from the map on every bind, so a reused row does not keep
			// another row's check.
			holder.cb.setChecked(map.containsKey(position)?map.get(position):false);
			
			holder.tv.setText(mSingerList.get(position).title);
			return convertView;
		}
		
		/**
		 * Shadows the fragment's ViewHolder inside ManagerAdapter and holds only the manage-row
		 * views.
		 */
		private class ViewHolder{
			private TextView tv;
			private CheckBox cb;
			private ImageView iv;
		}
		
	}
	
	/*
	 * 短图片下载完成监听
	 */
	public class OnMediaPictureDownloadListener implements
			PictureDownload.OnPictureDownloadListener {

		@Override
		public void onPictureDownload(Integer position, Bitmap bmp) {
			// Passes the position and bitmap to mHandler as one message; without a handler the
			// bitmap is recycled to free its memory.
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
