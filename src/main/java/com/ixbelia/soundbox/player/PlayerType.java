/*
 * Integer codes for player kinds, 0 to 3 plus -1 for unknown, and a helper that turns a code into
 * a short label.
 */
package com.ixbelia.soundbox.player;

/**
 * @brief define the type of music player type
 *        MUSIC_PLAY_TYPE_DLNA\MUSIC_PLAY_TYPE_FPLAY\MUSIC_PLAY_TYPE_LOCAL\
 *        MUSIC_PLAY_TYPE_REMOTE
 */
public class PlayerType {
    /*
     * dlna player type
     */
    public static final int MUSIC_PLAY_TYPE_DLNA = 0;

    /*
     * fplay player type
     */
    public static final int MUSIC_PLAY_TYPE_FPLAY = 1;

    /*
     * local player type
     */
    public static final int MUSIC_PLAY_TYPE_LOCAL = 2;

    /*
     * remote player type
     */
    public static final int MUSIC_PLAY_TYPE_REMOTE = 3;

    public static final int MUSIC_PLAY_TYPE_UNKNOW = -1;

    /**
     * Each known code maps to its label; any other int, MUSIC_PLAY_TYPE_UNKNOW included, falls to
     * default. Example: 2 gives "local_type", 7 gives "unknow_type".
     */
    public static String getMusicPlayTyp(int dtype) {
        String musicplaystr = "unknow_type";
        switch (dtype) {
            case MUSIC_PLAY_TYPE_DLNA:
                musicplaystr = "dlna_type";
                break;
            case MUSIC_PLAY_TYPE_FPLAY:
                musicplaystr = "fplay_type";
                break;
            case MUSIC_PLAY_TYPE_LOCAL:
                musicplaystr = "local_type";
                break;
            case MUSIC_PLAY_TYPE_REMOTE:
                musicplaystr = "remote_type";
                break;
            default:
                musicplaystr = "unknow_type";
                break;
        }
        return musicplaystr;
    }
}
