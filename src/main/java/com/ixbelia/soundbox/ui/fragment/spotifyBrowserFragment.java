/*
 * Shows browse categories in a three-column grid, loading them once asynchronously when the view
 * is created. SpotifyCategoryAdapter receives this fragment as its click listener, and each click
 * opens SpotifyCategoryPlaylistFragment with the clicked item's parameters.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbelia.soundbox.adapter.SpotifyCategoryAdapter;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.SpacesItemDecoration;
import com.ixbelia.spotify.api.SpotifyApiGetCategoryList;
import com.ixbelia.spotify.api.SpotifyBaseQuery;
import com.ixbelia.spotify.api.SpotifyCategories;

import java.util.List;
import java.util.Map;

/**
 * spotify的分类界面
 **/


public class spotifyBrowserFragment extends BaseFragment implements OnItemClickListener{
    private SpotifyCategoryAdapter mAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.spotify_category_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rvCategory = (RecyclerView) view.findViewById(R.id.rv_category);
        // The adapter starts empty and is filled by initData's callback.
        mAdapter = new SpotifyCategoryAdapter(getActivity(), this);
        rvCategory.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        rvCategory.setAdapter(mAdapter);
        SpacesItemDecoration decoration = new SpacesItemDecoration(16,1);
        rvCategory.addItemDecoration(decoration);

        initData();
    }

    private void initData() {
        // On success with a non-null list, the adapter's categories are replaced and the grid
        // redrawn; a failed query or a null result leaves the grid as it was.
        new SpotifyApiGetCategoryList(new SpotifyBaseQuery.OnSpotifyResult() {
            @Override
            public void onResult(SpotifyBaseQuery query) {
                if(query.isSuccess()){
                    List<SpotifyCategories.Category> list = (List<SpotifyCategories.Category>) query.getResult();
                    if(list != null){
                        mAdapter.setCategoryList(list);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public void onItemClick(int position, Object obj) {
        Map<String, String> params = (Map<String, String>) obj;
        getContext().pushFragmentToBackStack(SpotifyCategoryPlaylistFragment.class, params);
    }
}
