/*
 * A bound service holding one MediaPlayer, created on the first playUri and reset for each later
 * track. mPrepared gates every other binder call. It is cleared before each new source and set
 * only in the prepared listener, which also starts playback. So while a track loads, or after
 * setDataSource failed, position and duration give 0 and seek, pause and resume do nothing.
 * onDestroy releases the player and clears the field, so a later playUri would build a new one.
 */
package com.ixbelia.spotify.server;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays Spotify tracks on the phone: the binder streams a Spotify URI through a MediaPlayer.
 * Positions and durations are in seconds, as the other players report them.
 */
public class SpotifyMeidaService extends Service {
    private MediaPlayer mPlayer;
    private boolean mPrepared;
    private final SpotifyPlayBinder mBinder = new SpotifyPlayBinder();

    public class SpotifyPlayBinder extends Binder {

        public void playUri(String uri) {
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mPrepared = true;
                        mp.start();
                    }
                });
            }
            mPrepared = false;
            mPlayer.reset();
            try {
                // The play URL is built with a duration of 0.
                mPlayer.setDataSource(SpotifyUtils.formUrl(uri, 0));
                mPlayer.prepareAsync();
            } catch (IOException e) {
                SpotifyUtils.d("can not play " + uri + ": " + e);
            }
        }

        public int getPosition() {
            // Integer division turns milliseconds into whole seconds, rounding down: 61999 ms
            // gives 61.
            return mPrepared ? mPlayer.getCurrentPosition() / 1000 : 0;
        }

        public int getDuration() {
            return mPrepared ? mPlayer.getDuration() / 1000 : 0;
        }

        public void seekPosition(int position) {
            if (mPrepared) {
                // Seconds back to milliseconds: 90 gives 90000.
                mPlayer.seekTo(position * 1000);
            }
        }

        public void pauseMedia() {
            if (mPrepared && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }

        public void resumeMedia() {
            if (mPrepared && !mPlayer.isPlaying()) {
                mPlayer.start();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }
}
