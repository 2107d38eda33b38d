/*
 * Shows a list of recommended song lists, either the newest or the hottest as chosen by the
 * integer extra "hot_or_new", and lets the user open, share or favorite an entry. initData builds
 * an empty list and adapter, then download() fetches the song-list JSON with xUtils and appends
 * the parsed items of one rlist entry. Tapping a row opens MusicMenuDetailActivity unless its type
 * is "1". Tapping a row's more icon stores that row in the field item and shows ContentMoreWindow,
 * whose buttons route to showShareWindow() or favor(); both read item and isFavor, so showWindow()
 * must set them first.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.ixbelia.soundbox.ui.window.ContentMoreWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 最新热门
 */
public class NewHotActivity extends HTBaseActivity {

    /**
     * Backing data shared by the adapter and the row click listener. download() only appends to
     * it.
     */
    private List<MediaRecommendInfo.MediaRecommendItem> list;
    private ListAdapter adapter;
    private ListView lv;
    private Activity mActivity = this;
    private ContentMoreWindow window;
    /**
     * Favorite state of item, captured when the menu opens. favor() uses it to choose between
     * removing and adding.
     */
    private boolean isFavor;
    /**
     * Row whose more icon was tapped last. It is read by showWindow(), favor() and
     * showShareWindow().
     */
    private MediaRecommendInfo.MediaRecommendItem item;
    private ShareWindow shareWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_new_hot);
        lv = (ListView) findViewById(R.id.lv_simple);
        initData();
    }

    public void initData() {
        // An extra of 0 shows the newest title. Any other value, including the -1 default when the
        // extra is absent, shows the hottest title.
        setTitle(0, getIntent().getIntExtra("hot_or_new", -1) == 0 ? R.string.newest : R.string.hottest);
        list = new ArrayList<>();
        adapter = new ListAdapter();
        lv.setAdapter(adapter);
        // The request is asynchronous, so the list stays empty until onSuccess appends items and
        // notifies the adapter.
        download();
        lv.setOnItemClickListener(listener);
    }

    private void download() {
        RequestParams params = new RequestParams(ApiUtils.getSongListApi());
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // The same extra that chose the title indexes rlist. For example, 0 parses the
                    // first entry and 1 the second.
                    int type = getIntent().getIntExtra("hot_or_new", -1);
                    MediaRecommendInfo info = new MediaRecommendInfo();
                    JSONArray rlist = json.optJSONArray("rlist");
                    info.parse(rlist.optJSONObject(type));
                    list.addAll(info.RecommendItemList);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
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

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MediaRecommendInfo.MediaRecommendItem item = list.get(position);
            // Rows of type "1" do nothing on tap. Any other type passes image, title, id and type
            // to the detail screen.
            if (!item.type.equals("1")) {
                Intent intent = new Intent(mActivity, MusicMenuDetailActivity.class);
                intent.putExtra("recommend_img", item.img);
                intent.putExtra("recommend_title", item.stitle);
                intent.putExtra("recommend_id", item.sid);
                intent.putExtra("recommend_type", item.type);
                startActivity(intent);
            }
        }
    };

    @Override
    protected String getCloseWarning() {
        return null;
    }

    @Override
    protected int getFragmentContainerId() {
        return 0;
    }

    private class ListAdapter extends BaseAdapter implements View.OnClickListener {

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
            // Reused rows already carry a ViewHolder and a listener on ivMore. Only new rows are
            // inflated and wired, with the play icon hidden.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.recommend_more_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.image = (ImageView) convertView.findViewById(R.id.iv_recommend_img);
                holder.ivMore = (ImageView) convertView.findViewById(R.id.ibtn_single_edite);
                holder.ivPlay = (ImageView) convertView.findViewById(R.id.iv);
                holder.ivMore.setOnClickListener(this);
                holder.ivPlay.setVisibility(View.GONE);
            }
            // Stores the row's item on ivMore so the shared onClick knows which entry was tapped,
            // even after the view has been recycled for another position.
            holder.ivMore.setTag(list.get(position));
            holder.title.setText(list.get(position).stitle);
            x.image().bind(holder.image, list.get(position).img);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // item must be set before showWindow(), which reads its title, type and sid.
            item = (MediaRecommendInfo.MediaRecommendItem) v.getTag();
            showWindow();
        }

        private class ViewHolder {
            ImageView image;
            TextView title;
            ImageView ivMore;
            ImageView ivPlay;
        }
    }

    /**
     * Creates the menu window once and reuses it. On each show it refreshes the title and favor
     * state for the current item.
     */
    public void showWindow() {
        if (window == null) {
            window = new ContentMoreWindow(mActivity, itemsOnClick);
        }
        window.setTitle(item.stitle);
        // type and sid are strings parsed to int and long to query IHTUserMng. Non-numeric values
        // throw NumberFormatException here.
        isFavor = IHTUserMng.getInstance().isFavorMedia(Integer.parseInt(item.type), Long.parseLong(item.sid));
        window.setFavor(isFavor);
        window.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_play:
                // Play and download share one branch, which only shows a not-supported message.
                case R.id.btn_download:
                    ToastSNS.show(mActivity, mActivity.getResources().getString(R.string.text_nonsupport));
                    break;
                case R.id.btn_share:
                    showShareWindow();
                    break;
                case R.id.btn_favor:
                    favor();
                    break;
            }
            // The window is dismissed after any button, including ids not handled above.
            window.dismiss();
        }
    };

    protected void favor() {
        // Copied into a final local so the callback reports the action that was taken, even if the
        // field changes before the request ends.
        final boolean isFavor = this.isFavor;
        IHTAPIBase base;
        if (isFavor) {
            // Removing needs the stored favorite record, because the remove request takes its
            // favorId.
            final MusicFavorInfo info = IHTUserMng.getInstance().findFavor(Integer.parseInt(item.type), Long.parseLong(item.sid));
            base = new IHTAPIUserFavorRemove(mActivity, info.favorId);
        } else {
            // Adding sends the item's type, id, title and image.
            base = new IHTAPIUserFavorAdd(mActivity, Integer.parseInt(item.type), Long.parseLong(item.sid), item.stitle, item.img, -1, null);
        }
        base.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase iihtapiBase) {
                ToastSNS.show(mActivity, isFavor ? "取消收藏成功" : "添加收藏成功");
                // After either change, the user's favorites are requested again.
                IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
                get.startSearch();
            }
        });
        base.startSearch();
    }

    protected void showShareWindow() {
        if (null == shareWindow) {
            shareWindow = new ShareWindow(mActivity);
        }
        // Shares the current item's image and title.
        shareWindow.setShareContent(item.img, item.stitle, item.img, 1);
        shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
}
