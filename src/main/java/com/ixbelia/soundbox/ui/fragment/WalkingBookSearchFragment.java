/*
 * Lists track search results, lets the user play, download or share a track, and asks for more
 * results when the list is scrolled to its end. Results arrive through notifyDataSetChanged, which
 * parses them into the static list that the adapter, the playback handler and the popup actions
 * all read by index. Playback runs in two handler steps: MESSAGE_PREPARE_PLAY_SONG picks or skips
 * a device dialog, then MESSAGE_START_PLAY plays the track at mCurPosition. A row tap sets
 * mCurPosition directly, while the popup's play action copies it from posotion, which the row's
 * more button sets.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.inter.OnSearchBack;
import com.ixbelia.soundbox.ui.window.PlayOrFavorWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.DownloadUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.ximalaya.api.parser.XmlyTrackInfo;

import java.util.ArrayList;
import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class WalkingBookSearchFragment extends Fragment {
    private ListAdapter adapter;
    /**
     * Static, so one list is shared by every instance of this fragment and outlives its views;
     * results from an earlier search show again when the view is recreated.
     */
    private static List<XmlyTrackInfo> list;
    /**
     * Set by onScroll once the last row is visible, and cleared by onScrollStateChanged when it
     * asks for more results.
     */
    private boolean isBottom;
    private RelativeLayout relative;
    private ListView lv;
    private OnSearchBack back;
    private ImageOptions options = new ImageOptions.Builder().setFailureDrawableId(R.drawable.icon_no_pic).setLoadingDrawableId(R.drawable.icon_no_pic).build();
    /**
     * Index into list of the track to play, read when MESSAGE_START_PLAY is handled, not when it
     * is posted.
     */
    protected int mCurPosition ;
    protected boolean mIsPlayAll;
    protected MusicPlayUtils mPlayUtil;
    private PlayOrFavorWindow window;
    private ShareWindow shareWindow;
    protected static final int MESSAGE_PREPARE_PLAY_SONG = 0;
    protected static final int MESSAGE_START_PLAY = 1;
    /**
     * MusicPlayUtils is created lazily on the first prepare message and is passed this handler and
     * MESSAGE_START_PLAY.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MESSAGE_PREPARE_PLAY_SONG:
                    if(mPlayUtil == null)
                        mPlayUtil = new MusicPlayUtils(getActivity(), mHandler, MESSAGE_START_PLAY);
                    // With a valid device the dialog is shown; otherwise the start message is
                    // posted at once.
                    if(mPlayUtil.isDeviceValid()) {
                        //显示设备列表供用户选择
                        mPlayUtil.showPlayDialog();
                    }else {
                        //无需显示对话框，直接播放
                        Message go =  mHandler.obtainMessage();
                        // arg1 becomes the third argument of playSong; 0 is used when no dialog
                        // was shown.
                        go.arg1 = 0;
                        go.what = MESSAGE_START_PLAY;
                        mHandler.sendMessage(go);
                    }
                    break;

                case MESSAGE_START_PLAY://取得所选设备信息后开始真正放歌
                    final XmlyTrackInfo track_info = list.get(mCurPosition);
                    MusicSongInfo songInfo = new MusicSongInfo();
                    track_info.toMusicSongInfo(songInfo);

                    // The chosen track is wrapped in a one-element list, so index 0 is always the
                    // track to play.
                    final List<MusicSongInfo> mList = new ArrayList<MusicSongInfo>();
                    mList.add(songInfo);
                    mPlayUtil.playSong(mList, 0, msg.arg1,mIsPlayAll);
                    break;
            }
        }                
    };
    
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.song_search_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        relative = (RelativeLayout) view.findViewById(R.id.relative);
        lv = (ListView) view.findViewById(R.id.lv);
        // Created only when no earlier instance has made it, which keeps earlier results.
        if(list == null){
            list = new ArrayList<>();
        }
        adapter = new ListAdapter();
        lv.setAdapter(adapter);
        // Shows the placeholder layout when the list is empty and hides it otherwise.
        init();
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // More results are requested only when scrolling has stopped at the bottom;
                // isBottom is cleared first, so each arrival at the end asks once.
                if(isBottom&&scrollState==SCROLL_STATE_IDLE){
                    if(back!=null){
                        isBottom = false;
                        back.searchBottoming(3);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, first row 10 with 5 visible of 15 total means the last row is on
                // screen; an empty or short list also meets this test.
                if(firstVisibleItem+visibleItemCount==totalItemCount){
                    isBottom = true;
                }
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap plays that row directly, skipping the popup.
                mCurPosition = position;
                mIsPlayAll = false;
                mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
            }
        });
    }

    public void setOnSearchListener(OnSearchBack listener){
        back = listener;
    }

    private void init(){
        if(list.size()!=0){
            relative.setVisibility(View.GONE);
        }else{
            relative.setVisibility(View.VISIBLE);
        }
    }
    /**
     * * 刷新界面
     * @param isLoadMore  是否为上拉加载,false为普通刷新
     */
    public void notifyDataSetChanged(String search, boolean isLoadMore){
        // May run before onViewCreated, so the adapter and placeholder are null-checked; the list
        // is still filled and shown once the view exists.
        if(list==null){
            list = new ArrayList<>();
        }
        // A plain refresh replaces the results; a load-more appends the new page after the
        // existing rows.
        if(!isLoadMore){
            list.clear();
        }
        List<XmlyTrackInfo> trackList = new ArrayList<XmlyTrackInfo>();
        // The string is parsed into a fresh list before being added, so a string with no tracks
        // leaves the old rows unchanged.
        MusicParser.parseXmlyTrackList(search, trackList);
        list.addAll(list.size(),trackList);
        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }
        if(relative!=null){
            if(list.size()!=0){
                relative.setVisibility(View.GONE);
            }else{
                relative.setVisibility(View.VISIBLE);
            }
        }
    }
    private class ListAdapter extends BaseAdapter {
        /**
         * getView binds images with this instance, which uses the same placeholder for loading and
         * failure.
         */
        private ImageOptions options = new ImageOptions.Builder().setFailureDrawableId(R.drawable.icon_no_pic).setLoadingDrawableId(R.drawable.icon_no_pic).build();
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
            ViewHolder holder;
            // Recycled rows reuse their holder; the more-button listener is attached only when a
            // row is first inflated.
            if(convertView!=null){
                holder = (ViewHolder) convertView.getTag();
            }else{
                convertView = getActivity().getLayoutInflater().inflate(R.layout.walking_book_search_list_item, parent, false);
				holder = new ViewHolder();
                convertView.setTag(holder);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvIntroduce = (TextView) convertView.findViewById(R.id.tv_introduce);
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.ivMore = (ImageView) convertView.findViewById(R.id.iv_more);
                holder.ivMore.setOnClickListener(listener);
            }

            // The tag is reset on every bind, because a recycled row may now show a different
            // position.
            holder.ivMore.setTag(position);
            holder.tvName.setText(list.get(position).getName());
            holder.tvIntroduce.setText(list.get(position).getTrackIntro());
            // Loads the large cover asynchronously into the icon.
            x.image().bind(holder.ivIcon, list.get(position).getlargeCoverUrl(), options);
            return convertView;
        }


        private class ViewHolder {
            private TextView tvName, tvIntroduce;
            private ImageView ivIcon,ivMore;
        }
    }
    /**
     * Reads the row index stored on the more button and opens the action popup for that row.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            posotion = (int) v.getTag(); 
            showWindow();
        }
    };
    private int posotion;
    /**
     * Handles the popup's play, download and share items; the popup is dismissed after any click,
     * even on an unknown id.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_play:
                    play();
                    break;
                case R.id.tv_download:
                    download();
                    break;
                case R.id.tv_share:
                    showShareWindow();
                    break;
                default:
                    break;
            }
            window.dismiss();
        }
    };

    /**
     * The popup is built once and reused; only its title changes, and it is anchored to the bottom
     * of the activity's main view.
     */
    protected void showWindow() {
        //创建自定义对话框对象
        if(window == null){
            window=new PlayOrFavorWindow(getActivity(),itemsOnClick);
        }  
        window.setTitle(list.get(posotion).getName());
        window.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Copies the popup's row into mCurPosition, then uses the same handler path as a row tap.
     */
    protected void play() {
        mCurPosition = posotion;
        mIsPlayAll = false;
        mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
    }

    /**
     * The share window is reused; its content is set from the selected track's 64-type play URL,
     * name and middle cover before each showing.
     */
    protected void showShareWindow() {
        if(shareWindow == null){
            shareWindow = new ShareWindow(getActivity());
        }
        XmlyTrackInfo info = list.get(posotion);
        shareWindow.setShareContent(info.getPlayUrl(XmlyTrackInfo.PLAY_URL_TYPE_64),info.getName(),info.getMiddleCoverUrl(),1);
        shareWindow.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    /**
     * Converts the selected track to a MusicSongInfo so DownloadUtils can download it with the
     * activity as context.
     */
    protected void download() {
        DownloadUtils utils = new DownloadUtils();
        MusicSongInfo info = new MusicSongInfo();
        XmlyTrackInfo track = list.get(posotion);
        track.toMusicSongInfo(info);
        utils.download(getActivity(),info);
    }

}
