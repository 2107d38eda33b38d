/*
 * Singleton that remembers the device chosen for playback and launches MusicPlayerActivity for it.
 * setCurrentDevice stores a DisplayDevice. putSong goes ahead only when deviceValid accepts that
 * device, records its did as the last one used, and passes the song, the list and the device data
 * as intent extras.
 */
package com.ixbelia.soundbox.ui;

import android.content.Context;
import android.content.Intent;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.ui.activity.MusicPlayerActivity;

public class MusicManager {
    private static final String FTAG = "MusicManager ";
    private static final String TAG = "MusicPlay";
    private static MusicManager mInstance = null;

    /**
     * Null until setCurrentDevice is called, which makes deviceValid return false.
     */
    DisplayDevice disdevice = null;

    private MusicManager() {
    }

    public static MusicManager getInstance() {
        if (mInstance == null)
            mInstance = new MusicManager();
        return mInstance;
    }
    
    public void setCurrentDevice(DisplayDevice disdevice) {
        this.disdevice = disdevice;
    }

    public DisplayDevice getCurrentDevice() {
        return disdevice;
    }

    /**
     * The phone entry is recognised by did -1; any other entry must be the very same object (==)
     * as one in FplayDeviceMng's current list, so a device object rediscovered as a new instance
     * is rejected.
     */
    public boolean deviceValid() {
        boolean valid = false;

        if (disdevice != null) {
            if (disdevice.getDid() == DisplayDevice.DEFAULT_LOCAL_DEVICE_ID) {
                valid = true;
            } else {
                for (FplayDevice device : FplayDeviceMng.getInstance()
                        .getDevicesList()) {
                    if (device == disdevice.device) {
                        valid = true;
                        break;
                    }
                }
            }

        }
        return valid;
    }

    /**
     * Does nothing when the device is invalid. A null song or list string and a negative iRes or
     * current_song_index leave the matching extra out, while IS_CLEAR_SONG_LIST, DEVICE_ID and
     * PLAY_TYPE are always set, with PLAY_TYPE carrying the dtype (2 or 3).
     */
    public void putSong(Context context,
                        MusicSongInfo songInfo, 
                        int iRes, 
                        String song_list_str, 
                        int current_song_index, 
                        boolean is_clear_song_list) {
        if (deviceValid()) {
            
            IHTPreferencesUser.getInstance().setLastDid(disdevice.getDid());
            
            Intent intent = new Intent();
            intent.setClass(context, MusicPlayerActivity.class);
            if ( songInfo != null )
                intent.putExtra("SONG_INFO", songInfo.toJson().toString());
            if ( iRes >= 0 )
                intent.putExtra("RES_INDEX", iRes);
            if ( song_list_str != null )
                intent.putExtra("SONG_LIST_JSON_STR", song_list_str);
            if ( current_song_index >= 0 )
                intent.putExtra("CUR_SONG_INDEX", current_song_index);
            intent.putExtra("IS_CLEAR_SONG_LIST", is_clear_song_list);

            intent.putExtra("DEVICE_ID", disdevice.getDid());
            intent.putExtra("PLAY_TYPE", disdevice.getDtype());
            context.startActivity(intent);
        }
    }
}
