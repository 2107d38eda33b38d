package com.ixbelia.soundbox.player;

/**
 * @brief define player status
 */
public enum PlayerStatus {
    /**
     * The names and ordinals match MusicPlayerStatus.
     */
    PLAYER_STAT_STOPPED, PLAYER_STAT_PLAYING, PLAYER_STAT_PAUSED, PLAYER_STAT_TRANSITIONING, PLAYER_STAT_ERROR
}
