/*
 * Builds a radio home screen from four category buttons, a grid of recommended stations and a
 * ranking list. The grid and list are filled by two chained xUtils HTTP requests. onViewCreated
 * starts the chain, and mCurDownType moves from RADIO_RANK_POSITION to RANK_LIST_POSISION to
 * FINISH. Each success posts MESSAGE_REFRESH_UI, so the handler requests the next stage and, once
 * FINISH is reached, builds the views in llRecommend. Taps on grid cells and ranking rows store an
 * encoded index in mCurPosition and pass through MESSAGE_PREPARE_PLAY_SONG and MESSAGE_START_PLAY
 * to MusicPlayUtils. A row's more icon opens PlayOrFavorWindow, whose choices act on the station
 * held in info.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.ProvinceRadioActivity;
import com.ixbelia.soundbox.ui.activity.RadioListActivity;
import com.ixbelia.soundbox.ui.window.PlayOrFavorWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.ximalaya.api.parser.XmlyRadioInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.Callback.CancelledException;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class RadioFragment extends Fragment {
	/**
	 * 继续刷新子控件UI
	 */
	protected static final int MESSAGE_REFRESH_UI = 0;
	/**
	 * 准备准备加载马上要播放的数据到列表
	 */
	protected static final int MESSAGE_PREPARE_PLAY_SONG = 2;
	/**
	 * 马上准备播放
	 */
	protected static final int MESSAGE_START_PLAY = 3;
	/**
	 * 最大显示条目 
	 */
	private static final int MAX_BUTTOM_ITEM = 4;
	/**
	 * 最大显示条目 
	 */
	public static final int MAX_ITEM = 4;
	/**
	 * Caps how many mRadioMiddle entries the grid adapter counts; getCount subtracts the first
	 * four, so at most four cells are shown.
	 */
	private static final int MAX_MIDDLE_ITEM = 8;
	/**
	 * 收藏或者取消收藏状态的改变
	 */
	protected static final int MESSAGE_UPDATE_FAVOR = 0x111;
	/**
	 * 正在加载推荐电台数据
	 */
	protected static final int RADIO_RANK_POSITION = 0x00;
	/**
	 * Final value of mCurDownType: goDonwRank then sends nothing and refreshRecommendUI builds the
	 * views. It only has to differ from the stage values 0 and 1.
	 */
	protected static final int FINISH = 110;
	/**
	 * Second download stage, which fills mRadioInfo. It is also the tag of the ranking header's
	 * more button, which ButtonMoreClickListener compares against.
	 */
	protected static final int RANK_LIST_POSISION = 1;

	private LinearLayout llRecommend;
	private List<XmlyRadioInfo> mRadioInfo; // 电台排行数据
	private List<XmlyRadioInfo> mRadioMiddle; // 推荐电台数据
	private List<RecommendItemAdapter> mItemAdapter;
	private List<ButtomViewHolder> mButtomHolders; // 排行榜ViewHolder
	/**
	 * Encoded as block*4 + slot. Values 0 to 3 are grid cells showing mRadioMiddle 4 to 7, and
	 * values 4 to 7 are ranking rows showing mRadioInfo 0 to 3. MESSAGE_START_PLAY and
	 * moreClickListener read it.
	 */
	public int mCurPosition;
	private TextView tvButtomTitle;
	private ShareWindow shareWindow;
	private PlayOrFavorWindow favorWindow;
	/**
	 * Passed to playSong; the only assignment in this class sets it to false.
	 */
	private boolean mIsPlayAll;
	private NotificationManager manager;
	private int notificationId = 0;
	/**
	 * Favor state of info captured each time the window is shown; addFavor and the
	 * MESSAGE_UPDATE_FAVOR toast both act on this captured value.
	 */
	private boolean isFavor;
	/**
	 * Station picked through a ranking row's more icon. showWindow, addFavor and share read it, so
	 * moreClickListener must have run before any of them.
	 */
	private XmlyRadioInfo info;
	/**
	 * Current download stage, one of RADIO_RANK_POSITION, RANK_LIST_POSISION or FINISH.
	 */
	private int mCurDownType;
	protected MusicPlayUtils mPlayUtil;

	 /**
	  * Network callbacks, favor callbacks and clicks all post here, so UI rebuilding and playback
	  * run one at a time from one queue.
	  */
	 private Handler mHandler = new Handler() {
	        @Override
	        public void handleMessage(android.os.Message msg) {
	            switch (msg.what) {
	                // 数据加载完成，更新界面
	                case MESSAGE_REFRESH_UI:
	                    // 刷新推荐界面
	                    refreshRecommendUI();
	                    // Requests the next stage after each refresh; at FINISH it does nothing,
	                    // which ends the chain. Trace: the first message arrives with state 1, so
	                    // the refresh is skipped and the ranking request is sent. The second
	                    // arrives with FINISH, so the views are built and no request follows.
	                    goDonwRank();
	                    break;
	                case MESSAGE_PREPARE_PLAY_SONG:
	                    // Player helper created on first use and given this handler, with
	                    // MESSAGE_START_PLAY as the code it is handed for starting playback.
	                    if (mPlayUtil == null) {
	                        mPlayUtil = new MusicPlayUtils(getActivity(), mHandler, MESSAGE_START_PLAY);
	                    }
	                    // With a valid device the helper's dialog is shown; otherwise playback
	                    // starts at once through MESSAGE_START_PLAY with arg1 = 0.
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
	                    // Decodes mCurPosition. For example, 6 gives block 1 and slot 2, so
	                    // mRadioInfo.get(2), while 1 gives block 0 and mRadioMiddle.get(5). Any
	                    // other block leaves info null.
	                    int radioIdx = mCurPosition / MAX_ITEM;
	                    // Local variable that hides the info field; the field keeps its value.
	                    XmlyRadioInfo info = null;
	                    if(radioIdx == 0) {
	                    	info = mRadioMiddle.get((mCurPosition%MAX_ITEM) + MAX_ITEM);
	                    }
	                    else if(radioIdx == 1) {
	                    	info = mRadioInfo.get(mCurPosition%MAX_ITEM);
	                    }
	                    
	                    MusicSongInfo songinfo = new MusicSongInfo();
	                    info.toMusicSongInfo(songinfo);
	                    
	                    List<MusicSongInfo> mSongList = new ArrayList<>();
	                    mSongList.add(songinfo);
	                    // Plays a one-song list from index 0; msg.arg1 is 0 on the direct path.
	                    mPlayUtil.playSong(mSongList,0, msg.arg1, mIsPlayAll);
	                    break;
	                case MESSAGE_UPDATE_FAVOR:
	                	// 收藏状态改变后提示并重新获取收藏列表
	                	if(!isFavor){
	            			ToastSNS.show(getContext(), "添加成功");
	            		}else{
	            			ToastSNS.show(getContext(), "删除成功");
	            		}
	                	// Starts a fresh favor-list query after the change.
	                	IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(getContext());
	            		get.startSearch();
	                    break;
	            }
	        }

	    };  
	 
		@Nullable
	 @Override
	 public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			// Inflated without attaching; the fragment manager adds the returned view to the
			// container.
			return inflater.inflate(R.layout.fragment_radio, container, false);
	 }

	 @Override
	 public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		llRecommend = (LinearLayout) view.findViewById(R.id.layout);
		mRadioInfo = new ArrayList<>(); 	// 电台排行数据
		mRadioMiddle = new ArrayList<>(); // 推荐电台数据
		// The lists are created here, so handler messages and adapters that read them depend on
		// the view having been created.
		mItemAdapter = new ArrayList<>();
		mButtomHolders = new ArrayList<>(); // 排行榜ViewHolder
		
		Button btnLocalRadio = (Button) view.findViewById(R.id.btn_local_radio);
		Button btnCountryRadio = (Button) view.findViewById(R.id.btn_country_radio);
		Button btnProvinceRadio = (Button) view.findViewById(R.id.btn_province_radio);
		Button btnNetRadio = (Button) view.findViewById(R.id.btn_net_radio);
		
		RadioClickListener radioClickListener = new RadioClickListener();
		btnLocalRadio.setOnClickListener(radioClickListener);
		btnCountryRadio.setOnClickListener(radioClickListener);
		btnProvinceRadio.setOnClickListener(radioClickListener);
		btnNetRadio.setOnClickListener(radioClickListener);

		// The notification manager is read only by createNotification.
		manager = (NotificationManager) getContext()	.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Starts the two-stage download at the recommended-stations stage.
		mCurDownType = RADIO_RANK_POSITION;
		goDonwRank();
	}
	
	/**
	 * 数据加载完成，更新界面
	 */
	private void refreshRecommendUI() {
		// Views are built only after both lists are in; the message after the first stage just
		// triggers the next request. removeAllViews makes a repeated call rebuild the screen
		// rather than append to it.
		if(mCurDownType == FINISH) {
			llRecommend.removeAllViews();
			// 创建热门推荐标题
			setMiddlePager(0);
			// 创建排行榜标题
			setBottomPager(1);
		}
		
	}
	

	
	private void goDonwRank() {
		if(mCurDownType != FINISH) {
			// Because FINISH was excluded above, mCurDownType here is 0 or 1, so one of the
			// branches sets url.
			String url = "";
			if(mCurDownType == RADIO_RANK_POSITION) {
				url = ApiUtils.getXmlyRadioRankRadioApi(8);
			}
			else if(mCurDownType == RANK_LIST_POSISION) {
				url = ApiUtils.getXmlyRadioRankRadioApi(4);
			}
			x.http().get(new RequestParams(url), new Callback.CommonCallback<String>() {
				private List<XmlyRadioInfo> infoList;
				@Override
				public void onSuccess(String result) {
					
					// An empty parse keeps the previous list but still advances the stage, so two
					// successful responses reach FINISH.
					if(mCurDownType == RANK_LIST_POSISION) {
						infoList = new ArrayList<>();
						MusicParser.parseXmlyRadioRank(result, infoList);
						if(infoList.size() > 0) {
							mRadioInfo.clear();
							mRadioInfo.addAll(infoList);
						}
						mCurDownType = FINISH;
					}
					else if(mCurDownType == RADIO_RANK_POSITION) {
						infoList = new ArrayList<>();
						MusicParser.parseXmlyRadioRank(result, infoList);
						if(infoList.size() > 0) {
							mRadioMiddle.clear();
							mRadioMiddle.addAll(infoList);
						}
						mCurDownType = RANK_LIST_POSISION;
					}
					
							// Posted after either stage; the handler then requests the next stage
							// or builds the views.
							mHandler.sendEmptyMessage(MESSAGE_REFRESH_UI);
					
				}
				
				// Errors and cancellations post nothing, so mCurDownType stays put and neither
				// another request nor the UI build follows.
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
	}

	/**
	 * Three buttons open RadioListActivity with radio_type set to a PAGER_CONTENT_BASE_RADIO entry
	 * minus one and a display name under province_name. The province button opens
	 * ProvinceRadioActivity without extras.
	 */
	class RadioClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.btn_local_radio:
				intent.setClass(getContext(),RadioListActivity.class);
				intent.putExtra("radio_type", RadioListActivity.PAGER_CONTENT_BASE_RADIO[0]-1);
				intent.putExtra("province_name", getString(R.string.local_radio));
				break;
			case R.id.btn_country_radio:
				intent.setClass(getContext(),RadioListActivity.class);
				intent.putExtra("radio_type", RadioListActivity.PAGER_CONTENT_BASE_RADIO[1]-1);
				intent.putExtra("province_name", getString(R.string.country_radio));
				break;
			case R.id.btn_province_radio:
				intent.setClass(getContext(),ProvinceRadioActivity.class);//跳转到省市下面的全部电台那里
				break;
			case R.id.btn_net_radio:
				intent.setClass(getContext(),RadioListActivity.class);
				intent.putExtra("radio_type", RadioListActivity.PAGER_CONTENT_BASE_RADIO[3]-1);
				intent.putExtra("province_name", getString(R.string.net_radio));
				break;

			}
			startActivity(intent);
		
		}
		
		
	
	}

	/**
	 * 推荐电台下面的GridView适配器
	 */
	private class RecommendItemAdapter extends BaseAdapter {

		/**
		 * The same placeholder is used while loading and on failure, so a cell shows an image
		 * before its cover arrives.
		 */
		private ImageOptions options = new ImageOptions.Builder()
				.setFailureDrawableId(R.drawable.icon_no_pic)
				.setLoadingDrawableId(R.drawable.icon_no_pic).build();

		private List<ViewHolder> mViewHolders = new ArrayList<ViewHolder>();
		/**
		 * Block number used in the position encoding; setMiddlePager passes 0.
		 */
		private int mPosition;

		/**
		 * 
		 * @param position 行数
		 */
		public RecommendItemAdapter(int position) {
			this.mPosition = position;
		}

		@Override
		public int getCount() {
			// Up to 8 - 4 = 4 cells, matching the offset of 4 in getItem.
			return Math.max(0, Math.min(MAX_MIDDLE_ITEM, mRadioMiddle.size()) - 4);
		}

		@Override
		public Object getItem(int position) {
			// The grid shows the second half of the eight recommended entries; getCount keeps the
			// position within mRadioMiddle.
			return mRadioMiddle.get(position+4);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new holder is filled only on first inflation, and recycled views return their
			// stored holder. Listeners are therefore attached once per inflated view.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = View.inflate(getActivity(),R.layout.recommend_grid_item, null);
				holder.image = (ImageView) convertView.findViewById(R.id.iv_grid_img);
				holder.title = (TextView) convertView.findViewById(R.id.tv_gird_title);
				holder.image.setOnClickListener(new RecommendClickListener());
				holder.image.setOnTouchListener(new GridViewTouchListener());
				convertView.setTag(holder);
				mViewHolders.add(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
            // Tag carries the encoded mCurPosition. For example, block 0 and cell 3 give 3, which
            // MESSAGE_START_PLAY maps back to mRadioMiddle.get(7).
            holder.position = mPosition*MAX_ITEM+ position;
			holder.image.setTag(mPosition*MAX_ITEM+ position);
			// 加载网络图片
			XmlyRadioInfo item = (XmlyRadioInfo) getItem(position);
			
			String url = item.getlargeCoverUrl();
			try {
				// Everything from the first CJK ideograph onward is percent-encoded as UTF-8,
				// while the head, including scheme and host, is kept. Slashes after that point are
				// encoded as %2F too, for example ".../a/名b/c.jpg" keeps ".../a/" and encodes the
				// rest.
				int index = indexOfChineseCharacter(url);
				if(index!=-1){
					String head = url.substring(0, index);
					String tail = url.substring(index, url.length());
					url = head+URLEncoder.encode(tail, "utf-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Covers load only for non-null, non-empty URLs. A failing bind is logged and the
			// title is still set below.
			if(holder.image!=null && url!=null  && !url.isEmpty()){
				//在当前界面重新绘制之前捕获所有异常
				try {
					x.image().bind(holder.image, url,options);
				} catch (Exception e) {
					Log.i("123","mBitmapUtils 这玩意又崩了 -----> "+e.getMessage());
				}
			}

			holder.title.setText(item.getName());

			return convertView;
		}
	}
	

	/**
	 * A grid cell starts playback straight away, using mIsPlayAll as it currently stands.
	 */
	class RecommendClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			mCurPosition = (Integer) v.getTag();
			mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);

		}
	}

	class ViewHolder {
		ImageView image;
		TextView title;
		int position;
	}
	
	/**
	 * Darkens the image while pressed and restores it on release or cancel. Returning false lets
	 * the click listener still receive the tap.
	 */
	class GridViewTouchListener implements OnTouchListener {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// -50 lowers each colour channel by 50 out of 255.
				changeLight((ImageView) v, -50);				
				break;
			case MotionEvent.ACTION_UP:
				changeLight((ImageView) v, 0);				
				break;
			case MotionEvent.ACTION_CANCEL:
				changeLight((ImageView) v, 0);
				break;
			}
			return false;
		}
	}
	/**
	 * Adds the "推荐电台" header and grid. position becomes the adapter's block number, so the cells
	 * encode 0 to 3. The more button opens the list with PAGER_CONTENT_BASE_RADIO[4]-1 and passes
	 * the title under province_code.
	 */
	private void setMiddlePager(int position) {
		View view = View.inflate(getContext(), R.layout.recommend_top_item, null);
		llRecommend.addView(view);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_recommend_title);
		LinearLayout btnMore = (LinearLayout) view.findViewById(R.id.ll_recommend_more);
		
		btnMore.setVisibility(View.VISIBLE);
		btnMore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), RadioListActivity.class);
				intent.putExtra("radio_type", 
						RadioListActivity.PAGER_CONTENT_BASE_RADIO[4] - 1);
				intent.putExtra("province_code", getString(R.string.recommend_radio));
				startActivity(intent);
			}
		});
		
		tvTitle.setText("推荐电台");
	
		GridView gvRecommend = (GridView) view.findViewById(R.id.gv_recommend);
		RecommendItemAdapter adapter = new RecommendItemAdapter(position);
		mItemAdapter.add(adapter);
		gvRecommend.setAdapter(adapter);
	}
	/**
	 * Adds the ranking header and up to four rows, each followed by a one-pixel grey divider. Each
	 * row and its more icon carry position*4+i, so with position 1 the tags run from 4 to 7.
	 */
	private void setBottomPager(int position) {
		View viewTitle = View.inflate(getContext(), R.layout.buttom_recommend_title, null);
		LinearLayout btnMore = (LinearLayout) viewTitle.findViewById(R.id.ll_more);
		// The tag is the block number; ButtonMoreClickListener acts only on 1.
		btnMore.setTag(position);
		btnMore.setOnClickListener(new ButtonMoreClickListener());
		
		tvButtomTitle = (TextView) viewTitle.findViewById(R.id.tv_title);
		tvButtomTitle.setText("排行榜");
		llRecommend.addView(viewTitle);
		for (int i = 0; i < MAX_BUTTOM_ITEM && i < mRadioInfo.size(); i++) {
			View view = View.inflate(getContext(), R.layout.favor_img_list_item, null);
			view.setTag(position* MAX_BUTTOM_ITEM + i);
			view.setOnClickListener(new ButtomRecommendClickListener());
			llRecommend.addView(view);
			ButtomViewHolder holder = new ButtomViewHolder();
			holder.tvTitle = ((TextView) view.findViewById(R.id.tv_song_name));
			holder.image = ((ImageView) view.findViewById(R.id.iv_song_img));
			holder.ivMore = ((ImageView) view.findViewById(R.id.ibtn_single_edit));
			// At most MAX_BUTTOM_ITEM (4) rows are built, limited by the size of mRadioInfo.
			holder.tvTitle.setText(mRadioInfo.get(i).getName());
			holder.ivMore.setTag(position* MAX_BUTTOM_ITEM + i); 
			holder.ivMore.setOnClickListener(moreClickListener);
			
			String url = mRadioInfo.get(i).getlargeCoverUrl();
			try {
				int index = indexOfChineseCharacter(url);
				if(index != -1) {
					String head = url.substring(0, index);
					String tail = url.substring(index, url.length());
					tail = URLEncoder.encode(tail, "utf-8");
					url = head+tail;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// Bound without ImageOptions, so unlike the grid these rows get no placeholder image.
			x.image().bind(holder.image,url);

			mButtomHolders.add(holder);

			View line = new View(getContext());
			android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			line.setBackgroundColor(Color.rgb(0xcc, 0xcc, 0xcc));
			line.setLayoutParams(lp);
			llRecommend.addView(line);
			
		}
	}
	
	/**
	 * 排行榜条目的ViewHolder
	 */
	class ButtomViewHolder {
		ImageView image;
		TextView tvTitle;
		TextView tvIntro;
		ImageView ivMore;
	}
	/**
	 * 排行榜的更多按钮将单击事件
	 */
	class ButtonMoreClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Only the ranking header is tagged, and setBottomPager gives it 1, so only that
			// header opens the list.
			int position = (int)v.getTag();
			if(position == RANK_LIST_POSISION) {
				Intent intent = new Intent(getContext(), RadioListActivity.class);
				intent.putExtra("radio_type", RadioListActivity.PAGER_CONTENT_BASE_RADIO[4] - 1);
				intent.putExtra("province_code", getString(R.string.recommend_radio));
				startActivity(intent);
			}
		}
	}
	/**
	 * 排行榜的里面的电台item点击事件
	 */
	class ButtomRecommendClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// A row plays straight away from its tag. For example, row 2 carries 6, which decodes
			// to mRadioInfo.get(2).
			mCurPosition = (Integer) v.getTag();

			mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);

		}
	}

	/**
	 * Clears queued messages before dropping the handler so that no pending message runs
	 * afterwards, then frees the player helper.
	 */
	public void releaseResoucre() {
		if(mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		if(mPlayUtil != null) {
			mPlayUtil.releaseRes();
			mPlayUtil = null;
		}
	}
	/**
	 * Tags 4 to 7 taken modulo 4 give the mRadioInfo index. The tag is also left in mCurPosition,
	 * so a later play choice decodes to the same row.
	 */
	private OnClickListener moreClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mCurPosition = (int)v.getTag();
			info = mRadioInfo.get(mCurPosition %4);
			showWindow();
		}
	};
	private OnClickListener itemsOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The window is dismissed before any choice is carried out.
			favorWindow.dismiss();
			
			switch (v.getId()) {
			case R.id.tv_favor:
				addFavor();
				break;
			case R.id.tv_play:
				// Single-station play, reusing the mCurPosition set by moreClickListener.
				mIsPlayAll = false;
				mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
				break;
			case R.id.tv_download:
				download();
				break;
			case R.id.tv_share:
				share();
				break;
			default:
				break;
			}
		}
	};
	private void download() {
	}

	/**
	 * Toggles the favor state of info using the isFavor captured in showWindow. Removal looks up
	 * the stored favor id, and adding sends the id, name and cover with media type 4. Both paths
	 * parse info's ID as a long and post MESSAGE_UPDATE_FAVOR when the call ends.
	 */
	protected void addFavor() {
		IHTAPIBase searcher;
		if(isFavor){
			MusicFavorInfo favorInfo = IHTUserMng.getInstance().findFavor(4, Long.parseLong(info.getID()));
			searcher = new IHTAPIUserFavorRemove(getContext(), favorInfo.favorId);
		}else{
			searcher = new IHTAPIUserFavorAdd(getContext(),
					4,
					Long.parseLong(info.getID()), 
					info.getName(),
					info.getlargeCoverUrl(), -1, null);
		}
		searcher.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
			
			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				// Posted through the handler so the toast and the refetch run from its queue.
				mHandler.sendEmptyMessage(MESSAGE_UPDATE_FAVOR);
			}
			
			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {
			}
		});
		searcher.startSearch();
	}

	/**
	 * 创建Notification
	 */
	private void createNotification(Notification nt, String title) {
		// Uses the download_notification layout with title as its text and an empty intent as the
		// content action. notificationId stays 0, so each call replaces the previous notification.
		nt.contentView = new RemoteViews(getActivity().getPackageName(),
				R.layout.download_notification);
                 nt.contentView.setTextViewText(R.id.down_tv, title);
		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0,
				notificationIntent, 0);
		nt.contentIntent = contentIntent;

		// 把Notification传递给NotificationManager
		manager.notify(notificationId, nt);
	}
	
	private void showWindow() {
		// The window is created once and reused, with its download entry hidden.
		if(favorWindow  == null) {
			favorWindow = new PlayOrFavorWindow(getActivity(), itemsOnClick);
			favorWindow.setHideDownload(true);
		}
		
		favorWindow.setTitle(info.getName());
		// Re-read on every show so the window's favor label and addFavor agree.
		isFavor = IHTUserMng.getInstance().isFavorMedia(4,Long.parseLong(info.getID()));
		favorWindow.setFavor(isFavor);
		favorWindow.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
	}

	private void share() {
		if(shareWindow == null) {
			shareWindow = new ShareWindow(getActivity());
		}
		// Shares the station's RADIO_PLAY_URL_TYPE_64_AAC play URL, name and cover; 5 is passed
		// through as given.
		shareWindow.setShareContent(info.getPlayUrl(XmlyRadioInfo.RADIO_PLAY_URL_TYPE_64_AAC) ,info.getName(), info.getlargeCoverUrl() ,5);
		shareWindow.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);

	}

	/**
	 * @description 判断是否存在中文字符
	 * @param chineseStr
	 * @return -1 表示不存在中文字符，否则返回第一个中文字符的索引位置。
	 */
	private int indexOfChineseCharacter(String chineseStr)  
	{  
		// Null input returns -1, so callers skip encoding. Otherwise returns the first index of a
		// char in 0x4e00 to 0x9fbb, the CJK unified ideograph range.
		if(chineseStr != null){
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
	 * 
	 * 功能描述:改变imageview的亮度
	 * 
	 * @param imageview
	 *            要改变亮度的控件
	 * @param brightness
	 *            亮度值
	 */
	private void changeLight(ImageView imageview, int brightness) {
		// 4x5 matrix: the identity with brightness in the offset column for red, green and blue,
		// leaving alpha alone. A brightness of 0 gives the plain identity, which undoes the press
		// effect.
		ColorMatrix cMatrix = new ColorMatrix();
		cMatrix.set(new float[] { 1, 0, 0, 0, brightness, 0, 1, 0, 0,
				brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0 });
		if (imageview != null) {
			try {
				imageview.setColorFilter(new ColorMatrixColorFilter(cMatrix));
			} catch (Exception e) {
			}
		}
	}

	

}
