/*
 * Shows a scrollable list of hot singers fetched from a web API. Tapping a row opens the singer's
 * detail screen, and each row's edit button opens a popup to add or remove the singer as a favor
 * or to share it. getData fills the shared list and refreshes ListAdapter; a row tap goes to
 * onItemClick, while the edit button stores its row in item and calls showWindow. The popup's
 * buttons route through itemsOnClick to favor or showShareWindow. Both read item, and favor also
 * reads the isFavor snapshot taken in showWindow, so showWindow must run before either.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.parser.MediaRecommendInfo;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.FavorOtherEditWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class SingerMoreActivity extends HTBaseActivity implements AdapterView.OnItemClickListener
{
	
	/**
	 * Same object as this; kept so the anonymous and inner classes can reach the activity without
	 * a qualified this.
	 */
	private Activity mActivity = this;
	private ListView lv;
	private ListAdapter adapter;
	private List<MediaRecommendInfo.MediaRecommendItem> list;
	/**
	 * Both the loading state and the failure state of each row image show icon_no_pic.
	 */
	private ImageOptions options = new org.xutils.image.ImageOptions.Builder().setLoadingDrawableId(R.drawable.icon_no_pic)
	.setFailureDrawableId(R.drawable.icon_no_pic).build();
	/**
	 * Row chosen through its edit button; set in ListAdapter.onClick and read by showWindow, favor
	 * and showShareWindow.
	 */
	private MediaRecommendInfo.MediaRecommendItem item;
	private FavorOtherEditWindow window;
	private ShareWindow shareWindow;
	/**
	 * Favor state of item as found when the popup was last shown; favor uses it to decide between
	 * add and remove.
	 */
	private boolean isFavor;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singer_list);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		// This later setContentView replaces the earlier one, so lv and R.id.main are looked up in
		// activity_singer_more.
		setContentView(R.layout.activity_singer_more);
		lv = (ListView) findViewById(R.id.lv);
		setTitle(0, R.string.hot_singers);
		initData();
	}
	public void initData()
	{
		list = new ArrayList<MediaRecommendInfo.MediaRecommendItem>();
		adapter = new ListAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		getData();
	}
	private void getData()
	{
		// The result of the language check is passed to the API helper to pick the URL; on error
		// or cancel the list stays empty.
		x.http().get(new RequestParams(ApiUtils.getHotSingerApi(LanguageUtils.isZh(getApplicationContext()))), new Callback.CommonCallback<String>()
		  {

			@Override
			public void onSuccess(String result)
			{
				try
				{
					// Only the first object of the rlist array is parsed, and its items are
					// appended rather than replacing existing rows; a reply without rlist leaves
					// the list as it is.
					JSONArray rlist = new JSONObject(result).optJSONArray("rlist");
					if(rlist != null)
					{
						MediaRecommendInfo info = new MediaRecommendInfo();
						info.parse(rlist.optJSONObject(0));
						list.addAll(info.RecommendItemList);
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback)
			{
				
			}

			@Override
			public void onCancelled(Callback.CancelledException cex)
			{
				
			}

			@Override
			public void onFinished()
			{
				
			}
		});
	}
	
	/**
	 * Reads rows straight from the outer list, so every change there must be followed by
	 * notifyDataSetChanged.
	 */
	private class ListAdapter extends BaseAdapter implements View.OnClickListener
	{

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Recycled rows reuse the holder stored in their tag; new rows are inflated, wired
			// once and tagged.
			if(convertView != null)
				holder = (ViewHolder) convertView.getTag();
			else
			{
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.favor_img_list_item, parent, false);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.iv =  (ImageView) convertView.findViewById(R.id.iv_song_img);
				holder.tv = (TextView) convertView.findViewById(R.id.tv_song_name);
				holder.ib = (ImageButton) convertView.findViewById(R.id.ibtn_single_edit);
				holder.ib.setOnClickListener(this);
			}
			// The button's tag is reset on every bind, so a recycled button reports the row it now
			// shows, not the one it was created for.
			holder.ib.setTag(list.get(position));
			holder.tv.setText(list.get(position).stitle);
			x.image().bind(holder.iv, list.get(position).img, options);
			return convertView;
		}
		private class ViewHolder
		{
			ImageView iv;
			TextView tv;
			ImageButton ib;
		}
		@Override
		public void onClick(View v)
		{
			item = (MediaRecommendInfo.MediaRecommendItem) v.getTag();
			showWindow();
		}
		
	}
	@Override
	protected String getCloseWarning()
	{
		return null;
	}
	@Override
	protected int getFragmentContainerId()
	{
		return 0;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent intent = new Intent(mActivity, SingerDetailActivity.class);
		intent.putExtra("singer", list.get(position).stitle);
		intent.putExtra("singer_img", list.get(position).img);
		// sid is kept as a string and converted with Long.valueOf; a non-numeric value throws
		// NumberFormatException before the detail screen opens.
		intent.putExtra("singer_id", Long.valueOf(list.get(position).sid));
		startActivity(intent);
	}
	public void showWindow()
	{
		// The popup is created once and reused; only its title and favor state change per row.
		if(window == null)
			window = new FavorOtherEditWindow(mActivity, itemsOnClick);
		window.setTitle(item.stitle);
		// type and sid are parsed to int and long here; favor uses the same conversions.
		isFavor = IHTUserMng.getInstance().isFavorMedia(Integer.parseInt(item.type), Long.parseLong(item.sid));
		window.setFavorStatus(isFavor);
		window.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	private View.OnClickListener itemsOnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The favor button toggles: it removes when isFavor is true and adds otherwise; the
			// popup is dismissed after any button, including unknown ids.
			switch (v.getId())
			{
			// 取消收藏
			case R.id.btn_cancle_favor:
				favor();
				break;
			// 分享
			case R.id.btn_share:
				showShareWindow();
				break;
			default:
				break;
			}
			window.dismiss();
		}
	};
	protected void favor()
	{
		// Captured in a final local so the completion callback reports the action actually sent,
		// even if showWindow changes the field before the call ends.
		final boolean isFavor = this.isFavor;
		IHTAPIBase base;
		if(isFavor)
		{
			MusicFavorInfo info = IHTUserMng.getInstance().findFavor(Integer.parseInt(item.type), Long.parseLong(item.sid));
			// Removal needs the favorId of the cached favor entry, not the singer id.
			base = new IHTAPIUserFavorRemove(mActivity, info.favorId);
		}
		else
			base = new IHTAPIUserFavorAdd(mActivity, Integer.parseInt(item.type), Long.parseLong(item.sid), item.stitle, item.img, -1, null);
		base.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener()
		{
			@Override
			public void onIHTCallEndInMain(IHTAPIBase searcher)
			{
				if(isFavor)
				{
					ToastSNS.show(mActivity, "取消收藏成功");
				}
				else
				{
					ToastSNS.show(mActivity, "添加收藏成功");
				}
				// Once the add or remove call ends, the user's favor list is requested again.
				IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
				get.startSearch();
			}
		});
		base.startSearch();
		
	}
	protected void showShareWindow()
	{
		if(shareWindow == null)
			shareWindow = new ShareWindow(mActivity);
		// The singer image URL is given as both the first and the third argument, with the title
		// between them.
		shareWindow.setShareContent(item.img, item.stitle, item.img, 1);
		shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
}
