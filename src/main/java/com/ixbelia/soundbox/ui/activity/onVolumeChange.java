/*
 * Callback that receives a new phone volume level.
 */
package com.ixbelia.soundbox.ui.activity;

public interface onVolumeChange {
    void onPhoneVolumeChange(int level);
}
