/*
 * Gson fills stations, keeping only id, name and logo for each; stations is null when the answer
 * lacks it.
 */
package com.ixbelia.soundbox.bean;

import java.util.List;

/**
 * Gson form of the iHeart catalog search (api/v1/catalog/searchAll): its stations.
 */
public class OutRaidoBean {
	public List<Station> stations;

	public static class Station {
		public long id;
		public String name;
		public String logo;
	}
}
