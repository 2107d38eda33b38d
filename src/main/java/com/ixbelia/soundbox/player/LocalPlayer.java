/*
 * Plays one URL at a time with a single Android MediaPlayer and reports each change to the Handler
 * given at construction as Message codes. playUrl resets the player and prepares asynchronously;
 * playback begins in onPrepared, which posts 4097 as resume does. pause posts 4098, stop 4099,
 * getPosition 4100 with seconds, completion 4101 and a failed setup 4104. Prepared, resume, pause,
 * stop and failure messages carry arg1 2, the value of PlayerType.MUSIC_PLAY_TYPE_LOCAL. After
 * release the field is null: the other methods check for that and do nothing, but playUrl must not
 * follow release.
 */
package com.ixbelia.soundbox.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;

public class LocalPlayer extends BasePlayer {
    private static final String TAG = "MusicPlayer";

    private static final String FTAG = "LocalPlayer ";

    /**
     * The one MediaPlayer, created in the constructor and set to null by release.
     */
    MediaPlayer mMediaPLayer = null;

    /**
     * Must be non-null: only playUrl's removeMessages call checks it before use.
     */
    Handler mLocalMsgHandler = null;

    public LocalPlayer(Context context, Handler notifySubject) {
        mLocalMsgHandler = notifySubject;
        if (mMediaPLayer == null) {
            mMediaPLayer = new MediaPlayer();
        }

        mMediaPLayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mMediaPLayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            }
        });

        mMediaPLayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });

        // Playback starts only here, once prepareAsync finishes, and the owner gets the same 4097
        // message as a resume.
        mMediaPLayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mMediaPLayer.start();
                Message msg = new Message();
                msg.what = 4097;
                msg.arg1 = 2;
                mLocalMsgHandler.sendMessage(msg);
            }
        });
        mMediaPLayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "onError-----what = " + what + " extra = " + extra);
                // Returning false makes MediaPlayer call the completion listener, so an error also
                // reaches the owner as 4101.
                return false;
            }
        });

        mMediaPLayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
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

    public LocalPlayer(Context context, Handler notifySubject, long deviceid) {
        this(context, notifySubject);
    }

    @Override
    public void playUrl(MusicSongInfo songinfo, MusicResourceInfo resinfo) {

        try {

            String url = resinfo.url;
            if (mLocalMsgHandler != null) {
                // Drops a completion still queued from the previous track so it is not delivered
                // after the new one starts.
                mLocalMsgHandler.removeMessages(4101);
            }
            Log.d(TAG, "url is" + url);
            // reset returns the player to its idle state, so setDataSource is accepted whatever
            // state the last track left it in.
            mMediaPLayer.reset();
            mMediaPLayer.setDataSource(url);
            mMediaPLayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // On a failed setup the player is reset again and the owner is told with 4104.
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
            // obtainMessage takes a pooled Message already targeted at this Handler.
            Message msg = mLocalMsgHandler.obtainMessage();
            if (msg == null) {
                msg = new Message();
            }

            // isPlaying throws IllegalStateException in some MediaPlayer states; then no message
            // is sent at all. When not playing, 4098 is sent with arg1 left at 0.
            try {
                if (!mMediaPLayer.isPlaying()) {
                    msg.what = 4098;
                    mLocalMsgHandler.sendMessage(msg);
                    return;
                }
            } catch (IllegalStateException e) {
                return;
            }
            msg.what = 4100;
            // Milliseconds are truncated to whole seconds: 95,700 ms gives 95. An unknown
            // duration, -1, becomes 0.
            msg.arg1 = mMediaPLayer.getCurrentPosition() / 1000;
            msg.arg2 = mMediaPLayer.getDuration() / 1000;
            mLocalMsgHandler.sendMessage(msg);

        }
    }

    @Override
    public void pause() {
        // Only a playing track is paused; otherwise no message is sent.
        if (mMediaPLayer != null && mMediaPLayer.isPlaying()) {
            mMediaPLayer.pause();
            Message msg = new Message();
            msg.what = 4098;
            msg.arg1 = 2;
            Log.d(TAG, FTAG + "pause " + msg.toString());
            mLocalMsgHandler.sendMessage(msg);
        }
    }

    @Override
    public void resume() {
        // Valid only when prepared or paused; MediaPlayer rejects start in other states, such as
        // after stop.
        if (mMediaPLayer != null && !mMediaPLayer.isPlaying()) {
            mMediaPLayer.start();
            Message msg = new Message();
            msg.what = 4097;
            msg.arg1 = 2;
            Log.d(TAG, FTAG + "resume " + msg.toString());
            mLocalMsgHandler.sendMessage(msg);
        }
    }

    @Override
    public void stop() {
        // Only a playing track is stopped; a paused one is left as is and no 4099 is sent.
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
        // A playing track is stopped before release; a second call finds null and only logs.
        if (mMediaPLayer != null) {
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
    public void setVolume(int value) {
        if (mMediaPLayer != null) {
            // The same value, widened to float, becomes both the left and right gain.
            mMediaPLayer.setVolume(value, value);
            Log.d(TAG, FTAG + "setVolume " + value + " db");
        }
    }

    @Override
    public void seekTo(int positon) {
        if (mMediaPLayer != null && mMediaPLayer.isPlaying()) {
            // positon is in seconds and is turned into milliseconds, so 90 seeks to 90000; while
            // paused the seek is skipped.
            mMediaPLayer.seekTo(positon * 1000);
            Log.d(TAG, FTAG + "seekTo " + positon + "ms");
        }
    }

    @Override
    public void setPlayMode(int playmode) {

    }

    @Override
    public int getPlaytype() {

        return PlayerType.MUSIC_PLAY_TYPE_LOCAL;
    }

    @Override
    public long getPlayDeviceid() {

        return -1;
    }

    @Override
    public void queryPlayList() {

    }

    @Override
    public void getPlayInfo() {

    }

}
