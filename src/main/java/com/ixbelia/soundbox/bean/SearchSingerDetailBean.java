/*
 * Inherits singer and songs, filled by SongerBean's constructor.
 */
package com.ixbelia.soundbox.bean;

/**
 * A singer's songs found by search (/get/songList), read as SongerBean reads them.
 */
public class SearchSingerDetailBean extends SongerBean {

	public SearchSingerDetailBean(String json) {
		super(json);
	}
}
