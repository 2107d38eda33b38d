/*
 * onMeasure measures each visible child, then runs flow without placing anything to find the
 * bottom and the widest row. onLayout runs the same flow again with the final width and places the
 * children. In flow, a child goes on the current row unless it is not the row's first child and
 * would pass maxRight. mRowsRight is the only state handed from flow back to onMeasure.
 */
package com.ixbelia.soundbox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right in rows, starting a new row when the next child would pass
 * the right padding. Children are spaced 8dp apart both ways.
 */
public class FlowLayout extends ViewGroup {

    private int mSpacing;
    /** Right edge of the widest row, set by flow. */
    private int mRowsRight;

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 8dp to pixels, truncated; at density 1.5 that is 12 px.
        mSpacing = (int) (8 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit, every child stays on one row.
        int maxRight = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // GONE children are not measured, and flow skips them too, so they take no space.
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
        int bottom = flow(maxRight, false);
        // resolveSize keeps an EXACTLY size and caps the content size at an AT_MOST size.
        setMeasuredDimension(resolveSize(mRowsRight + getPaddingRight(), widthMeasureSpec),
                resolveSize(bottom + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the width from the final bounds, so rows can break differently from measuring if
        // the parent gave another width.
        flow(r - l - getPaddingRight(), true);
    }

    /** Places the measured children in rows within maxRight, laying them out if asked; returns the bottom. */
    private int flow(int maxRight, boolean layout) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        mRowsRight = x;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // x above the left padding means the row already holds a child, so a child wider than
            // maxRight still gets its own row. With maxRight 300, spacing 10 and widths 120, 120,
            // 120, the third child would end at 380 and starts a new row.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }
            if (layout) {
                child.layout(x, y, x + w, y + h);
            }
            mRowsRight = Math.max(mRowsRight, x + w);
            x += w + mSpacing;
            rowHeight = Math.max(rowHeight, h);
        }
        // Spacing follows every row but the last: the bottom is the last row's top plus its
        // height.
        return y + rowHeight;
    }
}
