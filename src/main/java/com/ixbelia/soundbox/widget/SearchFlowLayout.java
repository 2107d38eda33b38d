/*
 * Adds no behaviour of its own, so every layout change in FlowLayout applies here too.
 */
package com.ixbelia.soundbox.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The hot keyword box of the search screen: a FlowLayout under its own name.
 */
public class SearchFlowLayout extends FlowLayout {

    public SearchFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
