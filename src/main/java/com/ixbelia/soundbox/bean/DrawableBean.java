/*
 * Pairs a drawable with a battery level, which starts at -1 until it is set.
 */
package com.ixbelia.soundbox.bean;

import android.graphics.drawable.Drawable;

public class DrawableBean {
    public Drawable drawable;
    public int battery = -1;
}
