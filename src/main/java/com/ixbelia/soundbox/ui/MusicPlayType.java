/*
 * Integer codes naming the playback modes, with -1 meaning unknown.
 */
package com.ixbelia.soundbox.ui;

public class MusicPlayType {
    public static final int MUSIC_PLAY_TYPE_UNKNOW = -1;
    /**
     * 使用DLNA协议去播放设备上的音乐
     */
    public static final int MUSIC_PLAY_TYPE_DLNA = 0;   
    public static final int MUSIC_PLAY_TYPE_FPLAY = 1;
    /**
     * LOCAL and REMOTE share the numbers 2 and 3 that DisplayDevice uses as dtype for phone and
     * fplay entries.
     */
    public static final int MUSIC_PLAY_TYPE_LOCAL = 2;
    public static final int MUSIC_PLAY_TYPE_REMOTE = 3;
}
