/*
 * Lists the user's favourite songs so one can be chosen as alarm content. onViewCreated loads the
 * favourites into mList through IHTUserMng. onStart turns their media ids into a song-detail
 * request, and the response is parsed into mSongList. The response is then mirrored as name/singer
 * rows in simpleSongs for the adapter, and the row matching the alarm received in onEnter is
 * marked. mSongList and simpleSongs share indices, so a tapped row position picks the matching
 * MusicSongInfo to push to ClockSelectorFragment.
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
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserGet;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.adapter.ClockSimpleItem;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.ClockBackBean;
import com.ixbelia.soundbox.bean.SimpleSong;
import com.ixbelia.soundbox.bean.SongsBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.DensityUtil;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ClockSimpleContentFragment extends BaseFragment implements ClockSimpleItem.onItemBack {
    private ClockSimpleItem mAdapter;
    /**
     * The adapter's rows, rebuilt from mSongList in the same order so that positions line up.
     */
    List<SimpleSong> simpleSongs;
    List<MusicSongInfo> mSongList;
    /**
     * The favourites list, filled in place by getFavorList rather than replaced.
     */
    List<MusicFavorInfo> mList;
    ClockBackBean.Clock mClock;
    MusicSongInfo mSongInfo;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_recycle_view, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(view, MODE_TEXT, getString(R.string.play_content));
        RecyclerView rvList = (RecyclerView) view.findViewById(R.id.simple_recycle);
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvList.addItemDecoration(new SpaceItemDecoration(DensityUtil.px2dip(getActivity(), 1.0F)));
        simpleSongs = new ArrayList<>();
        mSongList = new ArrayList<>();
        mList = new ArrayList<>();

        // The favourites are loaded here, before onStart reads mList to build the id request.
        IHTUserMng.getInstance().getFavorList(1 , mList);
        mAdapter = new ClockSimpleItem(getActivity() , simpleSongs , this);
        rvList.setAdapter(mAdapter);
    }

    @Override
    public void onEnter(Object data) {
        super.onEnter(data);
        if (data != null && data instanceof ClockBackBean.Clock) {
            mClock = ((ClockBackBean.Clock) data);
        }
    }

    /**
     * Clears simpleSongs and copies each song's name and singer into a new row, keeping index i
     * aligned with mSongList.
     */
    private void toSimpleSong() {


        if (mList != null) {
            simpleSongs.clear();
            for (int i = 0; i < mSongList.size(); i++) {
                SimpleSong simpleSong = new SimpleSong();
                simpleSong.setName(mSongList.get(i).name);
                simpleSong.setSubTitle(mSongList.get(i).singer);
                simpleSongs.add(simpleSong);
            }

        }
    }

    /**
     * Copies each favourite's mediaId in list order; an empty list yields an empty array.
     */
    private long[] getIds(List<MusicFavorInfo> list) {
        long[] ids = new long[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ids[i] = list.get(i).mediaId;
        }

        return ids;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mList == null) {
            LogUtils.d(ClockSimpleContentFragment.class, "not favor songs ");
            IHTAPIUserFavorGet apiUserFavorGet = new IHTAPIUserFavorGet(getActivity());
            // The favourites list is reloaded, and song details requested, only when this call
            // ends.
            apiUserFavorGet.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase apibase) {
                    IHTUserMng.getInstance().getFavorList(1, mList);

                    if (mList != null) {
                        long[] ids = getIds(mList);
                        startGetOnlineSongs(ids);
                    }
                }
            });
        } else {
            // The favourites already loaded in onViewCreated are used directly.
            long[] ids = getIds(mList);
            startGetOnlineSongs(ids);
        }
    }

    /**
     * When the response arrives, mSongList is replaced with the parsed songs and the rows are
     * rebuilt. The selection is computed after the rebuild because findSelectSong searches
     * simpleSongs, and only then is the adapter refreshed.
     */
    private void startGetOnlineSongs(long[] ids) {
        IHTAPIUserGet apiUserGet = new IHTAPIUserGet(getActivity(), ApiUtils.getApiSongInfo(ids));
        apiUserGet.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
            @Override
            public void onBack(String value) {
                SongsBean bean = new SongsBean(value);
                mSongList.clear();
                mSongList.addAll(bean.list);
                toSimpleSong();
                mAdapter.setSelected(findSelectSong());
                mAdapter.updateList(simpleSongs);
                mAdapter.notifyDataSetChanged();
            }
        });
        apiUserGet.startSearch();
    }

    /**
     * Returns the index of the first row whose name equals the alarm's songName, so a duplicate
     * name matches its earliest row. It returns -1 when there is no alarm or no match.
     */
    private int findSelectSong() {

        if (mClock != null && simpleSongs != null) {
           for(int i = 0 ; i < simpleSongs.size() ;i++){
               if(simpleSongs.get(i).getName().equals(mClock.songName)){
                   return i;
               }
           }
        }
        return -1;
    }

    @Override
    public void onItemClick(int position) {
        mAdapter.notifyDataSetChanged();
        // The pushed song reaches ClockSelectorFragment through its onEnter.
        getContext().pushFragmentToBackStack(ClockSelectorFragment.class,mSongList.get(position));
    }
}
