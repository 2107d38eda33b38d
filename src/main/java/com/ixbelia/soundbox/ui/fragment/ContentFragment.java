/*
 * Hosts the main layout and passes play-state and volume changes on to registered listeners. Each
 * listener list is created on first registration, so notifying before any registration does
 * nothing.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbelia.soundbox.ui.R;

import java.util.ArrayList;
import java.util.List;

public class ContentFragment extends BaseFragment {

    private static final String TAG = ContentFragment.class.getSimpleName();

    private View mRootView;
    private List<onPlayingStatusListener> mListener;
    private List<onPlayingVolumeListener> mVolumeListener;
    private boolean isFromLogoff;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.songbox_main_fg,null);
    }

    public interface onPlayingStatusListener{
        void onPlayingStatusChanged(boolean isPlay);
    }

    public interface onPlayingVolumeListener{
        void onPlayingVolumeChange(int volume);
    }
    
    public void notifyPlayStatusChange(boolean isPlay){
        if(mListener != null){
            // Listeners are called in the order they registered.
            for(onPlayingStatusListener l:mListener){
                l.onPlayingStatusChanged(isPlay);
            }
        }
    }

    public void notifyVolumeChange(int volume){
        if (mVolumeListener != null){
            for(onPlayingVolumeListener l:mVolumeListener){
                l.onPlayingVolumeChange(volume);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void registerVolumeListener(onPlayingVolumeListener l){
        if (mVolumeListener == null){
            mVolumeListener = new ArrayList<>();
        }
        mVolumeListener.add(l);
    }

    /**
     * Removes only the first entry identical to l, by index, and returns at once so the for-each
     * iterator is never advanced after the list changes, which would throw
     * ConcurrentModificationException; null or unknown listeners are ignored.
     */
    public void removeVolumeListener(onPlayingVolumeListener l){
        if (mVolumeListener == null || l == null){
            return;
        }

        int count = 0;
        for(onPlayingVolumeListener listener : mVolumeListener){
            if(listener == l){
                mVolumeListener.remove(count);
                return;
            }
            count++;
        }
    }

    /**
     * No duplicate check: a listener registered twice is notified twice.
     */
    public void registerPlayListener(onPlayingStatusListener l){
        if(mListener == null){
            mListener =  new ArrayList<>();
        }
        mListener.add(l);
    }

}
