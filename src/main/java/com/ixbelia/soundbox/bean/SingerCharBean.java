/*
 * Keeps singer lists keyed by letter and copies each list on add, so later changes to the caller's
 * list do not show here.
 */
package com.ixbelia.soundbox.bean;

import com.ixbelia.headend.api.parser.MusicSingerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singers by initial letter; add replaces a letter's list.
 */
public class SingerCharBean {
	private Map<Character, List<MusicSingerInfo>> mLists = new HashMap<Character, List<MusicSingerInfo>>();

	public void add(char c, List<MusicSingerInfo> list) {
		mLists.put(c, new ArrayList<MusicSingerInfo>(list));
	}

	/** Empty for a letter not added. */
	public List<MusicSingerInfo> getList(char c) {
		// Returns a new empty list on each miss, so adding to it stores nothing.
		List<MusicSingerInfo> list = mLists.get(c);
		return list != null ? list : new ArrayList<MusicSingerInfo>();
	}
}
