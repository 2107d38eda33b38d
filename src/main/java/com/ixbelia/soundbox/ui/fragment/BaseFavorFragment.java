/*
 * Shows one kind of favorite as a list. On each start it reads the favorite records for the
 * constructor's type from the user manager, turns their media ids into a long array, and fetches
 * full entries through the request class that matches the type. Each request's main-thread
 * callback refills or replaces mSongList and hands it to the adapter, so mSongList mirrors what
 * the list shows. A tap only navigates back, and a caller reads the chosen entry through
 * getSongInfo, which indexes the same mSongList.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIGetIheartRadioInfo;
import com.ixbelia.headend.api.IHTAPIGetTuneinRadioInfo;
import com.ixbelia.headend.api.IHTAPIUserGet;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.adapter.FavorAdapter;
import com.ixbelia.soundbox.adapter.OnCallBack;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.SongsBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.ximalaya.api.IHTAPIXmlyMutilRadio;
import com.ixbelia.ximalaya.api.parser.XmlyRadioInfo;

import java.util.ArrayList;
import java.util.List;

public class BaseFavorFragment extends BaseFragment implements OnCallBack{

    /**
     * Built in initView, which runs before onStart, so the fetch callbacks find it already set.
     */
    private FavorAdapter mAdapter;
    /**
     * Favorite category code; showAddToList fetches for 1, 4, 11 and 12 and does nothing for any
     * other value.
     */
    private int mType;
    /**
     * Entries given to the adapter; position i here is position i in getSongInfo.
     */
    private List<MusicSongInfo> mSongList;
    /**
     * Favorite records filled by the user manager; only their mediaId values are used.
     */
    private List<MusicFavorInfo> mList;
    private List<XmlyRadioInfo> mRadioList;
    private int count = 0;
    public BaseFavorFragment(int type){
        this.mType = type;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's own layout params from the XML are not applied.
        return inflater.inflate(R.layout.simple_recycle_view,null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading in onStart fetches the favorites again each time the fragment becomes visible,
        // so changes made elsewhere show up.
        initData();
    }

    private void initView(View view) {
        RecyclerView rvFavor = (RecyclerView) view.findViewById(R.id.simple_recycle);
        rvFavor.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new FavorAdapter(getActivity());
        mAdapter.setOnCallBack(this);
        rvFavor.setAdapter(mAdapter);
    }

    private void initData() {
        // New lists on every start, so records from an earlier load are not counted twice.
        mList = new ArrayList<>();
        mSongList = new ArrayList<>();
        // The manager fills mList in place, and showAddToList reads it straight after this call
        // returns.
        IHTUserMng.getInstance().getFavorList(mType,mList);
        showAddToList();

    }
    protected void showAddToList() {
        // Copies ids in favorite order as longs, e.g. records with mediaIds 7 and 9 give ids {7,
        // 9}.
        List<Long> list = new ArrayList<>();
        for(MusicFavorInfo info : mList){
            list.add((long) info.mediaId);
        }
        long[] ids = new long[list.size()] ;
        for(int i = 0;i<ids.length;i++){
            ids[i] = list.get(i);
        }
        // favorite type: 1 online songs, 4 ximalaya radio, 11 tunein radio, 12 iheart radio
        if(mType == 1){
            startGetOnlineSongs(ids);
        }else if(mType == 4){
            startGetXmlyRadioListAndPlay(ids);
        }else if(mType == 11){
            startGetTuneinRadioList(ids);
        }else if(mType == 12){
            startGetIheartRadioList(ids);
        }
    }

    private void startGetIheartRadioList(long[] ids) {
        IHTAPIGetIheartRadioInfo get = new IHTAPIGetIheartRadioInfo(getActivity(),ids);
        get.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase searcher) {
                // A failed request leaves the current list and adapter as they were.
                if (searcher.isSuccess()) {
                    IHTAPIGetIheartRadioInfo s = (IHTAPIGetIheartRadioInfo)searcher;
                    // Takes the request's own list as mSongList instead of copying into the
                    // existing one.
                    mSongList = s.getSongInfos();
                    mAdapter.refreshData(mSongList);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        get.startSearch();
    }

    private void startGetTuneinRadioList(long[] ids) {
        IHTAPIGetTuneinRadioInfo get = new IHTAPIGetTuneinRadioInfo(getActivity(),ids);
        get.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase searcher) {
                if (searcher.isSuccess()) {
                    IHTAPIGetTuneinRadioInfo s = (IHTAPIGetTuneinRadioInfo)searcher;
                    mSongList = s.getSongInfos();
                    mAdapter.refreshData(mSongList);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        get.startSearch();
    }

    private void startGetOnlineSongs(long[] ids) {
        // ApiUtils turns the ids into the request; the reply comes back as a raw string.
        IHTAPIUserGet get = new IHTAPIUserGet(getActivity(), ApiUtils.getApiSongInfo(ids));
        get.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
            @Override
            public void onBack(String value) {
                // SongsBean parses the raw reply, and its entries replace the list's contents
                // while mSongList keeps the same list object.
                SongsBean bean = new SongsBean(value);
                mSongList.clear();
                mSongList.addAll(bean.list);
                mAdapter.refreshData(mSongList);
                mAdapter.notifyDataSetChanged();
            }
        });
        get.startSearch();
    }

    private void startGetXmlyRadioListAndPlay(long[] ids) {
        // Cleared before the request so the callback appends radio entries to an empty list.
        mSongList.clear();
        IHTAPIXmlyMutilRadio get = new IHTAPIXmlyMutilRadio(getActivity(),ids);
        get.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase searcher) {
                // There is no success check here; whatever radio list the request holds is
                // converted and shown, possibly none.
                IHTAPIXmlyMutilRadio s = (IHTAPIXmlyMutilRadio)searcher;
                mRadioList = new ArrayList<XmlyRadioInfo>();
                s.getRadioList(mRadioList);
                for(XmlyRadioInfo info:mRadioList){
                    MusicSongInfo song = new MusicSongInfo();
                    // Each radio entry fills a new MusicSongInfo, so every favorite type reaches
                    // the adapter in the same form.
                    info.toMusicSongInfo(song);
                    mSongList.add(song);
                }
                LogUtils.d(BaseFavorFragment.class,"radio size is"+mSongList.size());
                mAdapter.refreshData(mSongList);
                mAdapter.notifyDataSetChanged();
            }
        });
        get.startSearch();
    }

    @Override
    public void onItemClick(int position) {
        // A tap goes back through onBackPressed on what getContext() returns; the entry itself is
        // read through getSongInfo.
        getContext().onBackPressed();
    }

    public MusicSongInfo getSongInfo(int position){
        // Returns null when no list exists yet or the position is past the end, e.g. position 3
        // with 3 entries.
        return mSongList != null&&position < mSongList.size()?mSongList.get(position):null;
    }
}
