/*
 * Binds a list of MusicSongInfo items to rows showing name, compose text and a poster image, and
 * passes the tapped row's position to a registered onCallBack. The list is null until refreshData
 * is called, and while it is null the adapter reports no items.
 */
package com.ixbelia.soundbox.adapter;

import android.content.Context;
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

public class TuneinRadioAdapter extends RecyclerView.Adapter<TuneinRadioAdapter.TuneinRadioHolder> implements View.OnClickListener {

    private Context mContext;
    private List<MusicSongInfo> mList;

    public TuneinRadioAdapter(Context context){
        this.mContext = context;
    }

    @Override
    public void onClick(View view) {
        // Reads back the position tag set in onBindViewHolder; with no callback registered the tap
        // is ignored.
        int pos = (int)view.getTag();
        if(mBack != null)
            mBack.onItemClick(pos);
    }

    public interface onCallBack{
        void onItemClick(int pos);
    }

    public void refreshData(List<MusicSongInfo> list){
        // Only replaces the reference; rows change once the RecyclerView is notified or rebinds.
        this.mList = list;
    }

    private onCallBack mBack;
    public void setOnCallBack(onCallBack callBack){
        this.mBack = callBack;
    }

    @Override
    public TuneinRadioHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TuneinRadioHolder(LayoutInflater.from(mContext).inflate(R.layout.tunein_radio_item,parent,false));
    }

    @Override
    public void onBindViewHolder(TuneinRadioHolder holder, int position) {
        // Listener and tag are set on every bind because holders are reused, so the tag must carry
        // the current position.
        holder.itemView.setOnClickListener(this);
        holder.itemView.setTag(position);
        // Guards binds that happen before refreshData has supplied a list.
        if(mList != null){
            holder.tvTitle.setText(mList.get(position).name);
            holder.tvSubTitle.setText(mList.get(position).compose);
            // xUtils loads the poster into ivLogo, showing icon_no_pic while loading and when the
            // load fails.
            x.image().bind(holder.ivLogo, mList.get(position).posters, new ImageOptions.Builder()
                    .setLoadingDrawableId(R.drawable.icon_no_pic)
                    .setFailureDrawableId(R.drawable.icon_no_pic)
                    .build());
        }
    }

    @Override
    public int getItemCount() {
        // Zero rows while no list has been given.
        return mList != null ? mList.size() : 0;
    }

    public class TuneinRadioHolder extends RecyclerView.ViewHolder {

        ImageView ivLogo;
        TextView tvTitle;
        TextView tvSubTitle;

        public TuneinRadioHolder(View itemView) {
            super(itemView);

            ivLogo = (ImageView)itemView.findViewById(R.id.iv_logo);
            tvTitle = (TextView)itemView.findViewById(R.id.tv_title);
            tvSubTitle = (TextView)itemView.findViewById(R.id.tv_subtitle);
        }
    }
}
