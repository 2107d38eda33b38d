/*
 * Reports a tapped row's position to whoever listens to the adapter.
 */
package com.ixbelia.soundbox.adapter;

/**
 * A row of a list adapter was tapped (FavorAdapter reports to BaseFavorFragment).
 */
public interface OnCallBack {
    void onItemClick(int position);
}
