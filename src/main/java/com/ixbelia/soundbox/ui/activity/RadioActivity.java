/*
 * Shows a radio home screen where four category buttons open radio list screens and two HTTP
 * downloads fill a grid of recommended radios and a short rank list. goDonwRank and mHandler form
 * a loop: each successful response moves mCurDownType from 0 to 1 to FINISH and posts
 * MESSAGE_REFRESH_UI. The refresh branch draws both sections only at FINISH, then calls goDonwRank
 * again, which makes no request after FINISH. Taps store an encoded index in mCurPosition (list
 * number times 4 plus row), which MESSAGE_START_PLAY decodes to pick a radio from mRadioMiddle or
 * mRadioInfo. A rank row's popup shares the chosen radio through the info field for share,
 * favorite and play.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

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
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.ximalaya.api.parser.XmlyRadioInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/** 
 * Radio home screen: category buttons, recommended radios and the radio rank list.
 */
public class RadioActivity extends HTBaseActivity {
	
    /**
     * Passed to setBottomPager, so rank rows are tagged 4 to 7; it is also the tag the rank list's
     * more button compares against.
     */
    protected static final int RANK_LIST_POSISION = 1;
    /**
     * MAX_MIDDLE_ITEM limits the grid source to the first 8 downloaded entries, and the grid shows
     * entries 4 to 7 of those. MAX_BUTTOM_ITEM limits the rank rows and is the multiplier in their
     * tags.
     */
    private static final int MAX_MIDDLE_ITEM = 8, MAX_BUTTOM_ITEM = 4;	
    
    /**
     * Divisor that decodes mCurPosition: dividing gives the list (0 grid, 1 rank) and the
     * remainder gives the row. It has to equal MAX_BUTTOM_ITEM, or rank row tags would decode to
     * the wrong row.
     */
    public static final int MAX_ITEM=4;
    protected static final int RADIO_RANK_POSITION = 0;
	
    /**
     * Handler message codes; each must differ from the others handled in mHandler (0, 2 and 3).
     */
    protected static final int MESSAGE_UPDATE_FAVOR = 0x0111;
    /**
     * Final download state; its value only has to differ from the step values 0 and 1.
     */
    protected static final int FINISH = 110;

    protected static final int MESSAGE_REFRESH_UI = 0;
    
    protected static final int MESSAGE_PREPARE_PLAY_SONG = 2;
    protected static final int MESSAGE_START_PLAY = 3;

    /**
     * Used as the notify id; it stays 0, so each createNotification call replaces the notification
     * posted before it.
     */
    private int notificationId = 0;
    
    protected MusicPlayUtils mPlayUtil;
    String[] radioTabList=null;

    /**
     * Passed to playSong as its last argument; only the popup's play item sets it, always to
     * false.
     */
    private boolean mIsPlayAll;
    private ViewPager radioPager;
    private LinearLayout llRecommend;
    private TextView tvButtomTitle;
    /**
     * Encoded selection written by the click listeners before they post a play message and read
     * later by the handler, so the most recent tap wins.
     */
    public int mCurPosition;
    private List<RecommendItemAdapter> mItemAdapter;
    private List<ButtomViewHolder> mButtomHolders;
    /**
     * mRadioMiddle holds the first download (8 requested) and mRadioInfo the second (4 requested);
     * each list is replaced only when its parse returns at least one item.
     */
    private List<XmlyRadioInfo> mRadioInfo,mRadioMiddle;
    
	private NotificationManager manager;
	/**
	 * Download step: 0 requests the recommended radios, 1 requests the rank list, FINISH stops the
	 * chain.
	 */
	private int mCurDownType;
	private PlayOrFavorWindow favorWindow;
	private boolean isFavor;		// whether the selected radio is already a favorite
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status bar flag exists from API level 19 onward.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_radio);
        initData();
        setVolumeFlag(true);
        forceVolume=true;
    }
    
	@Override
	protected String getCloseWarning() {
		return null;
	}
	
	@Override
	protected int getFragmentContainerId() {
		return 0;
	}
	
	private void initData(){
		initCNData();
	}
	
	/**
	 * The lists must exist before goDonwRank runs, because its callback clears and fills them. One
	 * shared listener serves all four buttons and switches on the view id.
	 */
	private void initCNData(){
		Button btnLocalRadio,btnCountryRadio,btnNetRadio,btnProvinceRadio;
		RadioClickListener radioClickListener;
		
		setTitle(0, R.string.radio);
		llRecommend=(LinearLayout) findViewById(R.id.layout);
		mRadioInfo = new ArrayList<XmlyRadioInfo>();
		mRadioMiddle=new ArrayList<XmlyRadioInfo>();
		mItemAdapter=new ArrayList<RecommendItemAdapter>();
		mButtomHolders=new ArrayList<RadioActivity.ButtomViewHolder>();
		btnLocalRadio=(Button) findViewById(R.id.btn_local_radio);
		btnCountryRadio=(Button) findViewById(R.id.btn_country_radio);
		btnProvinceRadio=(Button) findViewById(R.id.btn_province_radio);
		btnNetRadio=(Button) findViewById(R.id.btn_net_radio);
		radioClickListener=new RadioClickListener();
		btnLocalRadio.setOnClickListener(radioClickListener);
		btnCountryRadio.setOnClickListener(radioClickListener);
		btnProvinceRadio.setOnClickListener(radioClickListener);
		btnNetRadio.setOnClickListener(radioClickListener);
		
		manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Starting at 0 makes the first request the 8-item one.
		mCurDownType=0;
		goDonwRank();
	}

    /**
     * Downloads the recommended radios first, then the rank list, one step per call.
     */
    private void goDonwRank() {
    	String url="";
		// Stops the loop: the refresh branch calls this method after every response, so once
		// FINISH is reached it returns without a request.
		if(mCurDownType != FINISH){
			if(mCurDownType==0){
				url=ApiUtils.getXmlyRadioRankRadioApi(8);
			}else if(mCurDownType==1){
				url=ApiUtils.getXmlyRadioRankRadioApi(4);
			}
			// The step advances only inside onSuccess, so each request waits for the previous one
			// to succeed. onError, onCancelled and onFinished are empty, so a failed request
			// leaves the step unchanged, posts no refresh and draws nothing.
			x.http().get(new RequestParams(url),new Callback.CommonCallback<String>() {
				private List<XmlyRadioInfo> infoList;
						@Override
						public void onSuccess(String result) {
							// Trace: the first response (step 0) fills mRadioMiddle, sets step 1
							// and posts a refresh. That refresh draws nothing and requests the
							// 4-item list. The second response fills mRadioInfo and sets FINISH,
							// and the next refresh draws both sections.
							if (mCurDownType == 1) {
								infoList = new ArrayList<XmlyRadioInfo>();
								MusicParser.parseXmlyRadioRank(result, infoList);
								// An empty parse keeps the previous contents rather than clearing
								// the list.
								if (infoList.size() > 0) {
									mRadioInfo.clear();
									mRadioInfo.addAll(infoList);
								}
								mCurDownType=FINISH;
							}else if(mCurDownType==0){
								infoList = new ArrayList<XmlyRadioInfo>();
								MusicParser.parseXmlyRadioRank(result, infoList);
								if (infoList.size() > 0) {
									mRadioMiddle.clear();
									mRadioMiddle.addAll(infoList);
								}
								mCurDownType=1;
							}
							mHandler.sendEmptyMessage(MESSAGE_REFRESH_UI);
						}

						@Override
						public void onError(Throwable ex, boolean isOnCallback) {
						}

						@Override
						public void onCancelled(Callback.CancelledException cex) {
						}

						@Override
						public void onFinished() {
						}
			});
		}
	}

    /**
     * Rebuilds the recommend and rank sections once all data is downloaded.
     */
    private void refreshRecommendUI() {
        if (mCurDownType == FINISH) {
            // Clearing first keeps a repeated refresh from stacking a second copy of both
            // sections.
            llRecommend.removeAllViews();
			// Position 0 gives the grid cells tags 0 to 3, which decode to list 0 (mRadioMiddle).
			setMiddlePager(0);
            setBottomPager(RANK_LIST_POSISION);
        }
    }
    
    private void setMiddlePager(int position){
		View view;
		LinearLayout btnMore;
		TextView tvTitle;
		GridView gvRecommend;
		RecommendItemAdapter mRecommendItemAdapter;
		
		// Builds the recommended header and grid; the adapter is also kept in mItemAdapter.
		view=View.inflate(getContext(),R.layout.recommend_top_item,null);
		llRecommend.addView(view);
		
		tvTitle=(TextView) view.findViewById(R.id.tv_recommend_title);
		
		btnMore=(LinearLayout) view.findViewById(R.id.ll_recommend_more);
		btnMore.setVisibility(View.VISIBLE);
		btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getContext(), RadioListActivity.class);
				// Uses the same radio_type as the rank list's more button; only the province_code
				// and province_name strings differ.
				intent.putExtra("radio_type", RadioListActivity.PAGER_CONTENT_BASE_RADIO[4] - 1);
				intent.putExtra("province_code", getString(R.string.recommend_radio));
				intent.putExtra("province_name", getString(R.string.recommend_radio));
				startActivity(intent);
			}
		});
		tvTitle.setText(getString(R.string.recommend_radio));
		
		gvRecommend=(GridView) view.findViewById(R.id.gv_recommend);
		mRecommendItemAdapter = new RecommendItemAdapter(position);
		mItemAdapter.add(mRecommendItemAdapter);
		gvRecommend.setAdapter(mRecommendItemAdapter);
	}
    
    /**
     * Adds the rank list title and its items, each followed by a divider line.
     */
    private void setBottomPager(int position){
    	View viewTitle;
    	LinearLayout btnMore;
    	View view,line;
    	ButtomViewHolder holder;
    	ViewGroup.LayoutParams params;
    	
		viewTitle=View.inflate(getContext(),R.layout.buttom_recommend_title,null);
		
		btnMore=(LinearLayout) viewTitle.findViewById(R.id.ll_more);
		btnMore.setTag(position);
		btnMore.setOnClickListener(new ButtonMoreClickListener());

		tvButtomTitle=(TextView) viewTitle.findViewById(R.id.tv_title);
		tvButtomTitle.setText(R.string.top_list);
		
		llRecommend.addView(viewTitle);
		// Adds min(4, mRadioInfo.size()) rows, so an empty rank list shows only the title.
		for(int i=0;i<MAX_BUTTOM_ITEM && i<mRadioInfo.size();i++){
			view=View.inflate(getContext(),R.layout.favor_img_list_item,null);
			// With position 1, rows are tagged 4, 5, 6 and 7. Tag 6 decodes to list 6/4 = 1 and
			// row 6%4 = 2, which is mRadioInfo.get(2).
			view.setTag(position*MAX_BUTTOM_ITEM+i);
			view.setOnClickListener(new ButtomRecommendClickListener());
			llRecommend.addView(view);
			
			holder=new ButtomViewHolder();
			
			holder.tvTitle=(TextView) view.findViewById(R.id.tv_song_name);
			holder.image=(ImageView) view.findViewById(R.id.iv_song_img);
			holder.ivMore=(ImageView) view.findViewById(R.id.ibtn_single_edit);
			// Reads rows 0 to 3, as many as mRadioInfo holds.
			holder.tvTitle.setText(mRadioInfo.get(i).getName());
			// The more icon carries the same tag as its row, so the popup and a row tap resolve to
			// the same radio.
			holder.ivMore.setTag(position*MAX_BUTTOM_ITEM+i);
			holder.ivMore.setOnClickListener(moreClickListener);
			
			
			// URL-encode the part of the cover url starting at the first Chinese character
			String url=mRadioInfo.get(i).getlargeCoverUrl();
			try {     
				// Characters before the first match are kept as they are, and the rest is
				// form-encoded. URLEncoder also turns any later '/' into %2F and spaces into '+'.
				// UTF-8 is a charset every Java platform supports, so the catch is not reached.
				int index = indexOfChineseCharacter(url);

				if (index !=-1) {
					String head = url.substring(0,index);
					String tail = url.substring(index,url.length());
					url = head + URLEncoder.encode(tail, "utf-8");
				}
			} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
			}	
			x.image().bind(holder.image, url);
			
			mButtomHolders.add(holder);
			
			line=new View(getContext());
			// Full-width divider one pixel high.
			params= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
			line.setBackgroundColor(Color.rgb(204,204,204));
			line.setLayoutParams(params);
			llRecommend.addView(line);
		}
    }
    /**
     * Grid adapter over mRadioMiddle. mPosition sets the tag base for its cells, and mViewHolders
     * keeps every holder it creates.
     */
    private class RecommendItemAdapter extends BaseAdapter{
		private List<ViewHolder> mViewHolders = new ArrayList<ViewHolder>();
		private int mPosition;
	    /**
	     * The same placeholder drawable shows while an image loads and when it fails.
	     */
	    private ImageOptions options = new ImageOptions.Builder()
	    .setFailureDrawableId(R.drawable.icon_no_pic)
	    .setLoadingDrawableId(R.drawable.icon_no_pic)
	    .build();

		
		public RecommendItemAdapter(int position){
			mPosition = position;
		}
		/**
		 * Example: with 6 recommended radios, min(8, 6) - 4 = 2 cells; with 3, max(0, -1) gives 0
		 * cells.
		 */
		@Override
		public int getCount() {
			// Shows up to four cells. getItem and getView add 4 to the position, so only entries
			// 4 to 7 of mRadioMiddle that exist are shown.
			return Math.max(0, Math.min(MAX_MIDDLE_ITEM, mRadioMiddle.size()) - 4);
		}

		@Override
		public Object getItem(int position) {
			return mRadioMiddle.get(position+4);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// On reuse, this fresh holder is replaced by the one stored in the recycled view's
			// tag, so listeners are attached once per created view.
			ViewHolder holder = new ViewHolder();
			if (convertView == null){
				convertView = View.inflate(getActivity(), R.layout.recommend_grid_item2, null);
				holder.image = (ImageView)convertView.findViewById(R.id.iv_grid_img);
				holder.title = (TextView)convertView.findViewById(R.id.tv_gird_title);
				holder.image.setOnClickListener(new RecommendClickListener());
				holder.image.setOnTouchListener(new GridViewTouchListener());
				
				convertView.setTag(holder);
				mViewHolders.add(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// With mPosition 0, cell 2 is tagged 2. The handler decodes that as mRadioMiddle.get(2
			// % 4 + 4) = get(6), the same entry getItem(2) returns.
			holder.position = mPosition*MAX_ITEM+position;
			holder.image.setTag(mPosition*MAX_ITEM+position);
			XmlyRadioInfo item=mRadioMiddle.get(position+4);
			
			// URL-encode the part of the cover url starting at the first Chinese character
			String url=item.getlargeCoverUrl();
			try {     
				int index = indexOfChineseCharacter(url);

				if (index !=-1) {
					String head = url.substring(0,index);
					String tail = url.substring(index,url.length());
					url = head + URLEncoder.encode(tail, "utf-8");
				}
			} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
			}
			
			// No image request is made for a null or empty url.
			if (null != holder.image && null != url && !url.isEmpty()){
				try{
					org.xutils.x.image().bind(holder.image, url,options);
				}catch(Exception e){
					Log.i("123","mBitmapUtils \u8fd9\u73a9\u610f\u53c8\u5d29\u4e86 -----> " + e.getMessage());
				}
			}
			holder.title.setText(item.getName());

			return convertView;
		}
	}
    
    /**
     * Row taps and grid taps post the same message with arg1 0, so neither forces the device list
     * on.
     */
    class RecommendClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			mCurPosition = (Integer)v.getTag();
			mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
		}
	}
    
    class ButtomRecommendClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			mCurPosition = (Integer) v.getTag();
			mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
		}
	}
    
    class GridViewTouchListener implements OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Darkens the cell by 50 per colour channel on press and restores it on release or
			// cancel. Returning false lets the click listener still receive the tap.
			switch(event.getAction()){
	    	case MotionEvent.ACTION_DOWN:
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
    
    class ViewHolder{
		ImageView image;
		TextView title;
		int position;
	}
    
    class ButtomViewHolder{
    	TextView tvTitle, tvIntro;
    	ImageView image, ivMore;
    }
    
    // opens the full rank list
    class ButtonMoreClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			// The tag is set in setBottomPager; only the rank position opens the full list.
			int flag=(Integer) v.getTag();
			if(flag==RANK_LIST_POSISION){
					Intent intent=new Intent(getContext(), RadioListActivity.class);
					intent.putExtra("radio_type", RadioListActivity.PAGER_CONTENT_BASE_RADIO[4] - 1);
					intent.putExtra("province_code", getString(R.string.top_list));
					intent.putExtra("province_name", getString(R.string.top_list));
					startActivity(intent);
			}
		}
	}
    
    class RadioClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			Intent intent=new Intent();
			// Province radio opens a separate activity with no extras. The other three buttons
			// pass radio_type from indices 0, 1 and 3 of the same array, each minus 1, plus a
			// display name.
			switch(v.getId()){
			case R.id.btn_local_radio:
				intent.setClass(getContext(), RadioListActivity.class);
				intent.putExtra("radio_type", RadioListActivity.PAGER_CONTENT_BASE_RADIO[0] - 1);
				intent.putExtra("province_name", getString(R.string.local_radio));
				break;
			case R.id.btn_country_radio:
				intent.setClass(getContext(), RadioListActivity.class);
				intent.putExtra("radio_type", RadioListActivity.PAGER_CONTENT_BASE_RADIO[1] - 1);
				intent.putExtra("province_name", getString(R.string.country_radio));
				break;
			case R.id.btn_province_radio:
				intent.setClass(getContext(), ProvinceRadioActivity.class);
				break;
			case R.id.btn_net_radio:
				intent.setClass(getContext(), RadioListActivity.class);
				intent.putExtra("radio_type", RadioListActivity.PAGER_CONTENT_BASE_RADIO[3] - 1);
				intent.putExtra("province_name", getString(R.string.net_radio));
				break;
			}
			startActivity(intent);
		}
    	
    }

    private OnClickListener moreClickListener=new OnClickListener() {

    	@Override
    	public void onClick(View v) {
    		// Setting mCurPosition here makes the popup's play item play this same row. The
    		// remainder turns tags 4 to 7 into rank rows 0 to 3, so tag 5 gives mRadioInfo.get(1).
    		mCurPosition = (Integer)v.getTag();
    		info = mRadioInfo.get(mCurPosition%MAX_ITEM);
    		showWindow();
    	}
    };
    
    private OnClickListener itemsOnClick = new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// The popup closes before the chosen action runs.
    		favorWindow.dismiss();
    		switch (v.getId()) {
    		case R.id.tv_share:
    			share();
    			break;
    		case R.id.tv_favor:
    			addFavor();
    			break;
    		case R.id.tv_play:
    			mIsPlayAll = false;
    			Message msg = mHandler.obtainMessage();
    			msg.what = MESSAGE_PREPARE_PLAY_SONG;
    			// 8 is the marker the prepare branch checks before calling setShowDevList(true);
    			// row and grid taps send 0.
    			msg.arg1 = 8;
    			mHandler.sendMessage(msg);
    			break;
    		case R.id.tv_download:
    			download();
    			break;
    		}	
    	}
    };
    /**
     * Radio chosen through a rank row's more icon; moreClickListener sets it before showWindow,
     * and share and addFavor read it.
     */
    private XmlyRadioInfo info;
	private ShareWindow shareWindow;
    
    private void share() {
		if(shareWindow == null){
			shareWindow = new ShareWindow(getActivity());
		}
		// Shares the radio's 64 AAC play url together with its name and cover url.
		shareWindow.setShareContent(info.getPlayUrl(XmlyRadioInfo.RADIO_PLAY_URL_TYPE_64_AAC), info.getName(), info.getlargeCoverUrl(), 5);
		shareWindow.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
	}

    private void download() {
		
	}
    /**
     * isFavor, computed when the popup opened, chooses between removing and adding. Type code 4 is
     * used in findFavor, the add call and isFavorMedia alike. A non-numeric ID makes
     * Long.parseLong throw NumberFormatException.
     */
    protected void addFavor() {
		com.ixbelia.headend.api.IHTAPIBase searcher;
		if(isFavor ){
			MusicFavorInfo favorInfo=IHTUserMng.getInstance().findFavor(4, Long.parseLong(info.getID()));
			searcher=new IHTAPIUserFavorRemove(getContext(),favorInfo.favorId);
		}else{
			searcher=new IHTAPIUserFavorAdd(getContext(), 4, Long.parseLong(info.getID()), info.getName(), info.getlargeCoverUrl(), -1, null);
		}
		searcher.setOnIHTAPIListener(new com.ixbelia.headend.api.IHTAPIBase.OnIHTAPIListener() {
			
			@Override
			public void onIHTCallEnd(com.ixbelia.headend.api.IHTAPIBase searcher) {
				// Posts the update whenever the call ends, without reading its result.
				mHandler.sendEmptyMessage(MESSAGE_UPDATE_FAVOR);
			}
			
			@Override
			public void onIHTCallBegin(com.ixbelia.headend.api.IHTAPIBase searcher) {
				
			}
		});
		searcher.startSearch();
	}
   
    /**
     * The popup is created once, with download hidden. isFavor is recomputed on each show, so the
     * popup's favorite state and the next addFavor agree.
     */
    private void showWindow() {
		if(favorWindow == null){
			favorWindow = new PlayOrFavorWindow(getActivity(), itemsOnClick);
			favorWindow.setHideDownload(true);
		}
		favorWindow.setTitle(info.getName());
		
		isFavor=IHTUserMng.getInstance().isFavorMedia(4, Long.parseLong(info.getID()));
		favorWindow.setFavor(isFavor);
		
		favorWindow.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
	}
    
    /**
     * Both helpers return this activity for calls that need an Activity or a Context.
     */
    private Activity getActivity() {
		return this;
	}

    private Activity getContext() {
		return this;
	}

    /**
     * Returns the index of the first CJK ideograph in the string, or -1 if there is none.
     */
    private int indexOfChineseCharacter(String chineseStr) {
		// A null url yields -1, so the caller leaves it unencoded.
		if (chineseStr == null) {
			return -1;
		}
		char[] charArray = chineseStr.toCharArray();
      
      for (int i = 0; i < charArray.length; i++) {
          int charIntValue = charArray[i];
		     // Compares single UTF-16 units, so characters stored as surrogate pairs never match
		     // the range.
		     if (charIntValue >= 19968 && charIntValue <= 40891) {
		        return i;
		    }
      }
		return -1;
	}
    
    
    /**  
	 * Shifts the red, green and blue channels of the image by the given brightness offset.
	 */  
    private void changeLight(ImageView imageview, int brightness) { 
        ColorMatrix matrix = new ColorMatrix(); 
        // The fifth column adds brightness to red, green and blue, on the 0 to 255 scale, and
        // leaves alpha unchanged. -50 darkens and 0 gives the identity matrix, which removes the
        // effect.
        matrix.set(new float[] { 1, 0, 0, 0, brightness, 0, 1, 0, 0, brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0 }); 
        if (imageview != null) { 
            try{ 
                imageview.setColorFilter(new ColorMatrixColorFilter(matrix)); 
            } 
            catch (Exception e){} 
        } 
    } 

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * messages run on that thread.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
        	
        	Message go;
            switch (msg.what) {
            case MESSAGE_REFRESH_UI:
                // Refresh runs before goDonwRank so it sees the step the response just set;
                // goDonwRank then requests the next step or does nothing.
                refreshRecommendUI();
                goDonwRank();
                break;
                
            case MESSAGE_UPDATE_FAVOR:
            	// isFavor still holds the state from before the call, so false means an add was
            	// made. The favorites are then fetched again so later isFavorMedia checks see the
            	// change.
            	if(!isFavor){
            		ToastSNS.show(getContext(), R.string.add_favor_success);
            	}else{
            		ToastSNS.show(getContext(), R.string.delete_success);
            	}
            	IHTAPIUserFavorGet get=new IHTAPIUserFavorGet(getContext());
                get.startSearch();
            	break;
            case MESSAGE_PREPARE_PLAY_SONG:
       			if (mPlayUtil == null) {
        			// Created lazily and given this handler and MESSAGE_START_PLAY as its message
        			// code.
        			mPlayUtil = new MusicPlayUtils(getActivity(), mHandler, MESSAGE_START_PLAY);
        		}

       			if(msg.arg1 == 8){
           			mPlayUtil.setShowDevList(true);
       			}

            	// With no valid device, START_PLAY is posted at once with arg1 0; otherwise the
            	// play dialog is shown.
            	if(mPlayUtil.isDeviceValid()){
            		mPlayUtil.showPlayDialog();					
            	}else{
            		go=mHandler.obtainMessage();
            		go.arg1=0;
            		go.what = MESSAGE_START_PLAY;
            		mHandler.sendMessage(go);
            	}

            	break;
            case MESSAGE_START_PLAY:
            	// positions 0-3 are recommended radios, 4-7 are rank list items
            	List<MusicSongInfo> mSongList;
            	// Decoding: tag 3 gives list 0 and mRadioMiddle.get(3 + 4) = get(7); tag 6 gives
            	// list 1 and mRadioInfo.get(2).
            	int type=mCurPosition/MAX_ITEM;
            	XmlyRadioInfo info=null;
            	if(type==0){
            		info=mRadioMiddle.get(mCurPosition%MAX_ITEM+MAX_ITEM);
            	}else if(type==1){
            		info=mRadioInfo.get(mCurPosition%MAX_ITEM);
            	}
            	MusicSongInfo songinfo=new MusicSongInfo();       			
    			// The radio becomes a one-item song list played from index 0, with this message's
    			// arg1 passed through.
    			info.toMusicSongInfo(songinfo);
    			mSongList = new ArrayList<MusicSongInfo>();
    			mSongList.add(songinfo);
        		mPlayUtil.playSong(mSongList, 0, msg.arg1,mIsPlayAll);
            	break;
            }
            }
    };
	private void createNotification(Notification mNotification,String title) {
		// Replaces the notification's view with the download layout showing title, and attaches a
		// pending intent built from an empty Intent.
		mNotification.contentView = new RemoteViews(getActivity().getPackageName(), R.layout.download_notification);
		mNotification.contentView.setTextViewText(R.id.down_tv, title);
		Intent notificationIntent = new Intent();
		mNotification.contentIntent = PendingIntent.getActivity(getContext(), 0, notificationIntent, 0);
		manager.notify(notificationId, mNotification);
	}
	
	public void releaseResoucre() {
		if (mHandler != null) {
			// Clearing the queue keeps pending refresh, favor or play messages from running after
			// destroy.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		if (mPlayUtil != null) {
			mPlayUtil.releaseRes();
			mPlayUtil = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after the base class has done its own teardown.
		releaseResoucre();
	}
	
}
