/*
 * Plays a song's resource URL on the local device through a Vitamio MediaPlayer and reports state
 * changes to the handler given at construction. The constructor wires the callbacks: preparation
 * starts playback and posts 4097, and completion posts 4101. An info event whose what is 704 calls
 * audioTrackInit and passes its result to audioInitedOk. playUrl resets the player and loads a new
 * URL, while pause, resume, stop and getPosition post their results to the same handler. release
 * frees the player and sets the field to null.
 */
package com.ixbelia.soundbox.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.utils.LogUtils;

import io.vov.vitamio.MediaPlayer;

public class vitamioPlayer extends BasePlayer{

	MediaPlayer mMediaPLayer = null;
	Handler mLocalMsgHandler = null;
	
	public vitamioPlayer(Context context, Handler inHandler) {
		mLocalMsgHandler = inHandler;
		if (mMediaPLayer == null) {
			mMediaPLayer = new MediaPlayer(context);
		}
		
		mMediaPLayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				
			}
		});
		
		mMediaPLayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				LogUtils.d(vitamioPlayer.class, "MediaPlayer onInfo:"+ what +"extra :"+extra);
				switch(what)
				{
				case 704: // 初始化缓存音频
					long buffersize = mp.audioTrackInit();
					mp.audioInitedOk(buffersize);
					break;
				}
				
				// Returns true for every info code, including the ones it ignores.
				return true;
			}
		});
		
		mMediaPLayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
	    {
	      @Override
	      public void onPrepared(MediaPlayer mp)
	      {
	    	Log.e("PLAY", "onPrepared-----");
	      	// Playback starts as soon as preparation ends, so a call to playUrl is enough to begin
	      	// a song. arg1 is 2, the value getPlaytype returns.
	      	mMediaPLayer.start();
	      	Message msg = new Message();
			msg.what = 4097;
			msg.arg1 = 2;
			mLocalMsgHandler.sendMessage(msg);
	      }
	    });
		
		mMediaPLayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
	    {
	      @Override
	      public boolean onError(MediaPlayer mp, int what, int extra)
	      {
	    	Log.e(TAG, "onError-----what = "+what + " extra = "+extra);
	        return false;
	      }
	    });
		
		mMediaPLayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
	    {
	       @Override
	       public void onCompletion(MediaPlayer mp)
	       {
	        Log.d(TAG, "LocalPlayer -->Local:onCompletion");
	    	mLocalMsgHandler.sendEmptyMessage(4101);
	       }
	    });
		
		mMediaPLayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				
			}
		});
	}

	/**
	 * deviceId is ignored; construction is the same as the two-argument form.
	 */
	public vitamioPlayer(Context context, Handler inHandler, long deviceId) {
		this(context, inHandler);
	}

	@Override
	public void playUrl(MusicSongInfo songInfo, MusicResourceInfo resInfo) {
		try {
			String url = resInfo.url;
			if (mLocalMsgHandler != null) {
				// Drops any pending completion message from the previous song, so it is not
				// handled after the new URL is loaded.
				mLocalMsgHandler.removeMessages(4101);
			}
			Log.d(TAG, "url is" + url);
			mMediaPLayer.reset();
			mMediaPLayer.setDataSource(url);
			mMediaPLayer.prepare();

		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the player is reset and 4104 with arg1 2 is posted instead of a start
			// message.
			mMediaPLayer.reset();
			
			Message msg = new Message();
			msg.what = 4104;
			msg.arg1 = 2;
			mLocalMsgHandler.sendMessage(msg);
		}
	}

	@Override
	public void getPosition() {
		if (mMediaPLayer != null) {
			// Takes a message from the handler's pool. When the player is not playing, only 4098
			// is sent, and an IllegalStateException from isPlaying ends the call with no message
			// at all.
			Message msg = mLocalMsgHandler.obtainMessage();
			if (msg == null) {
				msg = new Message();
			}
			try{
			if (!mMediaPLayer.isPlaying()) {
				msg.what = 4098;
				mLocalMsgHandler.sendMessage(msg);
				return;
			}
			}catch(IllegalStateException e)
			{
				return;
			}
			 msg.what = 4100;
			 // The cast applies before the division, and integer division turns milliseconds into
			 // whole seconds; for example, 61500 gives 61.
			 msg.arg1 = (int) mMediaPLayer.getCurrentPosition() / 1000;
			 msg.arg2 = (int) mMediaPLayer.getDuration() / 1000;
			 mLocalMsgHandler.sendMessage(msg);
		}
	}

	@Override
	public void pause() {
		// Acts and posts only while playing, so pausing an already paused player sends nothing.
		if (mMediaPLayer != null && mMediaPLayer.isPlaying()) {
			mMediaPLayer.pause();
			Message msg = new Message();
			msg.what = 4098;
			msg.arg1 = 2;
			Log.d(TAG, "LocalPlayer " + "pause " + msg.toString());
			mLocalMsgHandler.sendMessage(msg);
		}
	}

	@Override
	public void resume() {
		// Acts only while not playing, so resuming a running player posts no second 4097.
		if (mMediaPLayer != null && !mMediaPLayer.isPlaying()) {
			mMediaPLayer.start();
			Message msg = new Message();
			msg.what = 4097;
			msg.arg1 = 2;
			Log.d(TAG, "LocalPlayer " + "resume " + msg.toString());
			mLocalMsgHandler.sendMessage(msg);
		}
	}

	@Override
	public void stop() {
		if (mMediaPLayer != null && mMediaPLayer.isPlaying()) {
			mMediaPLayer.stop();
			Message msg = new Message();
			msg.what = 4099;
			msg.arg1 = 2;
			Log.d(TAG, FTAG + "stop " + msg.toString());
			mLocalMsgHandler.sendMessage(msg);
		}
	}

	@Override
	public void release() {
		if (mMediaPLayer != null) {
			// Stops first if playing, then releases the player.
			if (mMediaPLayer.isPlaying()) {
				mMediaPLayer.stop();
			}
			mMediaPLayer.release();
			mMediaPLayer = null;
			Log.d(TAG, FTAG + "release acture");
		} else {
			Log.d(TAG, FTAG + "release need not");
		}
	}

	@Override
	public void seekTo(int position) {
		if (mMediaPLayer != null && mMediaPLayer.isPlaying()) {
			// position is in seconds and multiplied by 1000. Seeks are ignored unless the player
			// is playing.
			mMediaPLayer.seekTo(position * 1000);
			Log.d(TAG, FTAG + "seekTo " + position + "ms");
		}
	}

	@Override
	public void setVolume(int volume) {
		if (mMediaPLayer != null) {
			// The same value is applied to the left and right channels.
			mMediaPLayer.setVolume(volume, volume);
			Log.d(TAG, FTAG + "setVolume " + volume + " db");
		}
	}

	@Override
	public void setPlayMode(int playmode)
	{
		
	}
	
	@Override
	public int getPlaytype() {
		return 2;
	}
	
	@Override
	public long getPlayDeviceid()
	{
		return -1;
	}
	
	@Override
	public void queryPlayList() {
		
	}
	
	@Override
	public void getPlayInfo()
	{
		
	}

	private static final String FTAG = "LocalPlayer ";
	private static final String TAG = "MusicPlayer";
}
