/*
 * Maps country names to their genre lists. The LinkedHashMap keeps insertion order, so countries
 * list as the answer gave them. A lookup for an unknown country sees an empty list.
 */
package com.ixbelia.soundbox.bean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * iHeart genres by country, filled by IheartGenersParaser.
 */
public class IheartGenresBean {
	public Map<String, List<Geners>> countries = new LinkedHashMap<String, List<Geners>>();

	public static class Geners {
		private int id;
		private String name;

		public Geners(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	/** Appends the names of the country's genres to names. */
	public void getNameByCountry(String country, List<String> names) {
		for (Geners geners : getGeners(country)) {
			names.add(geners.getName());
		}
	}

	public Geners getGenersByCountryPos(String country, int pos) {
		// Throws IndexOutOfBoundsException for a pos outside the country's list, which includes
		// any pos for an unknown country.
		return getGeners(country).get(pos);
	}

	private List<Geners> getGeners(String country) {
		List<Geners> list = countries.get(country);
		return list != null ? list : new ArrayList<Geners>();
	}
}
