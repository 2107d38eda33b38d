/*
 * Picks the device a song plays on and hands the songs to MusicManager. refreshDevice builds
 * mDispDevicesList and must run before the other methods. showPlayDialog either posts msgPlay with
 * the index of the last-used device straight to the handler, or trims grouped non-master devices
 * and shows a popup that is given the same handler and message. playSong then reads the chosen
 * device by index and passes either one song or a JSON list starting at a computed offset.
 */
package com.ixbelia.soundbox.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.PopupWindow;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.ui.DisplayDevice;
import com.ixbelia.soundbox.ui.MusicManager;
import com.ixbelia.soundbox.ui.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 音乐相关操作.
 */
public class MusicPlayUtils {


    private Activity mContext;

    private LocalSongPlayWindow playWindow;

    private Handler mHandler;

    private ArrayList<DisplayDevice> mDispDevicesList;

    /**
     * Message, to play song
     */
    private int msgPlay;

    public MusicPlayUtils(Activity context, Handler handler, int msgId) {
        mContext = context;
        mHandler = handler;
        msgPlay = msgId;
    }

    /**
     * 是否强制显示设备列表
     */
    private boolean forceShowDev;

    public void showPlayDialog() {
        //如果上次选择的设备有效，默认在此设备上播放
        long lastDid = IHTPreferencesUser.getInstance().getLastDid();
        // Any stored id of -1 or more is looked up; when nothing matches, count ends equal to the
        // list size and the popup path runs.
        if (lastDid >= -1 && !forceShowDev) {
            int count = 0;
            for (DisplayDevice device : mDispDevicesList) {
                if (device.getDid() == lastDid) {
                    break;
                }
                count++;
            }
            if (count < mDispDevicesList.size()) {
                Message msg = new Message();
                msg.what = msgPlay;
                // arg1 carries the device's index in mDispDevicesList.
                msg.arg1 = count;
                mHandler.sendMessage(msg);
                return;
            }
        }

        // Removes devices that belong to a group (gid above 0) but are not its master; devices
        // unknown to FplayDeviceMng or with no group stay. This shifts the indexes that playSong
        // and findIndexById later use.
        Iterator<DisplayDevice> iterator = mDispDevicesList.iterator();
        while (iterator.hasNext()) {
            DisplayDevice dev = iterator.next();
            FplayDevice device = FplayDeviceMng.getInstance().getDeviceByDid(dev.getDid());
            if (null == device || device.getGid() <= 0) {
                continue;
            }
            if (!device.isMasterDevice()) {
                iterator.remove();
            }
        }

        if (playWindow == null) {
        // Built once and reused; later calls only regray and show it.
        playWindow = new LocalSongPlayWindow(mContext);
        playWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                playWindow.setBackgroundGray( false);
            }
        });
            playWindow.setDisplayDevice(mDispDevicesList);
            playWindow.setHandler(mHandler, msgPlay);
        }
        playWindow.setBackgroundGray( true);
        playWindow.showAtLocation(mContext.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 强制显示设备列表
     * @param isEnable
     */
    public void setShowDevList(boolean isEnable) {
        forceShowDev = isEnable;
    }

    /**
     * which indexes the device list. Play-all sends at most DEFAULT_INTENT_MAX_SONG_NUM songs,
     * from the list's start or, where position lies past them, from position, and plays the one
     * at position; otherwise only the chosen song, at index 0.
     */
    public void playSong(List<MusicSongInfo> songList, int position, int which, Boolean mIsPlayAll) {

        MusicSongInfo song_info = null;
        int mIndex = position;
        String listStr = null;


            if (mIsPlayAll) {

                if (songList.size() > MusicParser.DEFAULT_INTENT_MAX_SONG_NUM) {
                    ToastSNS.show(mContext, R.string.more_than_50);
                }
                // With a limit of 50 and 120 songs, position 70 gives from 70 and index 0, while
                // position 10 gives from 0 and index 10.
                int from = position >= MusicParser.DEFAULT_INTENT_MAX_SONG_NUM && position < songList.size() ? position : 0;
                listStr = MusicParser.songList_toJsonString(songList.subList(from, songList.size()), MusicParser.DEFAULT_INTENT_MAX_SONG_NUM);
                mIndex = position - from;

            } else {
                mIndex = 0;
                // Only single-song mode sets song_info; play-all passes null with the JSON list
                // instead.
                song_info = songList.get(position);
                listStr = null;

            }

            //获取选择设备
            DisplayDevice device = mDispDevicesList.get(which);
            // The chosen device is recorded on MusicManager before the song is queued.
            MusicManager.getInstance().setCurrentDevice(device);

            MusicManager.getInstance().putSong(mContext, song_info, -1, listStr, mIndex, mIsPlayAll);


    }

    public DisplayDevice getCurrentDevice(int which) {
        return mDispDevicesList.get(which);
    }


    public boolean isDeviceValid() {
        refreshDevice();
        // More than one entry is required, so a single device reports false.
        return mDispDevicesList.size() > 1;
    }


    public void refreshDevice(){
        if (mDispDevicesList == null) {
            mDispDevicesList = new ArrayList<DisplayDevice>();
        } else {
            mDispDevicesList.clear();
        }

        mDispDevicesList.addAll(DisplayDevice.getDisplayDevices());
        // count works as a found flag: it becomes 1 only when a listed device has the last uid.
        XSharedParamManager params = new XSharedParamManager(mContext);
        long lastUid = params.getLastUid();
        int count = 0;
        for (DisplayDevice displayDevice : mDispDevicesList) {
            if (displayDevice.getDevice() != null && displayDevice.getDevice().getUid() == lastUid) {
                count ++;
                break;
            }
        }
        if (count == 0) {
            // When the last device is missing, the first FplayDevice with its uid is wrapped and
            // appended at the end of the list.
            List<FplayDevice> mDeviceList = FplayDeviceMng.getInstance().getDevicesList();
            for (FplayDevice device : mDeviceList) {
                Log.d("xwk_text", "show device device did :" + device.getUid());

                 if (device.getUid() == lastUid) {
                    DisplayDevice dev = new DisplayDevice(device);
                    mDispDevicesList.add(dev);
                    break;
                }
            }
        }
    }

    /**
     * Unlike a plain scan to the end, a miss returns -1 here.
     */
    public int findIndexById(int id) {
        int result = -1;
        int count = 0;
        for (DisplayDevice displayDevice : mDispDevicesList) {
            if (displayDevice.getDid() == id) {
                return count;
            }
            count ++;
        }
        return result;
    }

    /**
     * 释放资源
     */
    public void releaseRes() {
        // Pending play messages are removed before the handler is dropped; the popup is
        // dereferenced but not dismissed.
        mContext = null;
        if (mHandler != null) {
            mHandler.removeMessages(msgPlay);

            mHandler = null;
        }
        playWindow = null;
    }
}
