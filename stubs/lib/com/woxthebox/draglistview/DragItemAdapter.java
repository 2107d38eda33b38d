// Stand-in for the draglistview library com.woxthebox.draglistview.DragItemAdapter: a RecyclerView adapter over a
// list whose rows can be dragged by a grab view (on touch, or on long press).
package com.woxthebox.draglistview;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    interface DragStartCallback {
        boolean startDrag(View itemView, long itemId);
    }

    protected List<T> mItemList;
    private DragStartCallback mDragStartCallback;

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    public List<T> getItemList() {
        return mItemList;
    }

    void setDragStartCallback(DragStartCallback callback) {
        mDragStartCallback = callback;
    }

    public int getPositionForItemId(long id) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == id) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public void changeItemPosition(int fromPosition, int toPosition) {
        if (mItemList != null && fromPosition != toPosition) {
            mItemList.add(toPosition, mItemList.remove(fromPosition));
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Only the item id and the drag callback are copied onto the holder here. The library's
        // adapter also makes the row of the item being dragged invisible and every other row
        // visible, but this stub never changes a row's visibility.
        holder.mItemId = getItemId(position);
        holder.mDragStartCallback = mDragStartCallback;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View mGrabView;
        public long mItemId;
        DragStartCallback mDragStartCallback;

        public ViewHolder(final View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView);
            mGrabView = itemView.findViewById(handleResId);
            View.OnClickListener click = new View.OnClickListener() {
                public void onClick(View view) {
                    onItemClicked(view);
                }
            };
            itemView.setOnClickListener(click);
            if (mGrabView == null) {
                return;
            }
            if (mGrabView != itemView) {
                mGrabView.setOnClickListener(click);
            }
            if (dragOnLongPress) {
                mGrabView.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        return startDrag() || onItemLongClicked(view);
                    }
                });
            } else {
                mGrabView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent event) {
                        return event.getAction() == MotionEvent.ACTION_DOWN && startDrag();
                    }
                });
            }
        }

        private boolean startDrag() {
            return mDragStartCallback != null && mDragStartCallback.startDrag(itemView, mItemId);
        }

        public void onItemClicked(View view) {
        }

        public boolean onItemLongClicked(View view) {
            return false;
        }
    }
}
