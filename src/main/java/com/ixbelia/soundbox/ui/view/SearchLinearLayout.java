/*
 * Turns touches on a vertical stack of index children into section numbers for a listener. Without
 * a listener, touches get the normal LinearLayout handling. With one, every touch is consumed and
 * reported.
 */
package com.ixbelia.soundbox.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Index bar: a touch reports the index of the child under it (its section) while the finger is
 * down or moving, and once more when it lifts. Below the last child the section is the child count.
 */
public class SearchLinearLayout extends LinearLayout {

    public interface OnSearchClick {
        void onCallBack(int section, int positionY);

        void onCallBackUp(int section, int positionY);
    }

    private OnSearchClick mSearchClick;

    public SearchLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSearchClickListener(OnSearchClick click) {
        mSearchClick = click;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSearchClick == null) {
            return super.onTouchEvent(event);
        }
        // y is in this layout's coordinates, the same ones the child bottoms use.
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mSearchClick.onCallBack(sectionAt(y), y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel is reported like a lift, at the last y.
                mSearchClick.onCallBackUp(sectionAt(y), y);
                break;
        }
        // Returning true for the down event makes the later move and up events come here too.
        return true;
    }

    private int sectionAt(int y) {
        for (int i = 0; i < getChildCount(); i++) {
            // The result is the first child whose bottom lies below y. With child bottoms at 20,
            // 40 and 60, y 35 gives 1 and y 70 gives 3; a negative y gives 0.
            if (y < getChildAt(i).getBottom()) {
                return i;
            }
        }
        return getChildCount();
    }
}
