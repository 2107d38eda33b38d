/*
 * Shows a screen of tags grouped by category and returns the tapped tag to the caller. onCreate
 * builds an empty list and its adapter. initData then starts a download pool and queues one
 * request, whose reply arrives on a Handler on the main thread. The Handler gives the response
 * text to MusicParser along with the tag-type names, labels each parsed category with the name at
 * the same index, and refreshes the outer list. Each list row holds a grid of buttons, one per
 * album item, and tapping one puts its title in the result Intent and closes the activity.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.AlbumItem;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.view.NoScrollGridView;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.XDnldThreadPool;
import com.ixbelia.ximalaya.api.parser.ContentClassifyInfo;

import java.util.ArrayList;
import java.util.List;

public class GeDanClassifyActivity extends HTBaseActivity {
    private Activity mActivity = this;
    /**
     * Read once when the activity object is constructed; the single download request in this
     * screen goes to this address.
     */
    private String url = ApiUtils.getTagApi();
    /**
     * Category names from the music_menu_tag array; index i names the i-th entry of list, so list
     * must not hold more entries than this array has.
     */
    private String[] tagType;
    /**
     * Shared by reference with ClassifyListAdapter: the Handler fills it and the adapter reads it,
     * so after onCreate it is never reassigned, only refreshed with notifyDataSetChanged.
     */
    private List<ContentClassifyInfo> list;
    private ClassifyListAdapter adapter;
    private ListView lv;
    private Handler mHandler;

    /**
     * Set when the request is queued, so a second call to gotoDownloadData queues nothing.
     */
    private boolean mIsDownloading = false;
    private XDnldThreadPool mDnldThread = null;

    @Override
    protected int getFragmentContainerId() {
        return 0;
    }

    @Override
    protected String getCloseWarning() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_ge_dan_classify);
        // Loaded before initData so the Handler can label categories by index.
        tagType = getResources().getStringArray(R.array.music_menu_tag);
        setTitle(0, R.string.classify);
        list = new ArrayList<>();
        lv = (ListView) findViewById(R.id.lv);
        adapter = new ClassifyListAdapter(mActivity, list);
        lv.setAdapter(adapter);
        initData();
    }

    public void initData() {
        // 数据显示之前显示等待提示
        ToastSNS.show(mActivity, R.string.waiting);
        // 打开下载线程池
        mDnldThread = new XDnldThreadPool();
        mDnldThread.startTask();
        // 执行数据下载工作
        gotoDownloadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the pool started in initData and drops the tags not yet shown.
        if (mDnldThread != null) {
            mDnldThread.stopTask();
            mDnldThread = null;
        }
        if (mHandler != null) {
            // Passing null removes every pending message and callback, so a response already
            // posted is not parsed into a destroyed screen.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 利用线程池下载数据
     */
    private boolean gotoDownloadData() {
        boolean queued = false;
        // Returns true only when a task was queued: the pool must exist (initData creates it,
        // onDestroy clears it) and no download may already be running.
        if (mDnldThread != null && !mIsDownloading) {
            mIsDownloading = true;
            // The no-argument Handler binds to the looper of the calling thread; this runs from
            // onCreate, so handleMessage runs on the main thread and may touch list and the
            // adapter directly.
            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // What 1 carries the downloaded response as a String in obj; other codes
                        // and a null obj leave the screen unchanged.
                        case 1:
                            if (msg.obj != null) {
                                MusicParser.parseAlbumData((String) msg.obj, list, tagType);
                                // Worked example: if parsing yields three categories, they get
                                // tagType[0], tagType[1] and tagType[2] as their row titles, in
                                // list order.
                                int i = 0;
                                for (ContentClassifyInfo info : list) {
                                    info.setObj(tagType[i]);
                                    i++;
                                }
                                adapter.notifyDataSetChanged();
                            }

                            break;
                        default:
                            break;
                    }
                }
            };
            // Queues the request with mHandler as the target of its reply.
            mDnldThread.addDownloadTask(mHandler, url, 0, 1);
            queued = true;
        }
        return queued;
    }

    /**
     * Outer adapter: one row per category, each row backed by a grid adapter kept in adapters at
     * the same index.
     */
    private class ClassifyListAdapter extends BaseAdapter {
        private Context mContext;
        private List<ContentClassifyInfo> mList;
        private List<ClassifyGridAdapter> adapters;

        public ClassifyListAdapter(Context context, List<ContentClassifyInfo> list) {
            this.mContext = context;
            this.mList = list;
            this.adapters = new ArrayList<>();
        }

        @Override
        public int getCount() {
            // Grid adapters are created lazily for rows added since the last count, so
            // adapters.get(position) in getView is filled; e.g. going from 0 to 4 categories adds
            // adapters for indices 0 to 3. ListView asks getCount before getView, and this relies
            // on it.
            if (mList.size() > adapters.size()) {
                for (int i = adapters.size(); i < mList.size(); i++) {
                    adapters.add(new ClassifyGridAdapter(mContext, mList.get(i).getList()));
                }
            }
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses a recycled row and its cached holder; otherwise inflates a new row and stores
            // the holder in its tag.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.content_classify_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            holder.getTvObj().setText(mList.get(position).getObj());
            // Every bind sets this row's own grid adapter, so a recycled row never keeps the
            // previous category's buttons.
            holder.getGridView().setAdapter(adapters.get(position));
            return convertView;
        }

        /**
         * Inner grid adapter: one button per AlbumItem of a category, with the adapter itself
         * acting as the buttons' click listener.
         */
        private class ClassifyGridAdapter extends BaseAdapter
                implements View.OnClickListener {
            private Context mContext;
            private List<AlbumItem> mList;

            public ClassifyGridAdapter(Context context, List<AlbumItem> list) {
                this.mContext = context;
                this.mList = list;
            }

            @Override
            public int getCount() {
                return mList.size();
            }

            @Override
            public Object getItem(int position) {
                return mList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                if (convertView != null) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.content_classify_grid_item, parent, false);
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                    // The listener is attached only when the button is inflated; recycled buttons
                    // keep it, and the per-item data travels in the tag set below.
                    holder.getButton().setOnClickListener(this);
                }
                holder.getButton().setText(mList.get(position).getTitle());
                // The tag carries the title to onClick, so it is refreshed on every bind, not only
                // on inflation.
                holder.getButton().setTag(mList.get(position).getTitle());
                return convertView;
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The title stored on the tapped button is returned under the tag_by_cw extra.
                intent.putExtra("tag_by_cw", v.getTag().toString());
                // Result code 0 is the value of Activity.RESULT_CANCELED, so a caller should read
                // the tag_by_cw extra rather than test for RESULT_OK.
                setResult(0, intent);
                finish();
            }

            private class ViewHolder {
                private View root;
                private Button btn;

                public ViewHolder(View v) {
                    this.root = v;
                }

                public Button getButton() {
                    // Looked up on first access and cached for later binds of the same view.
                    if (btn == null) {
                        btn = (Button) root.findViewById(R.id.btn_obj);
                    }
                    return btn;
                }
            }
        }

        private class ViewHolder {
            private View root;
            private TextView tvObj;
            private NoScrollGridView gv;

            public ViewHolder(View v) {
                this.root = v;
            }

            public TextView getTvObj() {
                // Same lazy lookup as the grid holder: each view is found on first use and then
                // cached.
                if (tvObj == null) {
                    tvObj = (TextView) root.findViewById(R.id.tv_obj);
                }
                return tvObj;
            }

            public GridView getGridView() {
                if (gv == null) {
                    gv = (NoScrollGridView) root.findViewById(R.id.gv);
                }
                return gv;
            }
        }
    }
}
