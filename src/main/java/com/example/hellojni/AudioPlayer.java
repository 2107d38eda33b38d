/*
 * Playback runs as a small state machine. prepare builds the track and moves to MPS_PREPARE, play
 * starts a PlayThread, and pause, stop and release first join that thread through stopThread
 * before touching the track. The writer thread and the caller share mPlayOffset, so pause keeps
 * the position while stop, prepare and completion put it back to zero. Completion is posted to the
 * Handler when the thread stops without being told to, and is dropped if the player was stopped or
 * restarted meanwhile.
 */
package com.example.hellojni;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

/**
 * Plays a PCM buffer (format from AudioParam: sample rate, AudioFormat channel mask and encoding) through a
 * streaming AudioTrack, written from a thread of its own. States are those of PlayState. Call it from the
 * Handler's thread: the end of the buffer comes back there, to the registered OnPlayStatus.
 */
public class AudioPlayer implements PlayState {

	private static final String TAG = "AudioPlayer";

	private Handler mHandler;
	private AudioParam mAudioParam;
	private byte[] mData;
	private OnPlayStatus mPlayListener;
	private AudioTrack mAudioTrack;
	private int mPrimePlaySize;
	/**
	 * Advanced by the writer thread and reset on the caller's thread only after that thread has
	 * been joined, so the two never write it at once.
	 */
	private volatile int mPlayOffset;
	private int mPlayState = MPS_UNINIT;
	private PlayThread mPlayThread;

	public AudioPlayer(Handler handler) {
		mHandler = handler;
	}

	public void setAudioParam(AudioParam param) {
		mAudioParam = param;
	}

	public void registerPlayListener(OnPlayStatus listener) {
		mPlayListener = listener;
	}

	public void setDataSource(byte[] data) {
		mData = data;
	}

	/**
	 * Builds a new track for the data and format set (a former track is released); false when either is
	 * missing or the platform refuses the format.
	 */
	public boolean prepare() {
		if (mData == null || mAudioParam == null) {
			return false;
		}
		// Joins any writer, frees the former track and drops to MPS_UNINIT, so a failure further
		// down leaves the player unplayable rather than half-built.
		release();
		int minSize = AudioTrack.getMinBufferSize(mAudioParam.mFrequency, mAudioParam.mChannel, mAudioParam.mSampBit);
		if (minSize <= 0) {
			Log.e(TAG, "format not supported: " + mAudioParam.mFrequency + "/" + mAudioParam.mChannel + "/" + mAudioParam.mSampBit);
			return false;
		}
		// The track buffer is twice the minimum and is also the chunk size of each write; for
		// example a minimum of 3528 bytes gives 7056.
		mPrimePlaySize = minSize * 2;
		try {
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioParam.mFrequency, mAudioParam.mChannel,
					mAudioParam.mSampBit, mPrimePlaySize, AudioTrack.MODE_STREAM);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "AudioTrack: " + e);
			return false;
		}
		if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			mAudioTrack.release();
			mAudioTrack = null;
			return false;
		}
		mPlayOffset = 0;
		mPlayState = MPS_PREPARE;
		return true;
	}

	/** Plays from the start after prepare() or stop(), or from where pause() left it. */
	public boolean play() {
		// A second play() while MPS_PLAYING returns false here, so two writer threads never run on
		// one track.
		if (mPlayState != MPS_PREPARE && mPlayState != MPS_PAUSE) {
			return false;
		}
		mAudioTrack.play();
		mPlayState = MPS_PLAYING;
		mPlayThread = new PlayThread();
		mPlayThread.start();
		return true;
	}

	public boolean pause() {
		if (mPlayState != MPS_PLAYING) {
			return false;
		}
		// The writer is joined while the track still plays, so its current write can finish before
		// the track is paused.
		stopThread();
		mAudioTrack.pause();
		mPlayState = MPS_PAUSE;
		return true;
	}

	public boolean stop() {
		if (mPlayState != MPS_PLAYING && mPlayState != MPS_PAUSE) {
			return false;
		}
		stopThread();
		// Pause then flush throws away the data still queued in the track, so stop is silent at
		// once and the next play starts clean from offset 0.
		mAudioTrack.pause();
		mAudioTrack.flush();
		mAudioTrack.stop();
		mPlayOffset = 0;
		mPlayState = MPS_PREPARE;
		return true;
	}

	public void release() {
		stopThread();
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
		mPlayState = MPS_UNINIT;
	}

	private void stopThread() {
		// The field is cleared before the join, so a completion already posted by this thread
		// finds mPlayThread different from itself and does nothing.
		PlayThread thread = mPlayThread;
		mPlayThread = null;
		if (thread != null) {
			thread.exit = true;
			try {
				thread.join();
			} catch (InterruptedException e) {
				// Keeps the caller's interrupt flag set, since the wait was cut short.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Writes the buffer from mPlayOffset on, a chunk at a time; at its end the track plays out what it holds. */
	private class PlayThread extends Thread {
		volatile boolean exit;

		@Override
		public void run() {
			// Track and data are read once at the start; the loop works on these even if the
			// fields are reassigned later.
			AudioTrack track = mAudioTrack;
			byte[] data = mData;
			while (!exit && mPlayOffset < data.length) {
				// Each write is at most one buffer long; with 10000 bytes, offset 7056 and chunk
				// 7056 the last write is 2944 bytes.
				int n = track.write(data, mPlayOffset, Math.min(mPrimePlaySize, data.length - mPlayOffset));
				// A zero or negative result ends the loop; it then falls through to the completion
				// post just as the end of data does.
				if (n <= 0) {
					Log.e(TAG, "write: " + n);
					break;
				}
				mPlayOffset += n;
			}
			// Set only by stopThread, whose caller has already taken over the state, so no
			// completion is sent.
			if (exit) {
				return;
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Runs on the Handler's thread; if stop, pause, release or a new play replaced
					// this thread after the post, the player's state is no longer this thread's to
					// change.
					if (mPlayThread != PlayThread.this) {
						return;
					}
					mPlayThread = null;
					// stop on a streaming track lets it play out what was written before it stops.
					mAudioTrack.stop();
					mPlayOffset = 0;
					mPlayState = MPS_PREPARE;
					if (mPlayListener != null) {
						mPlayListener.onPlayComplete();
					}
				}
			});
		}
	}
}
