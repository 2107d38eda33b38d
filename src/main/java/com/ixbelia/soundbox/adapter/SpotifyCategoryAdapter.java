/*
 * Binds a list of Spotify categories to grid cells and loads each icon from its URL with the
 * xUtils image loader. Each bound cell carries its adapter position as its tag and uses the
 * adapter as its click listener. onClick reads the position back, builds a fresh map from the
 * category at that index and calls the listener with both the position and the map.
 */
package com.ixbelia.soundbox.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.OnItemClickListener;
import com.ixbelia.spotify.api.SpotifyCategories;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.x;

/**
 * The Spotify browse categories as a grid of icon and name. A tap hands the listener the
 * category's "id" and "name" in a Map&lt;String, String&gt;.
 */
public class SpotifyCategoryAdapter extends RecyclerView.Adapter<SpotifyCategoryAdapter.CategoryHolder> implements View.OnClickListener {

    private Context mContext;
    private OnItemClickListener mListener;
    /**
     * Starts empty, so getItemCount works before setCategoryList is called. setCategoryList swaps
     * in the caller's own list and does not notify the RecyclerView.
     */
    private List<SpotifyCategories.Category> mList = new ArrayList<SpotifyCategories.Category>();

    public SpotifyCategoryAdapter(Context context, OnItemClickListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    public void setCategoryList(List<SpotifyCategories.Category> list) {
        this.mList = list;
    }

    @Override
    public void onClick(View view) {
        // The tag was set to the bound position in onBindViewHolder, so after unboxing it indexes
        // mList directly.
        int pos = (int) view.getTag();
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", mList.get(pos).getId());
        params.put("name", mList.get(pos).getName());
        // mListener comes from the constructor and has no null check here, so a listener must be
        // given.
        mListener.onItemClick(pos, params);
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryHolder(LayoutInflater.from(mContext).inflate(R.layout.spotify_category_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CategoryHolder holder, int position) {
        holder.itemView.setOnClickListener(this);
        // Set on every bind because a recycled view still carries the tag of the position it
        // showed before.
        holder.itemView.setTag(position);
        holder.tvName.setText(mList.get(position).getName());
        x.image().bind(holder.ivIcon, mList.get(position).getIconUrl());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class CategoryHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName;

        public CategoryHolder(View itemView) {
            super(itemView);
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
