/*
 * Finds one radio by searching its name and then matching ids, and turns the match into a
 * MusicSongInfo. The name only narrows the search and the id decides. mRet becomes "0" only on a
 * match and is left unchanged otherwise.
 */
package com.ixbelia.ximalaya.api;

import android.content.Context;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.ximalaya.api.parser.XmlyRadioInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks a Ximalaya radio up by name (search/radios, first page) and keeps the result whose id is
 * the one given, as a playable song; getSongInfo() is null when no result has that id.
 */
public class IHTAPIXmlyRadioInfo extends IHTAPIBase {
    private long mRadioId;
    private MusicSongInfo mSongInfo = null;

    /**
     * The int id is widened into mRadioId for the text comparison in parse.
     */
    public IHTAPIXmlyRadioInfo(Context context, String radioName, int id) {
        super(context, ApiUtils.getXmlySearchRadioApi(radioName, 0), null);
        mRadioId = id;
    }

    @Override
    protected void parse(String text) {
        List<XmlyRadioInfo> radios = new ArrayList<XmlyRadioInfo>();
        MusicParser.parseXmlyRadioList(text, radios);
        for (XmlyRadioInfo radio : radios) {
            // Compares as text: 1065 becomes "1065", which must equal the record's id string
            // exactly. The first match wins and the loop stops there.
            if (String.valueOf(mRadioId).equals(radio.getID())) {
                MusicSongInfo song = new MusicSongInfo();
                radio.toMusicSongInfo(song);
                mSongInfo = song;
                mRet = "0";
                break;
            }
        }
    }

    public MusicSongInfo getSongInfo() {
        return mSongInfo;
    }
}
