/*
 * Reports the start and end of every gesture over this layout, including gestures a child handles,
 * without changing how the touch is dispatched.
 */
package com.ixbelia.soundbox.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout that reports when a touch on it or any child starts (true) and ends (false).
 */
public class SubBoxFramelayout extends FrameLayout {

    public interface onSubBoxTouch {
        void onSubBoxTouch(boolean isTouch);
    }

    private onSubBoxTouch mTouch;

    public SubBoxFramelayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchStatus(onSubBoxTouch touch) {
        mTouch = touch;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mTouch != null) {
            // Masked actions leave out the extra-finger events, so only the first finger down and
            // the final up or cancel are reported.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mTouch.onSubBoxTouch(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTouch.onSubBoxTouch(false);
                    break;
            }
        }
        // The event is always passed on, so children and listeners behave as in a plain
        // FrameLayout.
        return super.dispatchTouchEvent(ev);
    }
}
