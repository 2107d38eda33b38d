/*
 * Lists the songs an alarm can use, one row each with name and singer. onBindViewHolder tags each
 * row with its position and listens to it itself, and onClick passes that position to the listener
 * set with setOnClickContentItemClick.
 */
package com.ixbelia.soundbox.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.ui.R;

import java.util.List;

/**
 * The songs on a speaker's SD card an alarm can wake with: name and singer; a tap hands the
 * position to the listener.
 */
public class ClockContentAdapter extends RecyclerView.Adapter<ClockContentAdapter.SongHolder> implements View.OnClickListener {

    public interface OnClockContentItemClick {
        void onItemClick(int position);
    }

    private Context mContext;
    private List<MusicSongInfo> mList;
    private OnClockContentItemClick mClick;

    /**
     * No listener is set here, so taps do nothing until setOnClickContentItemClick is called.
     */
    public ClockContentAdapter(Context context, List<MusicSongInfo> list) {
        mContext = context;
        mList = list;
    }

    public void setOnClickContentItemClick(OnClockContentItemClick click) {
        mClick = click;
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the same clock_simple_item layout as ClockSimpleItem; the holder reads its tv_name
        // and tv_singer views.
        return new SongHolder(LayoutInflater.from(mContext).inflate(R.layout.clock_simple_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SongHolder holder, int position) {
        MusicSongInfo song = mList.get(position);
        holder.tvName.setText(song.name);
        holder.tvSinger.setText(song.singer);
        // The tag holds the position from this bind, and onClick reads it back.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onClick(View v) {
        // Taps before a listener is set are dropped.
        if (mClick != null)
            mClick.onItemClick((int) v.getTag());
    }

    class SongHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvSinger;

        SongHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvSinger = (TextView) itemView.findViewById(R.id.tv_singer);
        }
    }
}
