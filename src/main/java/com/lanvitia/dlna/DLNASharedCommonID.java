/*
 * Shared integer message codes for position, volume, mute, subscription and transport-state
 * updates, plus transport state strings as UPnP AVTransport reports them.
 */
package com.lanvitia.dlna;

public class DLNASharedCommonID
{
	public static final int HOMESHARED_POSITIONINFO_MESSAGE = 0x80001000;
	public static final int HOMESHARED_VOLUME_CHANGE_MESSAGE = 0x80001002;
	public static final int HOMESHARED_MUTE_CHANGE_MESSAGE = 0x80001001;
	public static final int HOMESHARED_SUBSCRIPTION_MESSAGE = 0x80001003;
	public static final int HOMESHARED_TRANSPORT_STATE_CHANGE_MESSAGE = 0x80001004;
	
	public static final String TRANSPORT_STATE_PLAYING = "PLAYING";
    public static final String TRANSPORT_STATE_TRANSITIONING = "TRANSITIONING";
	public static final String TRANSPORT_STATE_STOPPED = "STOPPED";
	/**
	 * The paused state is named PAUSED_PLAYBACK, not PAUSED.
	 */
	public static final String TRANSPORT_STATE_PAUSED = "PAUSED_PLAYBACK";
}
