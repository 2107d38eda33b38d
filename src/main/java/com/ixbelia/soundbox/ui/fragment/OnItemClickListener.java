/*
 * Callback reporting a clicked item's position together with its associated object.
 */
package com.ixbelia.soundbox.ui.fragment;

public interface OnItemClickListener {
    void onItemClick(int position,Object object);
}
