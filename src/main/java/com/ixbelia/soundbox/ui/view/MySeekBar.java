/*
 * Stops a parent scrolling view from taking over drags that start on an enabled seek bar.
 */
package com.ixbelia.soundbox.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar for list rows: a touch that starts on the bar keeps the list from taking the drag.
 */
public class MySeekBar extends SeekBar {

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN asks the parent. The framework clears the request when the gesture
        // ends, so each new touch asks again.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isEnabled() && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }
}
