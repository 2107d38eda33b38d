/*
 * Shows talking-book categories from the category API in a four-column grid, and opens
 * TalkingBookListActivity for the one tapped. onCreateView creates list and adapter together, so
 * the adapter, the click callback and the later request all share one list. The request runs only
 * when LanguageUtils.isZh returns 0; otherwise the grid stays empty. On success the JSON array is
 * parsed with Gson, and the categories this page skips are dropped before the adapter is
 * refreshed.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixbelia.soundbox.adapter.TalkingBookAdapter;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.TalkingBookBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.TalkingBookListActivity;
import com.ixbelia.soundbox.utils.LanguageUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * The talking-book page of the music content screen: the categories in a grid, as
 * TalkingBookActivity shows them; tapping one opens that category's list.
 */
public class TalkingBookFragment extends Fragment {
	private List<TalkingBookBean> list;
	private TalkingBookAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout's root is the RecyclerView itself, and it is returned as the fragment's view.
		RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_talking_book, container, false);
		list = new ArrayList<>();
		adapter = new TalkingBookAdapter(getActivity(), list);
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
		recyclerView.setAdapter(adapter);
		adapter.setOnCallback(new TalkingBookAdapter.Callback() {
			@Override
			public void getBack(int position) {
				Intent intent = new Intent(getActivity(), TalkingBookListActivity.class);
				intent.putExtra("category_name", list.get(position).getCategory_name());
				intent.putExtra("id", list.get(position).getId());
				startActivity(intent);
			}
		});
		// Only the Chinese sources have talking books.
		if (LanguageUtils.isZh(getActivity().getApplicationContext()) == 0) {
			loadCategories();
		}
		return recyclerView;
	}

	private void loadCategories() {
		x.http().get(new RequestParams(ApiUtils.getXmlyCategoryListApi()), new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				// The TypeToken keeps the generic element type, so Gson builds TalkingBookBean
				// objects rather than plain maps.
				LinkedList<TalkingBookBean> beans = new Gson().fromJson(result, new TypeToken<LinkedList<TalkingBookBean>>(){}.getType());
				// Music, radio and "other" have pages of their own.
				for (TalkingBookBean bean : beans) {
					// The literals are the receivers, so a bean with a null category_name is kept
					// instead of throwing.
					if (!"音乐".equals(bean.getCategory_name()) && !"电台".equals(bean.getCategory_name()) && !"其他".equals(bean.getCategory_name())) {
						list.add(bean);
					}
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}
		});
	}
}
