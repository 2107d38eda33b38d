/*
 * Lists favourite items with a poster, a title and a subtitle. The list is null until refreshData;
 * getItemCount then reports 0, so nothing is bound before data arrives. refreshData only swaps the
 * list, and the caller notifies the adapter. Row taps go through onClick to the OnCallBack as the
 * tagged position.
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

/**
 * The favourites of one type (BaseFavorFragment): poster, name and singer or description; a row tap
 * goes to the OnCallBack with its position.
 */
public class FavorAdapter extends RecyclerView.Adapter<FavorAdapter.FavorHolder> implements View.OnClickListener {

    private Context mContext;
    private List<MusicSongInfo> mList;
    private OnCallBack mBack;

    /**
     * The list starts null; getItemCount guards this by returning 0.
     */
    public FavorAdapter(Context context) {
        this.mContext = context;
    }

    public void setOnCallBack(OnCallBack callBack) {
        this.mBack = callBack;
    }

    /** Swaps the list; the caller notifies the adapter. */
    public void refreshData(List<MusicSongInfo> list) {
        this.mList = list;
    }

    @Override
    public void onClick(View view) {
        if (mBack != null)
            mBack.onItemClick((int) view.getTag());
    }

    @Override
    public FavorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FavorHolder(LayoutInflater.from(mContext).inflate(R.layout.tunein_radio_item, parent, false));
    }

    @Override
    public void onBindViewHolder(FavorHolder holder, int position) {
        MusicSongInfo info = mList.get(position);
        // One shared listener serves every row; the tag set next tells onClick which position was
        // tapped.
        holder.itemView.setOnClickListener(this);
        holder.itemView.setTag(position);
        holder.tvTitle.setText(info.name);
        // Shows the singer when it is present, otherwise compose; for example, a null or empty
        // singer with compose "Live radio" shows "Live radio".
        holder.tvSubTitle.setText(info.singer != null && info.singer.length() > 0 ? info.singer : info.compose);
        // xUtils loads posters into the logo view and shows icon_no_pic while it loads and if it
        // fails.
        x.image().bind(holder.ivLogo, info.posters, new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.icon_no_pic)
                .setFailureDrawableId(R.drawable.icon_no_pic)
                .build());
    }

    @Override
    public int getItemCount() {
        // 0 while no list has been given, so RecyclerView never calls onBindViewHolder with a null
        // list.
        return mList != null ? mList.size() : 0;
    }

    public class FavorHolder extends RecyclerView.ViewHolder {
        ImageView ivLogo;
        TextView tvTitle;
        TextView tvSubTitle;

        public FavorHolder(View itemView) {
            super(itemView);
            ivLogo = (ImageView) itemView.findViewById(R.id.iv_logo);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvSubTitle = (TextView) itemView.findViewById(R.id.tv_subtitle);
        }
    }
}
