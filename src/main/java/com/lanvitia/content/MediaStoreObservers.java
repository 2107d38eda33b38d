/*
 * All three update methods lock root, so observer callbacks and direct callers never update at the
 * same time. A reader that locks root too sees the containers either before or after a whole
 * update. register and unregister are synchronized on this object and do nothing when repeated: a
 * second register returns while the thread exists, and unregister without register returns at
 * once. The observers also watch descendant URIs, so a change to a single item triggers a full
 * rescan of its media kind.
 */
package com.lanvitia.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Keeps the audio, video and photo containers in step with the media store. The update methods query the media store
 * on the calling thread and return when the container is up to date; updates never run at the same time. Once
 * registered, a change in the media store updates the matching container on this object's own thread, and the
 * registration starts with a scan of all three.
 */
public class MediaStoreObservers {

	private static final String TAG = "MediaStoreObservers";

	protected final Context context;
	protected final RootContainer root;
	private HandlerThread thread = null;
	private ContentObserver audioObserver = null;
	private ContentObserver videoObserver = null;
	private ContentObserver imageObserver = null;

	public MediaStoreObservers(Context context, RootContainer root) {
		this.context = context;
		this.root = root;
	}

	public synchronized void register() {
		if (thread != null) {
			return;
		}
		// One thread serves all three observers, so their callbacks run one after another in
		// arrival order.
		thread = new HandlerThread(TAG);
		thread.start();
		Handler handler = new Handler(thread.getLooper());
		ContentResolver cr = context.getContentResolver();
		audioObserver = new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				updateAudioList();
			}
		};
		videoObserver = new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				updateVideoList();
			}
		};
		imageObserver = new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				updateImageList();
			}
		};
		cr.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, audioObserver);
		cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoObserver);
		cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, imageObserver);
		// Queued on the same thread after the registrations, so the first scan runs off the
		// caller's thread and changes seen during it wait behind it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				updateAll();
			}
		});
	}

	public synchronized void unregister() {
		if (thread == null) {
			return;
		}
		ContentResolver cr = context.getContentResolver();
		cr.unregisterContentObserver(audioObserver);
		cr.unregisterContentObserver(videoObserver);
		cr.unregisterContentObserver(imageObserver);
		// quit drops messages still queued, so a pending scan does not run; a scan already in
		// progress finishes.
		thread.quit();
		// Clearing the field lets a later register start over with a new thread and new observers.
		thread = null;
	}

	public void updateAll() {
		updateAudioList();
		updateVideoList();
		updateImageList();
	}

	public void updateAudioList() {
		// Locks root rather than this object, so an update never waits on register or unregister.
		synchronized (root) {
			try {
				root.getAudiosContainer().update(context.getContentResolver(),
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			} catch (RuntimeException e) {
				// e.g. a SecurityException while the storage permission is not granted
				Log.d(TAG, "Can't read the audio media store: " + e);
			}
		}
	}

	public void updateVideoList() {
		synchronized (root) {
			try {
				root.getVideosContainer().update(context.getContentResolver(),
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			} catch (RuntimeException e) {
				Log.d(TAG, "Can't read the video media store: " + e);
			}
		}
	}

	public void updateImageList() {
		synchronized (root) {
			try {
				root.getPhotosContainer().update(context.getContentResolver(),
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			} catch (RuntimeException e) {
				Log.d(TAG, "Can't read the image media store: " + e);
			}
		}
	}
}
