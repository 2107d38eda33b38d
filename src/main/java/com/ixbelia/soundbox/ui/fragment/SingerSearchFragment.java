/*
 * Shows singer search results parsed from a JSON string in a list. A row tap opens the singer
 * detail screen, and each row's more icon opens a menu to favor, unfavor or share that singer. The
 * JSON comes from the "json" argument in init and later through notifyDataSetChanged, which
 * refills the shared list and toggles the empty-state layout. The more-icon click stores the row's
 * singer in info and its favor state in isFavor, which the menu, share window and favor requests
 * then read, so that click must come first. Favor requests report back through mHandler, which
 * shows a toast and refetches the favor list.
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
import com.ixbelia.headend.api.parser.MusicSingerInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.ActivitySearchSingerDetail;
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

/*  歌手Fragment*/
public class SingerSearchFragment extends Fragment {

	private ListView lv;
	/**
	 * Backing data for the adapter; cleared and refilled on each notifyDataSetChanged.
	 */
	private List<MusicSingerInfo> list;
	private SongSearchAdapter adapter;
	/**
	 * Empty-state layout, shown only when a parse leaves the list with no rows.
	 */
	private RelativeLayout rLayout;
	/**
	 * The same placeholder drawable is shown while a head icon loads and when loading fails.
	 */
	private ImageOptions options = new ImageOptions.Builder().setFailureDrawableId(R.drawable.icon_no_pic).setLoadingDrawableId(R.drawable.icon_no_pic).build();
	/**
	 * Singer picked through a row's more icon; read later by the menu, share window and favor
	 * requests.
	 */
	private MusicSingerInfo info;
	/**
	 * Created lazily on first use and reused for every later row.
	 */
	private FavorOtherEditWindow moreWindow;
	private ShareWindow shareWindow;
	/**
	 * Favor state of info captured when the menu opens; decides whether favor() removes or adds.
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

	private void findView(View view) {
		rLayout = (RelativeLayout) view.findViewById(R.id.relative);
		lv = (ListView) view.findViewById(R.id.lv);
	}

	private void init() {
		list = new ArrayList<>();
		adapter = new SongSearchAdapter();
		lv.setAdapter(adapter);
		// A missing "json" key skips parsing, so the empty layout keeps the visibility the layout
		// file gives it.
		String json = getArguments().getString("json");
		if (null != json) {
			notifyDataSetChanged(json);
		}
		lv.setOnItemClickListener(listener);
	}

	public void notifyDataSetChanged(String json) {
		// Calls made before init has created the adapter are dropped, not queued.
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
	 * Appends one MusicSingerInfo per element of the top-level "list" array, so {"list":[{},{}]}
	 * gives two rows. A missing array leaves the list as it is, and text that is not valid JSON is
	 * only logged.
	 */
	private void parse(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			JSONArray array = obj.optJSONArray("list");
			if (array == null) {
				return;
			}
			for(int i = 0; i < array.length(); i ++){
				// optJSONObject yields null for a non-object element, which is passed to
				// info.parse as is.
				JSONObject item = array.optJSONObject(i);
				MusicSingerInfo info = new MusicSingerInfo();
				info.parse(item);
				list.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private class SongSearchAdapter extends BaseAdapter{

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
			// Recycled rows already carry their ViewHolder in the tag, so the child views are
			// looked up only once per inflated row.
			if (convertView != null) {
				holder = (ViewHolder)convertView.getTag();
			}else {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.singer_search_fragment_list_item, parent, false);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.ivIcon = (CircularImage) convertView.findViewById(R.id.civ_icon);
				holder.ivMore = (ImageView) convertView.findViewById(R.id.iv_more);
				// One listener is shared by all rows; it finds its row from the position tag set
				// below.
				holder.ivMore.setOnClickListener(moreListener);
			}
			// Set on every bind, because a recycled icon would otherwise keep the position of an
			// earlier row.
			holder.ivMore.setTag(position);
			holder.tvName.setText(list.get(position).name);
			x.image().bind(holder.ivIcon, list.get(position).headIcon, options);
			return convertView;
		}


		private View.OnClickListener moreListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the position stored by getView.
				int position = (int) v.getTag();
				info = list.get(position);
				showMoreWindow();
			}
		};

		//歌手更多
		protected void showMoreWindow() {
			if (null == moreWindow) {
				moreWindow = new FavorOtherEditWindow(getActivity(), itemsOnClick);
			}
			// Checked each time the menu opens, so it reflects the favor list as last fetched; 3
			// is the same value addFavor and removeFavor pass.
			isFavor = (IHTUserMng.getInstance().isFavorMedia(3, info.id));
			moreWindow.setFavorStatus(isFavor);
			moreWindow.setTitle(info.name);
			// Anchored to R.id.main in the hosting activity, so that activity's layout must
			// contain this view.
			moreWindow.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}

		private class ViewHolder{
			TextView tvName;
			CircularImage ivIcon;
			ImageView ivMore;
		}
	}

	/**
	 * Receives the codes from the API callbacks (34952 from addFavor, 30583 from removeFavor) and
	 * runs the toast and refetch on the handler's thread. Refetching lets later isFavorMedia
	 * checks see the change.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 34952:
				ToastSNS.show(getActivity(), R.string.add_favor_success);
				updateFavor();
				break;
			case 30583:
				ToastSNS.show(getActivity(), R.string.delete_success);
				updateFavor();
				break;
			default:
				break;
			}
			return false;
		}
	});

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The id travels as a long extra and the head icon as "img".
			long sid = list.get(position).id;
			String img = list.get(position).headIcon;
			Intent intent = new Intent(getActivity(), ActivitySearchSingerDetail.class);
			intent.putExtra("id", sid);
			intent.putExtra("img", img);
			startActivity(intent);
		}
	};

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


	/**
	 * Relies on isFavor as captured when the menu opened, not on a fresh lookup.
	 */
	protected void favor() {
		if (isFavor) {
			removeFavor();
		}else {
			addFavor();
		}
	}

	protected void showShareWindow() {
		if (null == shareWindow) {
			shareWindow = new ShareWindow(getActivity());
		}
		shareWindow.setShareContent(info.headIcon, info.name, info.headIcon, 1);
		shareWindow.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}


	private void addFavor() {
		IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(getActivity(), 3, info.id, info.name, info.headIcon, -1, null);
		add.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {

			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				// Only posts a message, leaving the toast and refresh to mHandler.
				mHandler.sendEmptyMessage(34952);	
			}

			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {

			}
		});
		add.startSearch();
	}


	private void removeFavor() {
		// The remove call needs the favorId, taken from the record in the favor list that made
		// isFavor true.
		MusicFavorInfo favorInfo = IHTUserMng.getInstance().findFavor(3, info.id);
		IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(getActivity(), favorInfo.favorId);
		remove.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {

			@Override
			public void onIHTCallEnd(IHTAPIBase searcher) {
				mHandler.sendEmptyMessage(30583);	
			}

			@Override
			public void onIHTCallBegin(IHTAPIBase searcher) {

			}
		});
		remove.startSearch();
	}

	private void updateFavor() {
		// Started with no listener, so nothing here waits for the refetch to finish.
		IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(getActivity());
		get.startSearch();
	}
}
