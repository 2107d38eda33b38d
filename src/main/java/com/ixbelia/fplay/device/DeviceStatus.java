/*
 * Holds the last values a device reported. The nine-argument setter replaces all of them at once,
 * while the three-argument setter changes only action, position and duration. toString lists every
 * field.
 */
package com.ixbelia.fplay.device;

/**
 * The last play status (104) and play position (102) a device reported.
 */
public class DeviceStatus {
	/**
	 * The code of whichever report was applied last, by either setter.
	 */
	private int action;
	private String status;
	private boolean mute;
	private int volume;
	private int playmode;
	private String song;
	private int songid;
	private int position;
	private int duration;

	public void setFDevicesStatus(int action, String status, boolean mute, int volume, int playmode, String song,
			int songid, int position, int duration) {
		this.action = action;
		this.status = status;
		this.mute = mute;
		this.volume = volume;
		this.playmode = playmode;
		this.song = song;
		this.songid = songid;
		this.position = position;
		this.duration = duration;
	}

	/**
	 * Progress only; the other values stay as the last status set them.
	 */
	public void setFDevicesStatus(int action, int position, int duration) {
		this.action = action;
		this.position = position;
		this.duration = duration;
	}

	@Override
	public String toString() {
		return "DeviceStatus [action=" + action + ", status=" + status + ", mute=" + mute + ", volume=" + volume
				+ ", playmode=" + playmode + ", song=" + song + ", songid=" + songid + ", position=" + position
				+ ", duration=" + duration + "]";
	}
}
