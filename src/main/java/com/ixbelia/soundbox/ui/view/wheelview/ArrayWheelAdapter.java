/*
 * Holds the array the wheel reads by index; getItemsCount bounds the indexes getItemText takes.
 */
package com.ixbelia.soundbox.ui.view.wheelview;

import android.content.Context;

/**
 * WheelView items from an array; each item is shown as its toString().
 */
public class ArrayWheelAdapter<T> {

    private T[] items;

    /** The context is taken in the callers' form; the wheel draws the texts itself. */
    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.length;
    }

    public CharSequence getItemText(int index) {
        // A null entry shows as empty text. An index outside 0..length - 1 throws.
        T item = items[index];
        return item == null ? "" : item.toString();
    }
}
