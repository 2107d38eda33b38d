/*
 * Shows the saved recent-search history as a list, where tapping an entry reopens ActivitySearch
 * with that text and tapping an entry's delete icon removes it. History is a JSON array of
 * {"name": ...} objects kept under key SEARCH in the private preferences file LATELY_SEARCH. The
 * static parse and toJson helpers are shared with ActivitySearch, which writes the same
 * preference. The in-memory list is the adapter's only data source, so every change to it is
 * followed by notifyDataSetChanged.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preference file name and key shared with ActivitySearch; both screens must use these constants
 * so they read and write the same stored history.
 */
public class ActivityLatelySearch extends HTBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String LATELY_SEARCH = "layely_search_by_cw";
	public static final String SEARCH = "search_by_cw";
	private ListView lv;
	private List<String> list;
	private LatelySearchAdapter adapter;
	/**
	 * Shown only when no history string is stored, and hidden otherwise.
	 */
	private RelativeLayout rLayout;
	private TextView tvBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lately_search);
		lv = (ListView) findViewById(R.id.lv);
		rLayout = (RelativeLayout) findViewById(R.id.relative);
		tvBack = (TextView) findViewById(R.id.tv_back);
		tvBack.setOnClickListener(this);
		list = new ArrayList<String>();
		adapter = new LatelySearchAdapter();
		lv.setAdapter(adapter);
		// Runs after the adapter is attached, because init fills the list and then calls
		// adapter.notifyDataSetChanged.
		init();
		lv.setOnItemClickListener(this);
	}

	private void init() {
		SharedPreferences preferences = getSharedPreferences(LATELY_SEARCH, MODE_PRIVATE);
		String json = preferences.getString(SEARCH, "");
		// A missing key comes back as the empty-string default, which selects the empty-state
		// layout.
		if (!"".equals(json)) {
			parse(json, list);
			adapter.notifyDataSetChanged();
			rLayout.setVisibility(View.GONE);
		} else {
			rLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the contents of list with each element's "name" string. Null or empty input returns
	 * before the list is cleared, so the caller's list is left as it was. If the JSON fails to
	 * parse, the error is printed and the list keeps whatever was added before the failure.
	 */
	public static void parse(String json, List<String> list) {
		if (json == null || "".equals(json)) {
			return;
		}
		list.clear();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.optJSONObject(i).optString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the inverse of parse by hand, quoting each value with JSONObject.quote; for example
	 * ["a","b"] gives [{"name":"a"},{"name":"b"}], and an empty list gives "[]".
	 */
	public static String toJson(List<String> list) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < list.size(); i++) {
			if (i != list.size() - 1) {
				sb.append("{\"name\":" + JSONObject.quote(String.valueOf(list.get(i))) + "},");
			} else {
				sb.append("{\"name\":" + JSONObject.quote(String.valueOf(list.get(i))) + "}");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	@Override
	protected String getCloseWarning() {
		return null;
	}

	@Override
	protected int getFragmentContainerId() {
		return 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	/**
	 * Also listens for clicks on each row's delete icon, which finds its row through the position
	 * stored as that icon's tag.
	 */
	private class LatelySearchAdapter extends BaseAdapter implements View.OnClickListener {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder as the tag, so the lookups done at
			// inflate time are skipped.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(ActivityLatelySearch.this).inflate(R.layout.lately_search_list_item, parent, false);
				holder = new ViewHolder();
				holder.tv = (TextView) convertView.findViewById(R.id.tv_name);
				holder.iv = (ImageView) convertView.findViewById(R.id.iv_cuo);
				convertView.setTag(holder);
			}
			holder.tv.setText(list.get(position));
			// The tag is reset on every bind because recycled rows move to new positions.
			holder.iv.setTag(Integer.valueOf(position));
			holder.iv.setOnClickListener(this);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Removes the entry, writes the shortened list back to preferences right away, and
			// then refreshes the rows.
			int position = (Integer) v.getTag();
			list.remove(position);
			String value = toJson(list);
			SharedPreferences preferences = getSharedPreferences(LATELY_SEARCH, MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(SEARCH, value);
			editor.commit();
			notifyDataSetChanged();
		}

		private class ViewHolder {
			public TextView tv;
			public ImageView iv;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ActivitySearch.class);
		String search = list.get(position);
		intent.putExtra("search", search);
		startActivity(intent);
	}
}
