/*
 * Binds a list of MusicSongInfo tracks to rows of name and singer, and reports taps through the
 * shared OnItemClickListener. Each bind creates two click listeners that capture the row's
 * position. The row itself reports a null second argument and the "more" icon reports the track's
 * name, so the listener tells the two taps apart by that argument.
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
import com.ixbelia.soundbox.ui.fragment.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of a Spotify playlist, album or artist: name and artist or album. Tapping a row hands
 * the listener a null object (play it); tapping its "more" icon hands the track's name (edit it).
 */
public class SpotifyTrackAdapter extends RecyclerView.Adapter<SpotifyTrackAdapter.TrackHolder> {

    private Context mContext;
    private OnItemClickListener mListener;
    /**
     * Empty until setTrackList is called, which keeps the caller's own list and does not notify
     * the RecyclerView.
     */
    private List<MusicSongInfo> mList = new ArrayList<MusicSongInfo>();

    public SpotifyTrackAdapter(Context context, OnItemClickListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    public void setTrackList(List<MusicSongInfo> list) {
        this.mList = list;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(mContext).inflate(R.layout.spotify_track_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, final int position) {
        // position and info are final so the anonymous listeners can capture them; each listener
        // reports the values from the time of binding.
        final MusicSongInfo info = mList.get(position);
        holder.tvName.setText(info.name);
        holder.tvSinger.setText(info.singer);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null second argument is how the listener tells a row tap from a tap on the
                // icon; mListener is used without a null check.
                mListener.onItemClick(position, null);
            }
        });
        holder.ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the captured track's name, not a fresh lookup in mList.
                mListener.onItemClick(position, info.name);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class TrackHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvSinger;
        View ivMore;

        public TrackHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvSinger = (TextView) itemView.findViewById(R.id.tv_singer);
            ivMore = itemView.findViewById(R.id.iv_more);
        }
    }
}
