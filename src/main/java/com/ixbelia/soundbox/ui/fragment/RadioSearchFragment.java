/*
 * Shows radio search results in a list, adds new result pages when the list is scrolled to the
 * end, and lets the user play, download, share or favor a station. Search text arrives through
 * notifyDataSetChanged, is parsed into the static list, and the adapter and empty-view follow that
 * list. Row taps and the per-row "more" menu look a station up with IHTAPIXmlyRadioInfo, whose
 * callbacks post messages to mHandler, which plays, downloads or reports a favor change. mPosotion
 * and isFavor are set when the menu opens and are read by every menu action afterwards.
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

import com.google.gson.Gson;
import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.bean.OutRaidoBean;
import com.ixbelia.soundbox.bean.SearchRadioBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.inter.OnSearchBack;
import com.ixbelia.soundbox.ui.window.PlayOrFavorWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.DownloadUtils;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.ximalaya.api.IHTAPIXmlyRadioInfo;

import java.util.ArrayList;
import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class RadioSearchFragment extends Fragment {
    private ListView lv;
    private RelativeLayout relative;
    private OnSearchBack back;
    /**
     * Set by onScroll when the last row is visible; cleared when a load-more request is sent, so
     * each stop at the end asks for more only once.
     */
    private boolean isBottom;//是否滑动到了底部
    /**
     * Static, so every instance of this fragment shares it and results survive view recreation;
     * onViewCreated and notifyDataSetChanged create it lazily.
     */
    private static List<SearchRadioBean.RadioItem> list;//搜索到的广播列表
    private ListAdapter adapter;
    private MusicPlayUtils mPlayUtil;
    private PlayOrFavorWindow window;
    private ShareWindow shareWindow;
    /**
     * Row index of the last tapped "more" button; favor, play, download and share all read the
     * station at this index.
     */
    private int mPosotion;
    /**
     * Favor state captured in showWindow; decides whether favor() removes or adds, and which toast
     * mHandler shows afterwards.
     */
    private boolean isFavor;
    private ImageOptions options = new ImageOptions.Builder()
            .setFailureDrawableId(R.drawable.icon_no_pic)//加载失败默认图片
            .setLoadingDrawableId(R.drawable.icon_no_pic)//加载中默认图
            .build();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.song_search_fragment,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        relative= (RelativeLayout) view.findViewById(R.id.relative);
        lv= (ListView) view.findViewById(R.id.lv);
        if (list == null) {
            list = new ArrayList<>();
        }
        adapter=new ListAdapter();
        lv.setAdapter(adapter);
        // Runs after the null check above, so init never sees a null list; it sets the empty-view
        // from results kept by an earlier view.
        init();
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scroll state 0 is the idle state, so more results are requested only when
                // scrolling stops at the end, not for every scroll frame.
                if (isBottom && scrollState == 0) {
                    if (back != null) {
                        isBottom = false;
                        back.searchBottoming(4);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first visible 10, visible 5, total 15 gives 15 == 15, so the end is
                // reached. A list shorter than the screen, or an empty one (0 + 0 == 0), also
                // counts as the end.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    isBottom = true;
                }
            }
        });
        lv.setOnItemClickListener(listener);
    }

    public void setOnSearchListener(OnSearchBack listener) {
        back = listener;
    }

    /**
     * 没有数据时显示relative,有数据时隐藏
     */
    private void init() {
        if (list.size()!= 0) {
            relative.setVisibility(View.GONE);
        }else{
            relative.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the list from a raw search result: a new search (isLoadMore false) replaces the rows,
     * a load-more appends. The adapter and empty-view are updated only when they exist, so this
     * may be called before onViewCreated.
     */
    public void notifyDataSetChanged(String search,boolean isLoadMore){
        if (list == null) {
            list = new ArrayList<>();
        }
        if (!isLoadMore) {
            list.clear();
        }
        // The locale check picks the parser: one branch hands the raw string to SearchRadioBean,
        // the other decodes it with Gson into OutRaidoBean first and wraps that.
        if (LanguageUtils.isZh(getContext())==0){
            SearchRadioBean bean=new SearchRadioBean(search);
            list.addAll(bean.radios);
        }else {
            Gson gson=new Gson();
            OutRaidoBean raidoBean=gson.fromJson(search,OutRaidoBean.class);
            SearchRadioBean bean=new SearchRadioBean(raidoBean);
            list.addAll(bean.radios);
        }
        if (adapter!=null){
            adapter.notifyDataSetChanged();
        }
        if (relative != null) {
            if (list.size() != 0) {
                relative.setVisibility(View.GONE);
            } else {
                relative.setVisibility(View.VISIBLE);
            }
        }
    }

    private class ListAdapter extends BaseAdapter {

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
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.singer_search_fragment_list_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.civ_icon);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.ivMore = (ImageView) convertView.findViewById(R.id.iv_more);
                // The click listener is attached once per inflated row, but the position tag is
                // rewritten on every bind, so a recycled row reports its current position.
                holder.ivMore.setOnClickListener(moreListener);
            }
            holder.ivMore.setTag(position);
            holder.tvName.setText(list.get(position).radio_name);
            // xUtils loads the cover asynchronously and shows icon_no_pic while loading and on
            // failure.
            x.image().bind(holder.ivIcon, list.get(position).cover_url_large, options);

            return convertView;
        }

        private class ViewHolder {
            ImageView ivIcon, ivMore;
            TextView tvName;
        }
    }
    /**
     * Handler(Callback) uses the Looper of the creating thread, so API callbacks posted here run
     * on that thread. Returning false lets the Handler's own handleMessage run too.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Playback takes a list, so the single station is wrapped as a one-item list
                    // and started at index 0.
                    List<MusicSongInfo> list = new ArrayList<>();
                    MusicSongInfo info = (MusicSongInfo) msg.obj;
                    list.add(info);
                    if (mPlayUtil == null) {
                        mPlayUtil = new MusicPlayUtils(getActivity(), mHandler, 0);
                    }
                    if (mPlayUtil.isDeviceValid()) {
                        mPlayUtil.showPlayDialog();
                    } else {
                        mPlayUtil.playSong(list, 0, 0, false);
                    }
                    break;
                case 26214:
                    MusicSongInfo songInfo = (MusicSongInfo) msg.obj;
                    DownloadUtils utils=new DownloadUtils();
                    utils.download(getActivity(), songInfo);
                    break;
                case 34952:
                    // isFavor still holds the state from before the change, so true means a
                    // removal just finished; the favor list is then fetched again.
                    if (isFavor){
                        ToastSNS.show(getActivity(),R.string.delete_success);
                    }else{
                        ToastSNS.show(getActivity(),R.string.add_favor_success);
                    }
                    IHTAPIUserFavorGet get=new IHTAPIUserFavorGet(getActivity());
                    get.startSearch();
                    break;
            }
            return false;
        }
    });
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping a row plays the station like the menu's play action. The id is turned into a
            // string and parsed, so a value that is not an int throws NumberFormatException.
            IHTAPIXmlyRadioInfo info = new IHTAPIXmlyRadioInfo(getActivity(), list.get(position).radio_name,Integer.parseInt(""+list.get(position).id));
            info.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
                @Override
                public void onIHTCallBegin(IHTAPIBase searcher) {
                }

                @Override
                public void onIHTCallEnd(IHTAPIBase searcher) {
                    IHTAPIXmlyRadioInfo info = (IHTAPIXmlyRadioInfo) searcher;
                    Message msg = mHandler.obtainMessage();
                    msg.what = 0;
                    msg.obj = info.getSongInfo();
                    mHandler.sendMessage(msg);
                }
            });
            info.startSearch();
        }
    };
    private View.OnClickListener moreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Integer set in getView, unboxed to the row index.
            mPosotion = (int) v.getTag();
            showWindow();
        }
    };

    protected void showWindow() {
        if (window == null) {
            window = new PlayOrFavorWindow(getActivity(), itemsOnClick);
        }
        // Read afresh on every opening so the window and favor() use the station's current state;
        // the popup itself is created once and reused.
        isFavor = IHTUserMng.getInstance().isFavorMedia(4, list.get(mPosotion).id);
        window.setFavor(isFavor);
        window.setTitle(list.get(mPosotion).radio_name);
        window.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Needs showWindow to have run first, because it relies on mPosotion and isFavor. Removing
     * looks up the stored favor record to get its favorId; adding sends the station's id, name and
     * small cover.
     */
    protected void favor() {
        SearchRadioBean.RadioItem item = list.get(mPosotion);
        IHTAPIBase base;
        if (isFavor) {
            MusicFavorInfo info = IHTUserMng.getInstance().findFavor(4, item.id);
            base = new IHTAPIUserFavorRemove(getActivity(), info.favorId);
        } else {
            base = new IHTAPIUserFavorAdd(getActivity(), 4, item.id, item.radio_name, item.cover_url_small, -1, null);
        }
        base.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {

            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                // Sent whenever the call ends; this callback does not check the result.
                mHandler.sendEmptyMessage(34952);
            }
        });
        base.startSearch();
    }

    protected void showShareWindow() {
        if (shareWindow == null) {
            shareWindow = new ShareWindow(getActivity());
        }
        SearchRadioBean.RadioItem item = list.get(mPosotion);
        // The large cover, the name and the small cover are passed to the share window for the
        // selected station.
        shareWindow.setShareContent(item.cover_url_large, item.radio_name, item.cover_url_small, 1);
        shareWindow.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Looks the station up the same way as play(), but the result goes to the 26214 branch of
     * mHandler, which hands it to DownloadUtils.
     */
    protected void download() {
        IHTAPIXmlyRadioInfo info = new IHTAPIXmlyRadioInfo(getActivity(), list.get(mPosotion).radio_name,Integer.parseInt(""+list.get(mPosotion).id));
        info.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {
            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                IHTAPIXmlyRadioInfo info = (IHTAPIXmlyRadioInfo) searcher;
                Message msg = mHandler.obtainMessage();
                msg.what = 26214;
                msg.obj = info.getSongInfo();
                mHandler.sendMessage(msg);
            }
        });
        info.startSearch();
    }

    protected void play() {
        IHTAPIXmlyRadioInfo info = new IHTAPIXmlyRadioInfo(getActivity(), list.get(mPosotion).radio_name,Integer.parseInt(""+list.get(mPosotion).id));
        info.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {
            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                IHTAPIXmlyRadioInfo info = (IHTAPIXmlyRadioInfo) searcher;
                Message msg = mHandler.obtainMessage();
                msg.what = 0;
                msg.obj = info.getSongInfo();
                mHandler.sendMessage(msg);
            }
        });
        info.startSearch();
    }

    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_favor:
                    favor();
                    break;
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
            // The window is dismissed after every button, including unmatched ids; window is
            // non-null here because this listener is only given to that popup.
            window.dismiss();
        }
    };
}
