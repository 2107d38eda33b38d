/*
 * Fans media-store change notifications out to listeners grouped by kind, with audio, video and
 * image each keeping their own list. One shared instance is created on the first getInstance call
 * and reused after that. Registering a listener that is already in a list does nothing, so each
 * listener is called at most once per notification, and removing one that was never added is also
 * a no-op. Each notify method calls the listeners of its kind in the order they were registered.
 */
package com.lanvitia.content;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreChangeListenerManager {

	private static MediaStoreChangeListenerManager mInstance = null;
	private List<MediaStoreChangeListener> mAudioListners = new ArrayList<MediaStoreChangeListener>();
	private List<MediaStoreChangeListener> mVideoListners = new ArrayList<MediaStoreChangeListener>();
	private List<MediaStoreChangeListener> mImageListners = new ArrayList<MediaStoreChangeListener>();

	private MediaStoreChangeListenerManager() {

	}

	public static MediaStoreChangeListenerManager getInstance() {
		if (mInstance == null) {
			mInstance = new MediaStoreChangeListenerManager();
		}
		return mInstance;
	}

	public void registerAudioMediaStoreChangeListener(MediaStoreChangeListener l) {
		if (!mAudioListners.contains(l)) {
			mAudioListners.add(l);
		}
	}
	
	public void removeAudioMediaStoreChangeListener(MediaStoreChangeListener l){
		if(mAudioListners.contains(l)){
			mAudioListners.remove(l);
		}
	}

	public void registerVideoMediaStoreChangeListener(MediaStoreChangeListener l) {
		if (!mVideoListners.contains(l)) {
			mVideoListners.add(l);
		}
	}
	
	public void removeVideoMediaStoreChangeListener(MediaStoreChangeListener l){
		if(mVideoListners.contains(l)){
			mVideoListners.remove(l);
		}
	}

	public void registerImageMediaStoreChangeListener(MediaStoreChangeListener l) {
		if (!mImageListners.contains(l)) {
			mImageListners.add(l);
		}
	}
	
	public void removeImageMediaStoreChangeListener(MediaStoreChangeListener l){
		if(mImageListners.contains(l)){
			mImageListners.remove(l);
		}
	}

	/**
	 * A listener registered for several kinds is called once by each of those kinds' notify
	 * methods.
	 */
	public void notifyAudioMediaStoreChanged() {
		for (MediaStoreChangeListener l : mAudioListners) {
			l.onMediaStoreChanged();
		}
	}

	public void notifyVideoMediaStoreChanged() {
		for (MediaStoreChangeListener l : mVideoListners) {
			l.onMediaStoreChanged();
		}
	}

	public void notifyImageMediaStoreChanged() {
		for (MediaStoreChangeListener l : mImageListners) {
			l.onMediaStoreChanged();
		}
	}
}
