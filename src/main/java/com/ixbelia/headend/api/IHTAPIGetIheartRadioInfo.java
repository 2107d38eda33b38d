/*
 * Fetches radio entries for the given ids with the base class's GET request and collects them as
 * MusicSongInfo items that callers read through getSongInfos after the request ends.
 */
package com.ixbelia.headend.api;

import android.content.Context;

import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.app.ApiUtils;

import java.util.ArrayList;
import java.util.List;

public class IHTAPIGetIheartRadioInfo extends IHTAPIBase {
	private MusicSongInfo info;
	private List<MusicSongInfo> mSongInfo = new ArrayList<MusicSongInfo>();

	public IHTAPIGetIheartRadioInfo(Context context, long[] id) {
		super(context, ApiUtils.getIheartRadioById(id), null);
	}

	@Override
	protected void parse(String text) {
		try {
			if (null != text) {
				if (null == mSongInfo) {
					mSongInfo = new ArrayList<MusicSongInfo>();
				}
				MusicParser.parseSongListByType(11, text, mSongInfo);
				// Entries are appended before ret is read, so the list can be filled even when ret
				// is missing; getString then throws, the error is swallowed, and mRet keeps -101.
				mRet = new org.json.JSONObject(text).getString("ret");
			}
		} catch (Exception e) {
		}
	}

	public MusicSongInfo getMusicSongInfo() {
		return info;
	}

	public List<MusicSongInfo> getSongInfos() {
		return mSongInfo;
	}
}
