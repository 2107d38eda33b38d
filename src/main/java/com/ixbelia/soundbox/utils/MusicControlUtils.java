/*
 * Holds shared constants: intent action strings for the music service and the player, playback
 * commands 0 to 3, play modes 10 to 12, and handler message ids.
 */
package com.ixbelia.soundbox.utils;

/**
 * MusicControlUtils 工具
 *
 */
public class MusicControlUtils {

	public static final String MUSIC_SERVICE_ACTION = "com.ixbelia.soundbox.ui.MUSIC_SERVICE";
	public static final String MUSIC_PLAYER_ACTION = "com.ixbelia.soundbox.ui.MUSIC_PLAYER";

	public static final int MUSIC_START = 0;
	public static final int MUSIC_PAUSE = 1;
	public static final int MUSIC_NEXT = 2;
	public static final int MUSIC_BACK = 3;

	//随机播放
	public static final int MUSIC_MODE_RANDOM_ALL = 10;

	//循环单曲
	public static final int MUSIC_MODE_RECYCLE_SINGLE = 11;

	//循环所有
	public static final int MUSIC_MODE_RECYCLE_ALL = 12;

	/**
	 * In decimal these ids are 256, 2048 and 257, so they cannot clash with the command or mode
	 * codes.
	 */
	public static final int MESSAGE_UPDATA_POSITION = 0x100;
	public static final int MESSAGE_GET_POSITION = 0x800;
	public static final int MESSAGE_PLAYER_ERROR = 0x101;
}
