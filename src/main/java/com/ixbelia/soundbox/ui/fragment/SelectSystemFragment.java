/*
 * Fetches the hot-list sections from the server, shows them as rows and reports the tapped section
 * to a listener. onViewCreated binds SelectSongListFragment's TitleAdapter to titles and then
 * starts the request. On success, infos is refilled by MusicParser and titles is rebuilt entry for
 * entry from it, so a row position indexes both lists. onItemClick hands the matching
 * MediaRecommendInfo and the "type" argument to the OnCallBack. That callback must be set with
 * setOnCallBackListener, and the arguments must be present, before any row can be tapped.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ixbelia.headend.api.parser.MediaRecommendInfo;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.ui.R;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel content page of system subscriptions: the sections of the hot list (by the app's
 * language, as the channel screen reads them). The "type" argument is handed back with the chosen
 * one.
 */
public class SelectSystemFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Receives the tapped section together with the fragment's "type" argument, passed through
     * unchanged.
     */
    public interface OnCallBack {
        void getBack(MediaRecommendInfo info, int type);
    }

    private OnCallBack back;
    /**
     * Kept in step with titles: index i of titles is always built from index i of infos.
     */
    private List<MediaRecommendInfo> infos = new ArrayList<>();
    private List<SelectSongListFragment.MenuAndListBean> titles = new ArrayList<>();
    private BaseAdapter adapter;

    public void setOnCallBackListener(OnCallBack back) {
        this.back = back;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView lv = (ListView) view.findViewById(R.id.lv);
        adapter = new SelectSongListFragment.TitleAdapter(getActivity(), titles);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        // The int from LanguageUtils.isZh chooses which hot list ApiUtils builds. Errors and
        // cancellation do nothing, so a failed request leaves the list empty.
        x.http().get(new RequestParams(ApiUtils.getHotListApi(LanguageUtils.isZh(getActivity()))), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Both lists are cleared before parsing, so a repeated success neither duplicates
                // rows nor lets the two lists drift apart.
                infos.clear();
                titles.clear();
                MusicParser.parseRecommendMediaList(result, infos);
                for (MediaRecommendInfo info : infos) {
                    // The row image is the first recommend item's img, or null for a section with
                    // no items.
                    String img = info.RecommendItemList.isEmpty() ? null : info.RecommendItemList.get(0).img;
                    titles.add(new SelectSongListFragment.MenuAndListBean(info.id, info.title, img));
                }
                adapter.notifyDataSetChanged();
            }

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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes infos directly because titles mirrors it one to one.
        back.getBack(infos.get(position), getArguments().getInt("type"));
    }
}
