/*
 * Public fields that Gson fills; lists is null when the answer lacks it.
 */
package com.ixbelia.soundbox.bean;

import java.util.List;

/**
 * Gson form of /SoftwareHardwareFunction/query: {"ret","lists":[{"id","name"}]}.
 */
public class SongBoxMainBean {
	public int ret;
	public List<SongBoxMainItem> lists;
}
