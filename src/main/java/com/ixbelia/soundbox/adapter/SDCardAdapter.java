/*
 * Lists the songs on a speaker's SD card in two modes chosen by isManager. Manager mode shows a
 * check box per row, whose state comes from map (position to checked). Normal mode shows a delete
 * button instead. The adapter listens to the row and the delete button itself; onClick tells them
 * apart by view id and reports the tagged position to onCallBack. UpdateData and setSongIdx redraw
 * every row.
 */
package com.ixbelia.soundbox.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.ui.R;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The songs on a speaker's SD card. In manager mode each row shows a check box (map: position ->
 * checked); otherwise a row plays and its delete button removes it. The song playing is red.
 */
public class SDCardAdapter extends RecyclerView.Adapter<SDCardAdapter.SongHolder> implements View.OnClickListener {

    private Context mContext;
    private List<MusicSongInfo> mList;
    private onCallBack mCallBack;
    /**
     * -1 is no row, so nothing is red until setSongIdx is called.
     */
    private int mSongIdx = -1;

    /**
     * Read only in onBindViewHolder; after changing it the caller must notify for rows to switch
     * mode.
     */
    public boolean isManager;
    /**
     * Keys are list positions; a missing key is unchecked. The entries describe positions, so they
     * no longer match once the list changes.
     */
    public Map<Integer, Boolean> map = new TreeMap<>();

    public interface onCallBack {
        void onItemCliced(View v, int position);

        void onDeleteClicked(View v, int position);
    }

    public SDCardAdapter(Context context, List<MusicSongInfo> list) {
        mContext = context;
        mList = list;
    }

    public void setOnCallBack(onCallBack callBack) {
        mCallBack = callBack;
    }

    public void UpdateData(List<MusicSongInfo> list) {
        mList = list;
        notifyDataSetChanged();
    }

    public void setSongIdx(int idx) {
        mSongIdx = idx;
        notifyDataSetChanged();
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongHolder(LayoutInflater.from(mContext).inflate(R.layout.sdcard_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SongHolder holder, int position) {
        MusicSongInfo info = mList.get(position);
        holder.tvName.setText(info.name);
        holder.tvInfo.setText(info.singer);
        holder.tvName.setTextColor(position == mSongIdx ? Color.rgb(245, 51, 55) : Color.rgb(51, 51, 51));
        holder.cb.setVisibility(isManager ? View.VISIBLE : View.GONE);
        // containsKey is checked first so an absent key reads as unchecked instead of unboxing
        // null.
        holder.cb.setChecked(map.containsKey(position) && map.get(position));
        // The check box and the delete button are never shown together: manager mode shows one,
        // normal mode the other.
        holder.ivDelete.setVisibility(isManager ? View.GONE : View.VISIBLE);
        holder.itemView.setTag(position);
        // The row and the delete button carry the same position tag and share one listener;
        // onClick checks the view id to choose the callback.
        holder.ivDelete.setTag(position);
        holder.itemView.setOnClickListener(this);
        holder.ivDelete.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onClick(View v) {
        // Without a callback both kinds of tap are ignored.
        if (mCallBack == null) {
            return;
        }
        int position = (int) v.getTag();
        // Only the delete button has id iv_delete; a click anywhere else on the row counts as an
        // item click.
        if (v.getId() == R.id.iv_delete) {
            mCallBack.onDeleteClicked(v, position);
        } else {
            mCallBack.onItemCliced(v, position);
        }
    }

    class SongHolder extends RecyclerView.ViewHolder {
        CheckBox cb;
        TextView tvName;
        TextView tvInfo;
        ImageView ivDelete;

        SongHolder(View itemView) {
            super(itemView);
            cb = (CheckBox) itemView.findViewById(R.id.cb);
            tvName = (TextView) itemView.findViewById(R.id.tv_song_name);
            tvInfo = (TextView) itemView.findViewById(R.id.tv_song_info);
            ivDelete = (ImageView) itemView.findViewById(R.id.iv_delete);
        }
    }
}
