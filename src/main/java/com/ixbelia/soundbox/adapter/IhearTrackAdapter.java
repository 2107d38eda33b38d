/*
 * Lists stations with a logo, a title and a subtitle, and draws the row at mPlayIndex in red. The
 * caller sets the list with refreshData (no notify) and marks the playing row with
 * updatePlayIndex, which redraws all rows. Taps go through onClick to the onCallBack as the tagged
 * position.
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

import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.ui.R;

import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * The iHeart stations of one genre (BaseIheartFragment): logo, title and subtitle; the station last
 * tapped to play is drawn in red.
 */
public class IhearTrackAdapter extends RecyclerView.Adapter<IhearTrackAdapter.IheartHolder> implements View.OnClickListener {

    private Context mContext;
    private List<MusicSongInfo> mList;
    /**
     * -1 is no row, so nothing is red until updatePlayIndex is called.
     */
    private int mPlayIndex = -1;
    private onCallBack mBack;

    public IhearTrackAdapter(Context context, List<MusicSongInfo> list) {
        this.mContext = context;
        this.mList = list;
    }

    public interface onCallBack {
        void onItemClick(int pos);
    }

    public void setOnCallBack(onCallBack callBack) {
        this.mBack = callBack;
    }

    public void refreshData(List<MusicSongInfo> list) {
        // Replaces the list without notifying; the caller must refresh the adapter.
        this.mList = list;
    }

    public void updatePlayIndex(int index) {
        // Redraws every row, so the row that was red before is bound again and turns grey.
        mPlayIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if (mBack != null)
            mBack.onItemClick((int) view.getTag());
    }

    @Override
    public IheartHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IheartHolder(LayoutInflater.from(mContext).inflate(R.layout.tunein_radio_item, parent, false));
    }

    @Override
    public void onBindViewHolder(IheartHolder holder, int position) {
        MusicSongInfo info = mList.get(position);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setTag(position);
        holder.tvTitle.setText(info.name);
        // Set on every bind so reused holders don't keep the red colour.
        holder.tvTitle.setTextColor(position == mPlayIndex ? Color.rgb(245, 67, 55) : Color.rgb(51, 51, 51));
        // The subtitle is always compose here, unlike FavorAdapter, which prefers the singer.
        holder.tvSubTitle.setText(info.compose);
        x.image().bind(holder.ivLogo, info.posters, new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.icon_no_pic)
                .setFailureDrawableId(R.drawable.icon_no_pic)
                .build());
    }

    @Override
    public int getItemCount() {
        // Reports 0 while the list is null, so binding never reads a null list.
        return mList != null ? mList.size() : 0;
    }

    public class IheartHolder extends RecyclerView.ViewHolder {
        ImageView ivLogo;
        TextView tvTitle;
        TextView tvSubTitle;

        public IheartHolder(View itemView) {
            super(itemView);
            ivLogo = (ImageView) itemView.findViewById(R.id.iv_logo);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvSubTitle = (TextView) itemView.findViewById(R.id.tv_subtitle);
        }
    }
}
