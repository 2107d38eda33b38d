/*
 * Requests tracks for the given ids through IHTAPIBase and converts each parsed track into a
 * MusicSongInfo, appended to one list. mRet becomes "0" when any track was read. An empty answer
 * leaves mRet unchanged and the list empty.
 */
package com.ixbelia.ximalaya.api;

import android.content.Context;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.ximalaya.api.parser.XmlyTrackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches Ximalaya tracks by id (tracks/get_batch) as playable songs, in the answer's order.
 */
public class IHTAPIXmlyTrackInfo extends IHTAPIBase {
    private List<MusicSongInfo> mSongInfos = new ArrayList<MusicSongInfo>();

    public IHTAPIXmlyTrackInfo(Context context, long[] ids) {
        super(context, ApiUtils.getXmlyTrackBatchApi(ids), null);
    }

    @Override
    protected void parse(String text) {
        List<XmlyTrackInfo> tracks = new ArrayList<XmlyTrackInfo>();
        MusicParser.parseXmlyTrackList(text, tracks);
        for (XmlyTrackInfo track : tracks) {
            // A new record is made for each track, because toMusicSongInfo fills the instance
            // passed to it.
            MusicSongInfo song = new MusicSongInfo();
            track.toMusicSongInfo(song);
            mSongInfos.add(song);
        }
        if (!tracks.isEmpty()) {
            mRet = "0";
        }
    }

    public List<MusicSongInfo> getSongInfos() {
        return mSongInfos;
    }
}
