/*
 * Lists speakers that are not the user's, with the name, a Wi-Fi signal icon and the battery
 * level. The signal value is mapped to one of three icons, and a row tap gives its tagged position
 * to the listener set with setOnOtherSpeakerItemClick.
 */
package com.ixbelia.soundbox.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbelia.soundbox.bean.OtherSpeakerBean;
import com.ixbelia.soundbox.ui.R;

import java.util.List;

/**
 * The speakers on the LAN that are not the user's: name, Wi-Fi signal and battery of the last status.
 * A tap hands the row's position to the listener.
 */
public class OtherSpeakerAdapter extends RecyclerView.Adapter<OtherSpeakerAdapter.SpeakerHolder> implements View.OnClickListener {

    private Context mContext;
    private List<OtherSpeakerBean> mList;
    private OnOtherSpeakerItemClick mClick;

    public interface OnOtherSpeakerItemClick {
        void onItemClick(int position);
    }

    public OtherSpeakerAdapter(Context context, List<OtherSpeakerBean> list) {
        mContext = context;
        // No click listener is set here; taps are ignored until setOnOtherSpeakerItemClick is
        // called.
        mList = list;
    }

    public void setOnOtherSpeakerItemClick(OnOtherSpeakerItemClick click) {
        mClick = click;
    }

    @Override
    public SpeakerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SpeakerHolder(LayoutInflater.from(mContext).inflate(R.layout.other_speaker_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SpeakerHolder holder, int position) {
        OtherSpeakerBean bean = mList.get(position);
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        holder.tvName.setText(bean.device.getName());
        // The battery number is shown with a percent sign, e.g. 80 becomes "80%".
        holder.tvBattery.setText(bean.battery + "%");
        // the same signal steps as the list of my speakers
        if (bean.wifi >= 60) {
            holder.ivWifi.setImageResource(R.drawable.icon_wifi_signal_h);
        } else if (bean.wifi >= 25) {
            holder.ivWifi.setImageResource(R.drawable.icon_wifi_signal_m);
        } else {
            holder.ivWifi.setImageResource(R.drawable.icon_wifi_signal_l);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onClick(View v) {
        // Taps before a listener is set are dropped.
        if (mClick != null) {
            mClick.onItemClick((int) v.getTag());
        }
    }

    class SpeakerHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvBattery;
        ImageView ivWifi;

        SpeakerHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            // The battery text goes into the view with id tv_electric.
            tvBattery = (TextView) itemView.findViewById(R.id.tv_electric);
            ivWifi = (ImageView) itemView.findViewById(R.id.iv_wifi);
        }
    }
}
