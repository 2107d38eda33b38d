/*
 * Requests radios for the given ids through IHTAPIBase and parses the answer into a list of radio
 * records. parse sets mRet to "0" only when at least one radio was read; an empty or unreadable
 * answer leaves mRet unchanged.
 */
package com.ixbelia.ximalaya.api;

import android.content.Context;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.ximalaya.api.parser.XmlyRadioInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches Ximalaya radios by id (live/get_radios_by_ids).
 */
public class IHTAPIXmlyMutilRadio extends IHTAPIBase {
    private List<XmlyRadioInfo> mRadios = new ArrayList<XmlyRadioInfo>();

    public IHTAPIXmlyMutilRadio(Context context, long[] ids) {
        super(context, ApiUtils.getXmlyMutilRadios(ids), null);
    }

    @Override
    protected void parse(String text) {
        MusicParser.parseXmlyRadioList(text, mRadios);
        if (!mRadios.isEmpty()) {
            mRet = "0";
        }
    }

    /** Appends the radios fetched to list. */
    public void getRadioList(List<XmlyRadioInfo> list) {
        // Copies the references, so calling this twice on one list adds every radio twice.
        list.addAll(mRadios);
    }
}
