/*
 * Callback for a changed song and a changed play state.
 */
package com.ixbelia.soundbox.ui.activity;

import com.ixbelia.headend.api.parser.MusicSongInfo;

public interface onPlayerMsgUpdate {
    void onSongChange(MusicSongInfo songInfo);
    void onPlayStatusChange(boolean isPlaying);
}
