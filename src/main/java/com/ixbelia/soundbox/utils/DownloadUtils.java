/*
 * download copies the songs and builds a MusicDownUtils bound to a main-thread handler. If a
 * device is available, it shows the chooser, whose pick comes back as MESSAGE_START_DNLD with the
 * device index in arg1; otherwise start(0) runs at once. start then queues every song and shows
 * one toast for the whole batch.
 */
package com.ixbelia.soundbox.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Downloads songs where the user picks, as the single-song screens do through MusicDownUtils: with
 * a speaker known, the device chooser first, then to the phone's Music folder or by the speaker's
 * own download; with only the phone, straight to the phone.
 */
public class DownloadUtils {

    private static final int MESSAGE_START_DNLD = 1;

    private Activity mActivity;
    private MusicDownUtils mDnldUtil;
    private List<MusicSongInfo> mSongs;
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_START_DNLD) {
                start(msg.arg1);
            }
        }
    };

    public void download(Activity activity, MusicSongInfo song) {
        download(activity, Collections.singletonList(song));
    }

    public void download(Activity activity, List<MusicSongInfo> songs) {
        mActivity = activity;
        // Copied, so later changes to the caller's list do not alter what the pending chooser will
        // download.
        mSongs = new ArrayList<MusicSongInfo>(songs);
        mDnldUtil = new MusicDownUtils(activity, mHandler, MESSAGE_START_DNLD);
        if (mDnldUtil.isDeviceValid()) {
            mDnldUtil.showPlayDialog();
        } else {
            start(0);
        }
    }

    /** position: the chosen device's index in MusicDownUtils' list. A song with no resource is skipped. */
    private void start(int position) {
        int started = 0;
        for (MusicSongInfo song : mSongs) {
            if (!song.reses.isEmpty() && mDnldUtil.startDnldMusic(song, null, position)) {
                started++;
            }
        }
        // One started song is enough for the downloading toast; format_error shows only when none
        // started.
        ToastSNS.show(mActivity, started > 0 ? R.string.downloading : R.string.format_error);
    }
}
