/*
 * Builds one radio list from either of two sources. The JSON constructor reads a paged search
 * answer, and the OutRaidoBean constructor copies iHeart stations. Both fill the same RadioItem
 * fields, so a result page can show either.
 */
package com.ixbelia.soundbox.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Radios found by search: a Ximalaya search/radios page, {"current_page","total_page",
 * "radios":[{"id","radio_name","cover_url_small","cover_url_large"}]}, or the iHeart stations of
 * an OutRaidoBean (one unpaged answer, so no further page: total_page 0).
 */
public class SearchRadioBean {
	public int current_page;
	public int total_page;
	public List<RadioItem> radios = new ArrayList<RadioItem>();

	public static class RadioItem {
		public long id;
		public String radio_name;
		public String cover_url_small;
		public String cover_url_large;
	}

	public SearchRadioBean(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			current_page = jo.optInt("current_page");
			total_page = jo.optInt("total_page");
			JSONArray array = jo.optJSONArray("radios");
			// A missing "radios" array gives an empty list; entries that are not objects are
			// skipped.
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject radio = array.optJSONObject(i);
				if (radio != null) {
					RadioItem item = new RadioItem();
					item.id = radio.optLong("id");
					item.radio_name = radio.optString("radio_name");
					item.cover_url_small = radio.optString("cover_url_small");
					item.cover_url_large = radio.optString("cover_url_large");
					radios.add(item);
				}
			}
		} catch (JSONException e) {
			// Unparseable text leaves both page numbers at 0 and the list empty.
			e.printStackTrace();
		}
	}

	public SearchRadioBean(OutRaidoBean bean) {
		current_page = 1;
		total_page = 0;
		// A null bean or null stations gives an empty first page.
		if (bean != null && bean.stations != null) {
			for (OutRaidoBean.Station station : bean.stations) {
				RadioItem item = new RadioItem();
				item.id = station.id;
				item.radio_name = station.name;
				// The single station logo fills both cover sizes.
				item.cover_url_small = station.logo;
				item.cover_url_large = station.logo;
				radios.add(item);
			}
		}
	}
}
