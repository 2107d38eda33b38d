/*
 * Shows a grid of colour swatches, each an image from a drawable id in the caller's list. Each
 * cell is tagged with its position and the adapter listens to it, so onClick can hand that
 * position to the CallBack set with setOnCallBack.
 */
package com.ixbelia.soundbox.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixbelia.soundbox.ui.R;

import java.util.List;

/**
 * A grid of colour swatches, one drawable each; a tap hands the position to the callback.
 */
public class ColorLightAdapter extends RecyclerView.Adapter<ColorLightAdapter.ColorHolder> implements View.OnClickListener {

    public interface CallBack {
        void onClick(int position);
    }

    private Context mContext;
    /**
     * Each entry is a drawable resource id passed straight to setImageResource.
     */
    private List<Integer> mList;
    private CallBack mCallBack;

    public ColorLightAdapter(Context context, List<Integer> list) {
        mContext = context;
        mList = list;
    }

    public void setOnCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public ColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ColorHolder(LayoutInflater.from(mContext).inflate(R.layout.color_light_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ColorHolder holder, int position) {
        // The list value is used as a resource id, not as a colour value.
        holder.ivColor.setImageResource(mList.get(position));
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onClick(View v) {
        // Taps before setOnCallBack are ignored.
        if (mCallBack != null) {
            mCallBack.onClick((int) v.getTag());
        }
    }

    class ColorHolder extends RecyclerView.ViewHolder {
        ImageView ivColor;

        ColorHolder(View itemView) {
            super(itemView);
            ivColor = (ImageView) itemView.findViewById(R.id.iv_color);
        }
    }
}
