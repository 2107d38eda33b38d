/*
 * Shows the play queue with the row at mPlayIdx in red. Each bind attaches new click listeners to
 * the row and to its delete button, and they report the bound position to OnCallBack.
 * updataSongList swaps the list and the play index together and redraws every row.
 */
package com.ixbelia.soundbox.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.ui.R;

import java.util.List;

/**
 * The play queue's rows (player_song_item): the playing one in red; a tap plays a row, its delete
 * button removes it.
 */
public class MusicPlayListAdapter extends RecyclerView.Adapter<MusicPlayListAdapter.SongHolder> {

    private Context mContext;
    private List<MusicSongInfo> mList;
    /**
     * Position of the playing song in mList; any value that matches no position leaves every row
     * in the normal colour.
     */
    private int mPlayIdx;
    private OnCallBack mBack;

    public interface OnCallBack {
        void onItemClicked(int position);

        void onDeletClicked(int position);
    }

    public MusicPlayListAdapter(Context context, List<MusicSongInfo> list, int playIdx, OnCallBack back) {
        mContext = context;
        mList = list;
        mPlayIdx = playIdx;
        mBack = back;
    }

    /**
     * The list and the index are set together before the redraw, so the red row always refers to
     * the new list.
     */
    public void updataSongList(List<MusicSongInfo> list, int playIdx) {
        mList = list;
        mPlayIdx = playIdx;
        notifyDataSetChanged();
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongHolder(LayoutInflater.from(mContext).inflate(R.layout.player_song_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SongHolder holder, final int position) {
        MusicSongInfo song = mList.get(position);
        // Shows "name - singer", or only the name when the singer is null or empty; for example,
        // "Hello" and "Adele" become "Hello - Adele".
        holder.tvSong.setText(song.singer == null || song.singer.isEmpty() ? song.name : song.name + " - " + song.singer);
        holder.tvSong.setTextColor(position == mPlayIdx ? Color.parseColor("#F54337") : Color.parseColor("#212121"));
        // The listeners capture the position of this bind; because the row is rebound after a
        // notify, a click reports the position from its last bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBack.onItemClicked(position);
            }
        });
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBack.onDeletClicked(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // 0 while the list is null.
        return mList != null ? mList.size() : 0;
    }

    static class SongHolder extends RecyclerView.ViewHolder {
        TextView tvSong;
        View btnDelete;

        SongHolder(View itemView) {
            super(itemView);
            tvSong = (TextView) itemView.findViewById(R.id.tv_song);
            btnDelete = itemView.findViewById(R.id.ibtn_delete);
        }
    }
}
