package com.ixbelia.soundbox.player;

/**
 * Five playback states, from stopped to error.
 */
public enum MusicPlayerStatus {
    PLAYER_STAT_STOPPED, PLAYER_STAT_PLAYING, PLAYER_STAT_PAUSED, PLAYER_STAT_TRANSITIONING, PLAYER_STAT_ERROR
}
