/*
 * Shows song list search results parsed from a JSON string, opens the song list detail screen on a
 * row tap, and offers a per-row menu to favor, unfavor or share. notifyDataSetChanged refills the
 * shared list and toggles the empty-state layout. A row's more icon sets info and isFavor, which
 * the menu, share window and favor() read. favor() builds either a remove or an add request with
 * one listener that always sends code 34952. mHandler ignores the code and picks its toast from
 * isFavor.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicSongListInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.ActivitySearchSongListDetail;
import com.ixbelia.soundbox.ui.window.FavorOtherEditWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.widget.CircularImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class SongListSearchFragment extends Fragment {
	private ListView lv;
	/**
	 * Backing data for the adapter; cleared and refilled on each notifyDataSetChanged.
	 */
	private List<MusicSongListInfo> list;
	private SongListSearchAdapter adapter;
	/**
	 * Empty-state layout, shown only when a parse leaves the list with no rows.
	 */
	private RelativeLayout rLayout;
	private ImageOptions options = new ImageOptions.Builder().setLoadingDrawableId(R.drawable.icon_no_pic).setFailureDrawableId(R.drawable.icon_no_pic).build();
	/**
	 * Song list picked through a row's more icon.
	 */
	private MusicSongListInfo info;
	private FavorOtherEditWindow moreWindow;
	private ShareWindow shareWindow;
	/**
	 * Favor state of info captured when the menu opens; also picks the toast in mHandler.
	 */
	private boolean isFavor;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.song_search_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		findView(view);
		// init uses lv and rLayout, so findView must run first.
		init();
	}

	private void init() {
		list = new ArrayList<>();
		adapter = new SongListSearchAdapter();
		lv.setAdapter(adapter);
		// A missing "json" key skips parsing, leaving the empty layout as the layout file sets it.
		String json = getArguments().getString("json");
		if (null != json) {
			notifyDataSetChanged(json);
		}
		lv.setOnItemClickListener(listener);
	}

	public void notifyDataSetChanged(String json) {
		// Calls made before init has created the adapter are dropped.
		if (null != adapter) {
			list.clear();
			parse(json);
			adapter.notifyDataSetChanged();
			if (list.size() != 0) {
				rLayout.setVisibility(View.GONE);
			}else {
				rLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Adds one MusicSongListInfo per element of the top-level "list" array. A missing array
	 * changes nothing, and text that is not valid JSON is only logged.
	 */
	private void parse(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			JSONArray array = obj.optJSONArray("list");
			if (array == null) {
				return;
			}
			for(int i = 0; i < array.length(); i ++){
				// A non-object element yields null, which is passed to info.parse as is.
				JSONObject item = array.optJSONObject(i);
				MusicSongListInfo info = new MusicSongListInfo();
				info.parse(item);
				list.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void findView(View view) {
		rLayout = (RelativeLayout) view.findViewById(R.id.relative);
		lv = (ListView) view.findViewById(R.id.lv);
	}

	private class SongListSearchAdapter extends BaseAdapter{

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
			// Reuses the ViewHolder stored in a recycled row's tag.
			if (convertView != null) {
				holder = (ViewHolder)convertView.getTag();
			}else {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.singer_search_fragment_list_item, parent, false);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.ivIcon = (CircularImage) convertView.findViewById(R.id.civ_icon);
				holder.ivMore = (ImageView) convertView.findViewById(R.id.iv_more);
				holder.ivMore.setOnClickListener(moreListener);
			}
			// Set on every bind so that recycled rows report their current position.
			holder.ivMore.setTag(position);
			holder.tvName.setText(list.get(position).title);
			// Binds the poster through xUtils with the shared placeholder options.
			x.image().bind(holder.ivIcon, list.get(position).poster, options);
			return convertView;
		}

		private View.OnClickListener moreListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (int) v.getTag();
				info = list.get(position);
				showMoreWindow();
			}
		};

		//歌单更多
		protected void showMoreWindow() {
			if (null == moreWindow) {
				moreWindow = new FavorOtherEditWindow(getActivity(), itemsOnClick);
			}
			// Checked each time the menu opens; 2 is the same value favor() passes.
			isFavor = (IHTUserMng.getInstance().isFavorMedia(2, info.id));
			moreWindow.setFavorStatus(isFavor);
			moreWindow.setTitle(info.title);
			moreWindow.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}

		/**
		 * Built with the adapter, and handed to moreWindow when the window is first created.
		 */
		private View.OnClickListener itemsOnClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.btn_cancle_favor:
					favor();
					break;
				case R.id.btn_share:
					showShareWindow();
					break;
				}
				// Runs for every button, including ids not handled above.
				moreWindow.dismiss();
			}
		};


		private class ViewHolder{
			TextView tvName;
			CircularImage ivIcon;
			ImageView ivMore;
		}

	}

	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// isFavor still holds the state from before the request, so true means a removal just
			// finished.
			ToastSNS.show(getActivity(), isFavor?R.string.delete_success:R.string.add_favor_success);
			IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(getActivity());
			get.startSearch();
			return false;
		}
	});

	protected void showShareWindow() {
		if (null == shareWindow) {
			shareWindow = new ShareWindow(getActivity());
		}
		shareWindow.setShareContent(info.poster, info.title, info.poster, 1);
		shareWindow.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The id travels as an int extra, and no image is passed.
			int sId = list.get(position).id;
			Intent intent = new Intent(getActivity(), ActivitySearchSongListDetail.class);
			intent.putExtra("id", sId);
			startActivity(intent);
		}
	};

	/**
	 * Uses isFavor from when the menu opened to choose between removing the found favor record and
	 * adding a new one.
	 */
	protected void favor() {
		IHTAPIBase request;
		if (isFavor) {
			MusicFavorInfo favorInfo = IHTUserMng.getInstance().findFavor(2, info.id);
			request = new IHTAPIUserFavorRemove(getActivity(), favorInfo.favorId);
		}else {
			request = new IHTAPIUserFavorAdd(getActivity(), 2, info.id, info.title, info.poster, -1, null);
		}
		request.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {

			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				mHandler.sendEmptyMessage(34952);
			}

			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {

			}
		});
		// Completion is reported only through mHandler.
		request.startSearch();

	}
}
