/*
 * A BasePlayer whose overridden playback, control and query methods have empty bodies; it reports
 * play type 0 and device id 0.
 */
package com.ixbelia.soundbox.player;

import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;

public class SongBoxPlayer extends BasePlayer{
	
	/**
	 * Both arguments are ignored, so no playback starts and no state changes.
	 */
	@Override
	public void playUrl(MusicSongInfo songInfo, MusicResourceInfo resInfo) {
		//Nothing;
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}

	@Override
	public void stop() {
		
	}

	@Override
	public void getPosition() {
		
	}

	@Override
	public void seekTo(int position) {
		
	}

	@Override
	public void release() {
		
	}

	@Override
	public void setVolume(int volume) {
		
	}
	
	@Override
	public void setPlayMode(int playmode)
	{
		
	}

	@Override
	public int getPlaytype() {
		return 0;
	}
	
	@Override
	public long getPlayDeviceid()
	{
		return 0;
	}
	
	@Override
	public void queryPlayList() {
		
	}
	
	@Override
	public void getPlayInfo()
	{
		
	}
}
