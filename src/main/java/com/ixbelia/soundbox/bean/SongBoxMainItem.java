/*
 * Holds one menu row's id and name, with a helper that turns a list of rows into their names.
 */
package com.ixbelia.soundbox.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One function of a speaker's menu; name is what the screen matches (Attribute, SDcard, Upgrade,
 * TIMER, CLOCK, Unbind, Restire factory settings, Light, Channel).
 */
public class SongBoxMainItem {
	public int id;
	public String name;

	/** The items' names, in list order. */
	public static List<String> getName(List<SongBoxMainItem> list) {
		// A null list throws NullPointerException in the loop; null names are copied as null.
		List<String> names = new ArrayList<String>();
		for (SongBoxMainItem item : list) {
			names.add(item.name);
		}
		return names;
	}
}
