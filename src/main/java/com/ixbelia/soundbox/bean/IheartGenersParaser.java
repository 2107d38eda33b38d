/*
 * Parses the country answer into the bean's map, one entry per country, each holding its genres in
 * answer order.
 */
package com.ixbelia.soundbox.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads /IheartCountry/querycountry: {"ret":0,"res":[{"country","geners":[{"id","name"}]}]}.
 */
public class IheartGenersParaser {

	public static void paraseGeners(String json, IheartGenresBean bean) {
		try {
			JSONArray res = new JSONObject(json).getJSONArray("res");
			for (int i = 0; i < res.length(); i++) {
				JSONObject country = res.getJSONObject(i);
				List<IheartGenresBean.Geners> list = new ArrayList<IheartGenresBean.Geners>();
				JSONArray geners = country.optJSONArray("geners");
				// A country with no "geners" array still gets an entry with an empty list; a later
				// country with the same name replaces the earlier list.
				for (int j = 0; geners != null && j < geners.length(); j++) {
					JSONObject g = geners.getJSONObject(j);
					list.add(new IheartGenresBean.Geners(g.getInt("id"), g.optString("name")));
				}
				bean.countries.put(country.optString("country"), list);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
