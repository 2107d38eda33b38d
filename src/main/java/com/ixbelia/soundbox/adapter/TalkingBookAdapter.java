/*
 * Binds talking-book categories to grid cells that show each category's name. Each cell's tag is
 * its position and the adapter is its click listener. onClick reads the tag back and passes it to
 * the Callback set with setOnCallback; clicks that come before that are dropped.
 */
package com.ixbelia.soundbox.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbelia.soundbox.bean.TalkingBookBean;
import com.ixbelia.soundbox.ui.R;

import java.util.List;

/**
 * The talking-book categories' grid cells (talking_book_item): the category's name; a tap reports
 * the cell's position in the caller's list.
 */
public class TalkingBookAdapter extends RecyclerView.Adapter<TalkingBookAdapter.BookHolder> implements View.OnClickListener {

    private Context mContext;
    /**
     * May be null; getItemCount then reports no cells, so onBindViewHolder never reads it.
     */
    private List<TalkingBookBean> mList;
    private Callback mBack;

    public interface Callback {
        void getBack(int position);
    }

    public TalkingBookAdapter(Context context, List<TalkingBookBean> list) {
        mContext = context;
        mList = list;
    }

    public void setOnCallback(Callback callback) {
        mBack = callback;
    }

    @Override
    public void onClick(View view) {
        // The tag is the Integer boxed at bind time; the cast unboxes it.
        if (mBack != null)
            mBack.getBack((int) view.getTag());
    }

    @Override
    public BookHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BookHolder(LayoutInflater.from(mContext).inflate(R.layout.talking_book_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BookHolder holder, int position) {
        // Set on every bind because a recycled view carries the tag of the position it showed
        // before.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        holder.tvName.setText(mList.get(position).getCategory_name());
    }

    @Override
    public int getItemCount() {
        return mList != null ? mList.size() : 0;
    }

    static class BookHolder extends RecyclerView.ViewHolder {
        TextView tvName;

        BookHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
