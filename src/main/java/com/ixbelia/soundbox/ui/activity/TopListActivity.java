/*
 * Shows a list of charts downloaded once at startup, each row with its title, up to six numbered
 * entry titles and the first entry's image. onCreate starts an XDnldThreadPool, and
 * gotoDownloadData queues a single request. The reply goes to mHandler, which parses it into
 * mMediaRecommendList and refreshes HotListAdapter, which reads that list for its count and rows.
 * Tapping a row opens TopListDetailActivity with extras chosen by the numeric type of the chart's
 * first entry.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MediaRecommendInfo;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.XDnldThreadPool;

import java.util.ArrayList;
import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class TopListActivity extends HTBaseActivity implements AdapterView.OnItemClickListener{

    private ListView lv;
    private HotListAdapter adapter;
    //首页热门
    private String url = null;

    private List<MediaRecommendInfo> mMediaRecommendList;
    /**
     * Created inside gotoDownloadData, so it stays null until the first request is queued.
     */
    private Handler mHandler;
    private XDnldThreadPool mDnldThread = null;
    /**
     * Stops gotoDownloadData from queuing a second request while set.
     */
    private boolean mIsDownloading = false;

    private final int MESSAGE_DELAY_SHOW = 256;
    private final int MESSAGE_VIEWHOLDER_RESETBMP = 257;
    private final int MESSAGE_SONGINFO_GETTED = 258;

    private final int PICTURE_BEGIN_INDEX = 0x10000;
    /**
     * Maximum number of entry titles listed in a row's text.
     */
    private static final int SHOW_NUM = 6;

    private Activity mActivity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 19) {
            //透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_top_list);
        setTitle(0, R.string.top_list);
        lv = (ListView) findViewById(R.id.hot_list);
        mMediaRecommendList = new ArrayList<>();
        adapter = new HotListAdapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        // The pool is started before gotoDownloadData queues its request.
        mDnldThread = new XDnldThreadPool();
        mDnldThread.startTask();
        gotoDownloadData();
        // Cleared right after queuing, so a later gotoDownloadData call would queue again even
        // before the first reply arrives.
        mIsDownloading = false;
    }

    /**
     * Returns true when a request was queued and false when the pool is missing or a download is
     * already flagged; LanguageUtils.isZh chooses which language variant of the chart URL is
     * requested.
     */
    private boolean gotoDownloadData() {
        boolean bDnlding = true;
        if ((mDnldThread != null) && !mIsDownloading) {
            mIsDownloading = true;
            url = ApiUtils.getHotListApi(LanguageUtils.isZh(getApplicationContext()));
            // A no-argument Handler binds to the calling thread's Looper, here the UI thread, so
            // the adapter can be notified directly from handleMessage.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            Log.i("123", "download string");
                            if (msg.obj != null) {
                                // The reply is parsed into a fresh list, then copied into
                                // mMediaRecommendList after the old charts are cleared, so each
                                // reply replaces the rows.
                                List<MediaRecommendInfo> info = new ArrayList<MediaRecommendInfo>();
                                mMediaRecommendList.clear();
                                MusicParser.parseRecommendMediaList(msg.obj.toString(), info);
                                mMediaRecommendList.addAll(info);
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            mDnldThread.addDownloadTask(mHandler, url, 0, 1);

        } else {
            bDnlding = false;
        }
        return bDnlding;
    }

    class HotListAdapter extends BaseAdapter {

        /**
         * Every ViewHolder created by getView, kept for the adapter's lifetime.
         */
        private List<ViewHolder> list;
        public HotListAdapter(){
        }
        @Override
        public int getCount() {
            return mMediaRecommendList.size();
        }

        @Override
        public Object getItem(int position) {
            return TopListActivity.this.mMediaRecommendList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        private  ImageOptions options = new ImageOptions.Builder()
                .setFailureDrawableId(R.drawable.icon_no_pic)
                .setLoadingDrawableId(R.drawable.icon_no_pic)
                .build();
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder as its tag; only brand-new rows are
            // inflated and given one.
            if(convertView != null){
                holder = (ViewHolder) convertView.getTag();
            }else {
                if(list == null)list = new ArrayList<ViewHolder>();
                convertView = View.inflate(mActivity,
                        R.layout.hot_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
                list.add(holder);
            }

            holder.getTvTitle().setText(mMediaRecommendList.get(position).title);

            List<MediaRecommendInfo.MediaRecommendItem> item = mMediaRecommendList.get(position).RecommendItemList;
            String content = "";
            for(int i = 0 ;i < SHOW_NUM && i < item.size();i ++){
                content += (i + 1) + "." + item.get(i).stitle + "\n";
            }
            holder.getTvContent().setText(content);
            // Shows the first entry's image, or the placeholder when the chart has no entries.
            if (!item.isEmpty()) {
                // xUtils' x.image() loads the first entry's image URL into the row's icon.
                x.image().bind(holder.getIvIcon(), item.get(0).img);
            } else {
                holder.getIvIcon().setImageResource(R.drawable.icon_no_pic);
            }


            // The icon's tag records which row position it currently shows.
            holder.getIvIcon().setTag(position);

            return convertView;
        }
        /**
         * Caches a row's three views, each looked up with findViewById on first access only.
         */
        class ViewHolder {

            private TextView tvTitle;
            private TextView tvContent;
            private ImageView ivIcon;

            private View v;

            public ViewHolder(View root){
                v = root;
            }
            public TextView getTvTitle() {
                if (tvTitle == null) {
                    tvTitle = (TextView)
                            v.findViewById(R.id.tv_title);
                }
                return tvTitle;
            }

            public TextView getTvContent() {
                if(tvContent == null){
                    tvContent = (TextView) v.findViewById(R.id.tv_content);
                }
                return tvContent;
            }
            public ImageView getIvIcon() {
                if (ivIcon == null) {
                    ivIcon = (ImageView) v.findViewById(R.id.iv_icon);
                }
                return ivIcon;
            }
        }
    }


    /**
     * Forwards a downloaded bitmap and its row position to mHandler as
     * MESSAGE_VIEWHOLDER_RESETBMP; when no handler exists the bitmap is recycled at once.
     */
    public class OnMediaPictureDownloadListener implements PictureDownload.OnPictureDownloadListener {
        @Override
        public void onPictureDownload(Integer position, Bitmap bmp) {
            if (mHandler != null) {
                Message msg = new Message();
                msg.what = MESSAGE_VIEWHOLDER_RESETBMP;
                msg.arg1 = position;
                msg.obj = bmp;
                mHandler.sendMessage(msg);
            } else {
                bmp.recycle();
            }
        }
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The chart type comes from the first entry, so a chart without entries opens nothing.
        // A non-numeric type string makes parseInt throw.
        if (mMediaRecommendList.get(position).RecommendItemList.isEmpty()) return;
        MediaRecommendInfo.MediaRecommendItem item = mMediaRecommendList.get(position).RecommendItemList.get(0);
        int type 			= Integer.parseInt(item.type);
        Intent intent = new Intent(mActivity,TopListDetailActivity.class);
        intent.putExtra("hot_type",item.type);
        intent.putExtra("title",mMediaRecommendList.get(position).title);
        // For type 1 all entry sids are joined with commas, for example sids 5, 7 and 9 give
        // "5,7,9", and sent together with the first entry's image URL.
        if(type == 1){
            StringBuilder sb = new StringBuilder();
            for(int i = 0;i < mMediaRecommendList.get(position).RecommendItemList.size();i ++){
                if(mMediaRecommendList.get(position).RecommendItemList.size()-1 == i){
                    sb.append(mMediaRecommendList.get(position).RecommendItemList.get(i).sid);
                }else{
                    sb.append(mMediaRecommendList.get(position).RecommendItemList.get(i).sid+",");
                }
            }
            intent.putExtra("hot_list_ids",sb.toString());
            intent.putExtra("hot_img_url",item.img);
        }else if(type == 2){
            // Type 2 passes only the first entry's sid; any other type starts the detail screen
            // with just hot_type and title.
            intent.putExtra("hot_list_sid",item.sid);
        }
        startActivity(intent);
    }

}
