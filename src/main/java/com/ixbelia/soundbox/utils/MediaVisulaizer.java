/*
 * Plays an audio URL with a MediaPlayer and attaches a Visualizer to that player's audio session,
 * passing each captured block of bytes to an OnWaveCapture listener. The constructor only starts
 * asynchronous preparation. When preparation finishes, the visualizer is enabled and the listener
 * receives INIT_FINISH and then the duration. If a setup call throws or the player reports an
 * error, the listener receives INIT_FAILED. After INIT_FINISH, play seeks and starts and pause
 * stops playback. getPosition reports progress, and release frees both the player and the
 * visualizer.
 */
package com.ixbelia.soundbox.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.Log;

import java.io.IOException;

public class MediaVisulaizer implements Visualizer.OnDataCaptureListener {

    private OnWaveCapture mCapture;
    private MediaPlayer mPlayer;
    private Visualizer mVisualizer;

    private Status status;

    public enum Status {
        /**
         * init finish
         */
        INIT_FINISH,
        /**
         * init failed
         */
        INIT_FAILED
    }

    public interface OnWaveCapture {
        void onWaveDataCaptured(byte[] data);

        void onStatus(Status status);

        void onDuration(int duration);
    }

    public MediaVisulaizer(Context context, String url, OnWaveCapture capture) {
        mCapture = capture;
        mPlayer = new MediaPlayer();

        // Binding to the player's session id makes the visualizer capture only this player's
        // output, not the whole device mix.
        mVisualizer = new Visualizer(mPlayer.getAudioSessionId());
        // The capture size must be set while the visualizer is still disabled, which is why
        // enabling waits for onPrepared; each capture then carries 256 bytes.
        mVisualizer.setCaptureSize(256);
        // The rate is half the platform maximum, in milliHertz; waveform capture is on and FFT
        // capture is off.
        mVisualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, true, false);
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Capturing starts only once the source is prepared, so the listener gets no data
                // before INIT_FINISH.
                mVisualizer.setEnabled(true);
                int duration = mPlayer.getDuration();
                mCapture.onStatus(Status.INIT_FINISH);
                mCapture.onDuration(duration);

            }
        });
        // An address that can't be reached fails later, while preparing.
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mCapture.onStatus(Status.INIT_FAILED);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true;
            }
        });
        // On failure the exception is printed and onPrepared never runs, so the listener gets
        // INIT_FAILED and no duration.
        try {
            mPlayer.setDataSource(url);
            mPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mCapture.onStatus(Status.INIT_FAILED);
        } catch (SecurityException e) {
            e.printStackTrace();
            mCapture.onStatus(Status.INIT_FAILED);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mCapture.onStatus(Status.INIT_FAILED);
        } catch (IOException e) {
            e.printStackTrace();
            mCapture.onStatus(Status.INIT_FAILED);
        }
    }


    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
        Log.d("xwk_test", "waveform" + waveform.length);
        // Waveform bytes are 8-bit unsigned samples, one block of the configured capture size per
        // call.
        mCapture.onWaveDataCaptured(waveform);
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        Log.d("xwk_test", "waveform" + fft.length);
        mCapture.onWaveDataCaptured(fft);
    }


    /**
     * A paused player yields 0 rather than its paused position.
     */
    public int getPosition() {
        if (mPlayer.isPlaying()) {
            return mPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Needs a prepared player, so call it only after INIT_FINISH; the seek comes first so playback
     * resumes at ms.
     */
    public void play(int ms) {
        LogUtils.d(MediaVisulaizer.class, "seek to " + ms);
        mPlayer.seekTo(ms);
        mPlayer.start();
    }

    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    /**
     * The visualizer is disabled before its native release and then nulled; the player is released
     * but kept, so no other method may be used afterwards.
     */
    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
        }
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
    }
}
