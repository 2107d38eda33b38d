// Stand-in for the draglistview library com.woxthebox.draglistview.DragListView: a RecyclerView whose rows are dragged
// with the finger once their grab view starts a drag. With reordering, the row moves to the position under the finger;
// without it, the row follows the finger and the DragOverListener hears each other position it is held over.
package com.woxthebox.draglistview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DragListView extends FrameLayout {

    public interface DragListListener {
        void onItemDragStarted(int position);

        void onItemDragging(int itemPosition, float x, float y);

        void onItemDragEnded(int fromPosition, int toPosition);
    }

    public interface DragOverListener {
        void onItemDragOver(int position);
    }

    private final RecyclerView mRecyclerView;
    private DragItemAdapter<?, ?> mAdapter;
    private DragListListener mDragListListener;
    private DragOverListener mDragOverListener;
    private boolean mDisableReorderWhenDragging = false;
    private boolean mCanDragHorizontally = true;

    private View mDragView;
    private boolean mDragging = false;
    private boolean mChildrenCancelled;
    private boolean mAnchored;
    private float mAnchorX;
    private float mAnchorY;
    private int mDragStartPosition;
    private int mDragPosition;
    private int mOverPosition;

    public DragListView(Context context) {
        this(context, null);
    }

    public DragListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRecyclerView = new RecyclerView(context);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(DragItemAdapter<?, ?> adapter, boolean hasFixedItemSize) {
        mAdapter = adapter;
        mRecyclerView.setHasFixedSize(hasFixedItemSize);
        adapter.setDragStartCallback(new DragItemAdapter.DragStartCallback() {
            public boolean startDrag(View itemView, long itemId) {
                return DragListView.this.startDrag(itemView, itemId);
            }
        });
        mRecyclerView.setAdapter(adapter);
    }

    public void setDragListListener(DragListListener listener) {
        mDragListListener = listener;
    }

    public void setDragOverListener(DragOverListener listener) {
        mDragOverListener = listener;
    }

    public void setDisableReorderWhenDragging(boolean disable) {
        mDisableReorderWhenDragging = disable;
    }

    public void setCanDragHorizontally(boolean canDragHorizontally) {
        mCanDragHorizontally = canDragHorizontally;
    }

    private boolean startDrag(View itemView, long itemId) {
        int position = mAdapter.getPositionForItemId(itemId);
        if (mDragging || position == RecyclerView.NO_POSITION) {
            return false;
        }
        mDragging = true;
        mChildrenCancelled = false;
        mAnchored = false;
        mDragView = itemView;
        mDragStartPosition = mDragPosition = mOverPosition = position;
        itemView.setAlpha(0.7f);
        if (mDragListListener != null) {
            mDragListListener.onItemDragStarted(position);
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!mDragging) {
            return super.dispatchTouchEvent(event);
        }
        if (!mChildrenCancelled) {
            // the rest of the gesture is the drag's: the rows and their views get a cancel
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            mChildrenCancelled = true;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                drag(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
        return true;
    }

    private void drag(float x, float y) {
        if (!mAnchored) {
            mAnchored = true;
            mAnchorX = x;
            mAnchorY = y;
        }
        int position = positionUnder(x - mRecyclerView.getLeft(), y - mRecyclerView.getTop());
        // With reordering on, the dragged row never follows the finger in this stub: it only jumps
        // to the position under the finger. The library instead draws a floating copy of the row
        // that follows the finger in both modes.
        if (mDisableReorderWhenDragging) {
            mDragView.setTranslationY(y - mAnchorY);
            if (mCanDragHorizontally) {
                mDragView.setTranslationX(x - mAnchorX);
            }
            if (position != RecyclerView.NO_POSITION && position != mOverPosition) {
                mOverPosition = position;
                if (mDragOverListener != null) {
                    mDragOverListener.onItemDragOver(position);
                }
            }
        } else if (position != RecyclerView.NO_POSITION && position != mDragPosition) {
            mAdapter.changeItemPosition(mDragPosition, position);
            mDragPosition = position;
        }
        if (mDragListListener != null) {
            mDragListListener.onItemDragging(mDragPosition, x, y);
        }
    }

    /**
     * The adapter position of the row whose place (where it is laid out, not where it is dragged to) is under the point.
     */
    private int positionUnder(float x, float y) {
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            View child = mRecyclerView.getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return mRecyclerView.getChildAdapterPosition(child);
            }
        }
        return RecyclerView.NO_POSITION;
    }

    private void endDrag() {
        mDragging = false;
        mDragView.setTranslationX(0);
        mDragView.setTranslationY(0);
        mDragView.setAlpha(1f);
        mDragView = null;
        if (mDragListListener != null) {
            mDragListListener.onItemDragEnded(mDragStartPosition, mDragPosition);
        }
    }
}
