/*
 * Lists the songs an alarm can wake with and marks the one chosen. onBindViewHolder compares each
 * position with mSelected to colour the name and show the selector icon. Taps come back through
 * onClick as the tagged position. setSelected and updateList only store their value, so the caller
 * must notify the adapter for rows to redraw.
 */
package com.ixbelia.soundbox.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbelia.soundbox.bean.SimpleSong;
import com.ixbelia.soundbox.ui.R;

import java.util.List;

/**
 * The songs an alarm can wake with: name and singer; the alarm's current song (setSelected, -1
 * for none) is marked. A tap hands the position to the listener.
 */
public class ClockSimpleItem extends RecyclerView.Adapter<ClockSimpleItem.SongHolder> implements View.OnClickListener {

    public interface onItemBack {
        void onItemClick(int position);
    }

    private Context mContext;
    private List<SimpleSong> mList;
    private onItemBack mBack;
    /**
     * -1 matches no position, so no row is marked until setSelected is called.
     */
    private int mSelected = -1;

    public ClockSimpleItem(Context context, List<SimpleSong> list, onItemBack back) {
        mContext = context;
        mList = list;
        mBack = back;
    }

    /**
     * Doesn't notify; rows already on screen keep their old mark until the caller refreshes them.
     */
    public void setSelected(int position) {
        mSelected = position;
    }

    /**
     * Replaces the list without notifying; the caller must call a notify method.
     */
    public void updateList(List<SimpleSong> list) {
        mList = list;
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongHolder(LayoutInflater.from(mContext).inflate(R.layout.clock_simple_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SongHolder holder, int position) {
        SimpleSong song = mList.get(position);
        holder.tvName.setText(song.getName());
        holder.tvSubTitle.setText(song.getSubTitle());
        // Both branches set the colour and the icon, because a reused holder may still show the
        // mark of an earlier row, e.g. the selected row scrolled off and rebound elsewhere.
        boolean selected = position == mSelected;
        holder.tvName.setTextColor(selected ? Color.rgb(245, 51, 55) : Color.rgb(51, 51, 51));
        holder.ivSelector.setVisibility(selected ? View.VISIBLE : View.GONE);
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onClick(View v) {
        // The position comes from the tag set in onBindViewHolder.
        mBack.onItemClick((int) v.getTag());
    }

    class SongHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvSubTitle;
        ImageView ivSelector;

        SongHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            // The subtitle goes into the view with id tv_singer, the same id ClockContentAdapter
            // uses for the singer.
            tvSubTitle = (TextView) itemView.findViewById(R.id.tv_singer);
            ivSelector = (ImageView) itemView.findViewById(R.id.iv_selector);
        }
    }
}
