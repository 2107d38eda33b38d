/*
 * Base class for the app's music players: core controls are abstract, while download, local-list
 * and playlist edits default to no-ops. getPlayList and addPlayList return null unless overridden,
 * so callers must handle null, and isDeviceVaild reports true by default. Query methods return
 * nothing, so results travel another way.
 */
package com.ixbelia.soundbox.player;

import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;

import java.util.ArrayList;

public abstract class BasePlayer {

    public boolean isDeviceVaild() {
        return true;
    }

    abstract public void playUrl(MusicSongInfo songinfo, MusicResourceInfo resinfo);

    abstract public void pause();

    abstract public void resume();

    abstract public void stop();

    abstract public void seekTo(int positon);

    abstract public void setPlayMode(int playmode);

    abstract public int getPlaytype();

    abstract public void setVolume(int value);

    /**
     * Returns nothing; LocalPlayer, for one, posts the position to its Handler.
     */
    abstract public void getPosition();

    public void queryDownloadList() {

    }

    public void queryLocalList() {

    }

    public void downloadUrl(MusicSongInfo songinfo, MusicResourceInfo resinfo) {

    }

    public void removeLocalList(MusicSongInfo songinfo) {

    }

    abstract public void queryPlayList();

    abstract public void getPlayInfo();

    public ArrayList<MusicSongInfo> getPlayList() {
        return null;
    }

    public ArrayList<MusicSongInfo> addPlayList(ArrayList<MusicSongInfo> songlist) {
        return null;
    }

    public void remPlayList(ArrayList<MusicSongInfo> songlist) {

    }

    abstract public long getPlayDeviceid();

    public void clearPlayList() {

    }

    abstract public void release();
}
