/*
 * Parses the tag JSON into a flat list of MusicTag in the order received. Entries that are not
 * objects are skipped. Text that is not a JSON object throws before the loop, and since that
 * exception is only printed, the list stays empty.
 */
package com.ixbelia.soundbox.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The song-list tags of /get/gedantag: {"tags":[{"tag","type"}]}, type indexing the tag group
 * names. isShowText marks the first tag of each group (where the group name is shown).
 */
public class TagBean {
	public List<MusicTag> tags = new ArrayList<MusicTag>();

	public static class MusicTag {
		public String tag;
		public int type;
		public boolean isCheck;
		public boolean isShowText;
	}

	public TagBean(String json) {
		try {
			JSONArray array = new JSONObject(json).optJSONArray("tags");
			List<Integer> shown = new ArrayList<Integer>();
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				if (obj != null) {
					MusicTag tag = new MusicTag();
					tag.tag = obj.optString("tag");
					tag.type = obj.optInt("type");
					// A type already seen in this array gets false, so types 1, 1, 2 give true,
					// false, true; only the first tag of each group, in arrival order, is flagged.
					tag.isShowText = !shown.contains(tag.type);
					shown.add(tag.type);
					tags.add(tag);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
