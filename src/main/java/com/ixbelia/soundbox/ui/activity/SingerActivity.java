/*
 * Shows singer categories as a list, with a grid of up to four hot singers added above it as a
 * header once a download finishes. onCreate starts the XDnldThreadPool and requests the hot-singer
 * API through goDownOnePage. mHandler receives the result on the UI thread, parses it into mItem
 * and calls setMiddlePager, which adds the header and its RecommendItemAdapter. Tapping a grid
 * image opens SingerDetailActivity, and tapping a category row opens SingerListActivity with an
 * area and a sex code worked out from the row. onDestroy clears the pool and the handler, after
 * which goDownOnePage does nothing.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MediaRecommendInfo;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.XDnldThreadPool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class SingerActivity  extends HTBaseActivity {
    /**
     * Codes for mHandler messages: MESSAGE_CONTINUE_DOWNLOAD runs goDownOnePage again, and
     * MESSAGE_PICTURE_DNLD_SUCCESS is the code that SingerPictureDownLoad posts.
     */
    protected static final int MESSAGE_CONTINUE_DOWNLOAD = 256;
    protected static final int MESSAGE_PICTURE_DNLD_SUCCESS = 257;
    protected static final int MESSAGE_PREPARE_PLAY_SONG = 258;
    protected static final int MESSAGE_START_PLAY = 259;

    private final static int PAGE_SIZE = 20;

    public Integer mCurPosition;
    protected Boolean mIsPlayAll;

    private int mCurPageNum = 0;
    private boolean mIsEof = false;
    private boolean isDownloading = false;
    private XDnldThreadPool mDnldThread;

    /**
     * Hot-singer items from the latest parsed response; every header grid reads from this one
     * list, which is cleared and refilled rather than replaced.
     */
    private List<MediaRecommendInfo.MediaRecommendItem> mItem;
    private List<RecommendItemAdapter> mItemAdapter;
    /**
     * Caps how many cells a header grid shows, and is also the stride used to turn a grid's page
     * number and cell into one overall index.
     */
    public static final int MAX_ITEM = 4;
    private Activity mActivity;
    private ListView lvSongerList;
    private SingerListAdapter mAdapter;
    /**
     * types holds one label per list row; area and area1 map each group of three rows to an area
     * code, with area1 used when LanguageUtils.isZh returns 0 and area otherwise.
     */
    private String types[];
    private String area[];
    private String area1[];

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A message with what 1 whose arg1 is DOWNLOAD_SUCCESS carries the response text
                // in obj; only the first parsed MediaRecommendInfo is used, and get(0) throws if
                // the parser added none.
                case 1:
                    // 获取数据
                    if (msg.arg1 == XDnldThreadPool.DOWNLOAD_SUCCESS) {
                        String content;
                        List<MediaRecommendInfo> mRecommandInfoTmp = new ArrayList<>();
                        content = (String)msg.obj;
                        MusicParser.parseRecommendMediaList(content,mRecommandInfoTmp);
                        MediaRecommendInfo mRecommandInfo = mRecommandInfoTmp.get(0);
                        // The list is created once and then cleared, so adapters already holding
                        // references see the new items after the refill.
                        if(mItem == null) {
                            mItem = new ArrayList<>();
                        }
                        mItem.clear();
                        mItem.addAll(mRecommandInfo.RecommendItemList);
                        //页面填充
                        setMiddlePager(0);
                    }
                    break;
                case MESSAGE_CONTINUE_DOWNLOAD:
                    goDownOnePage();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status flag is only applied on API 19 and above.
        if(Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_singer);
        setTitle(0, R.string.singer);

        mActivity = this;
        lvSongerList = (ListView)findViewById(R.id.lv_singer_list);
        mItemAdapter = new ArrayList<>();

        // The pool is created once and started before goDownOnePage queues the first task.
        if (mDnldThread == null) {
            mDnldThread = new XDnldThreadPool();
        }
        mDnldThread.startTask();
        types = mActivity.getResources().getStringArray(R.array.music_singer_type);
        area = new String[]{"3","6","5","1"};
        area1 = new String[]{"1","3","5","6"};
        mAdapter = new SingerListAdapter();
        lvSongerList.setAdapter(mAdapter);
        lvSongerList.setOnItemClickListener(new SingerItemClickListener());

        // The flag is cleared so the first request in goDownOnePage is not skipped.
        isDownloading = false;
        goDownOnePage();

    }

    /**
     * Only one request runs at a time; the call returns at once while a download is flagged or
     * after onDestroy has set the pool to null.
     */
    private void goDownOnePage() {
        if (isDownloading || mDnldThread == null) {
            return;
        }
        isDownloading = true;
        // The hot-singer URL depends on whether the app language is Chinese, and the result comes
        // back to mHandler.
        mDnldThread.addDownloadTask(mHandler,
                ApiUtils.getHotSingerApi(LanguageUtils.isZh(getApplicationContext())),0, 1);
    }


    /**
     * Header views come before the list's own rows, so each header added here shifts row
     * positions, which SingerItemClickListener corrects for; position selects which block of
     * MAX_ITEM items the grid indexes.
     */
    private void setMiddlePager(int position) {
        View view = View.inflate(mActivity, R.layout.recommend_top_item, null);
        lvSongerList.addHeaderView(view);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_recommend_title);
        LinearLayout btnMore = (LinearLayout) view.findViewById(R.id.ll_recommend_more);
        // 设置title
        tvTitle.setText(R.string.hot_singers);
        GridView gvRecommend = (GridView) view.findViewById(R.id.gv_recommend);
        RecommendItemAdapter adapter = new RecommendItemAdapter(position);
        mItemAdapter.add(adapter);
        gvRecommend.setAdapter(adapter);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity,SingerMoreActivity.class);
                startActivity(intent);
            }
        });
    }

    private class RecommendItemAdapter extends BaseAdapter {
        private List<ViewHolder> mViewHolders = new ArrayList<ViewHolder>();
        private int mPosition;
        private ImageOptions options = new ImageOptions.Builder()
                .setFailureDrawableId(R.drawable.icon_no_pic)
                .setLoadingDrawableId(R.drawable.icon_no_pic)
                .build();

        public RecommendItemAdapter(int position) {
            mPosition = position;
        }

        @Override
        public int getCount() {
            // Shows at most MAX_ITEM cells, and fewer when fewer items were parsed; an empty list
            // gives an empty grid.
            return Math.min(MAX_ITEM, mItem.size());
        }

        @Override
        public Object getItem(int position) {
            return mItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled view replaces this new holder with the one stored in its tag, so the
            // views and listeners are created only once per cell view.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                convertView = View.inflate(mActivity, R.layout.recommend_grid_item, null);
                holder.image = (ImageView) convertView.findViewById(R.id.iv_grid_img);
                holder.title = (TextView) convertView.findViewById(R.id.tv_gird_title);
                holder.image.setOnClickListener(new RecommendClickListener());
                holder.image.setOnTouchListener(new GridViewTouchListener());
                convertView.setTag(holder);
                mViewHolders.add(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            //记录位置
            holder.position = mPosition * MAX_ITEM + position;

            //点击的listener通过tag获取位置
            holder.image.setTag(mPosition * MAX_ITEM + position);
            // The count is capped at MAX_ITEM and at the size of mItem, so get stays in range.
            MediaRecommendInfo.MediaRecommendItem item = mItem.get(position);


            // Everything from the first character in the Chinese range onward, slashes included,
            // is percent-encoded as UTF-8; for example, a URL whose first such character is at
            // index 30 keeps its first 30 characters and has the rest encoded.
            String url = item.img;
            try {
                int i = indexOfChineseCharacter(url);
                if(i!=-1){
                    String left = url.substring(0,i);
                    String right = url.substring(i,url.length());
                    url=left+ URLEncoder.encode(right,"utf-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.e("xwk_txt","singer url "+url);
            if (holder.image != null) {
                // xUtils loads the image into the view, showing icon_no_pic while loading and on
                // failure.
                x.image().bind(holder.image, url,options );
            }

            holder.title.setText(item.stitle);
            return convertView;
        }
    }

    class RecommendClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Reads the Integer index that getView stored in the tag and uses it to pick the
            // singer from mItem.
            int position = (int) v.getTag();
            Intent intent = new Intent(mActivity, SingerDetailActivity.class);

            intent.putExtra("singer", mItem.get(position).stitle);
            intent.putExtra("singer_img", mItem.get(position).img);
            intent.putExtra("singer_id", Long.valueOf(mItem.get(position).sid));
            startActivity(intent);
        }
    }

    class ViewHolder {
        ImageView image;
        TextView title;
        int position;
    }

    // 亮度偏移 -50~0
    private void changeLight(ImageView imageview, int brightness) {
        ColorMatrix cMatrix = new ColorMatrix();
        cMatrix.set(new float[] { 1, 0, 0, 0, brightness, 0, 1, 0, 0,
                brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0 });
        imageview.setColorFilter(new ColorMatrixColorFilter(cMatrix));
    }

    class GridViewTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    changeLight((ImageView)v,-50);
                    break;
                case MotionEvent.ACTION_UP:
                    changeLight((ImageView)v,0);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    changeLight((ImageView)v,0);
                    break;
            }
            return false;
        }
    }

    class SingerListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return types.length;
        }

        @Override
        public Object getItem(int position) {
            return types[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call rather than reusing convertView.
            View v = View.inflate(mActivity,R.layout.singer_list_item,null);
            TextView tv = (TextView)v.findViewById(R.id.tv_singer);
            View view = v.findViewById(R.id.v_line);
            // A divider is shown after every third row (positions 2, 5, 8), marking the groups of
            // three that share an area code.
            if((position+1)%3==0){
                view.setVisibility(View.VISIBLE);
            }
            tv.setText(types[position]);
            return v;
        }
    }

    class SingerItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // List rows are numbered with any header views from setMiddlePager first, so types are
            // shifted down by the number of headers.
            int headers = lvSongerList.getHeaderViewsCount();
            if(position>=headers){
                position=position-headers;
                Intent intent;
                // Sex is position mod 3 plus 1, giving 1 to 3, and area is taken by position / 3;
                // for example, row 4 gives sex 2 and area1[1], which is "3".
                if (LanguageUtils.isZh(SingerActivity.this)==0) {
                     intent = new Intent(mActivity,SingerListActivity.class);
                    intent.putExtra("singer_title",types[position]);
                    intent.putExtra("singer_area", String.valueOf(area1[position / 3]));
                    intent.putExtra("singer_sex",String.valueOf(position%3+1) );
                    startActivity(intent);
                }else {
                     intent = new Intent(mActivity,SingerListActivity.class);
                    intent.putExtra("singer_title",types[position]);
                    intent.putExtra("singer_area", String.valueOf(area[position / 3]));
                    intent.putExtra("singer_sex",String.valueOf(position%3+1) );
                    startActivity(intent);
                }
            }
        }
    }
    // 图片下载完成后把位图发给handler
    class SingerPictureDownLoad implements PictureDownload.OnPictureDownloadListener {

        @Override
        public void onPictureDownload(Integer position, Bitmap bmp) {
            // Null bitmaps are dropped; the boxed position is unboxed into arg1.
            if (bmp != null) {
                Message msg = new Message();
                msg.what = MESSAGE_PICTURE_DNLD_SUCCESS;
                msg.arg1 = position;
                msg.obj = bmp;
                mHandler.sendMessage(msg);
            }
        }
    }
    /**
     * Returns the index of the first char between 0x4e00 and 0x9fbb, or -1 for a null string or
     * when none is found.
     */
    private int indexOfChineseCharacter(String chineseStr){
        if(chineseStr!=null){
            char[] charArray = chineseStr.toCharArray();
            for (int i = 0; i < charArray.length; i++) {
                //[0x4e00,0x9fbb] 中文汉字
                if(charArray[i] >= 0x4e00 && charArray[i] <= 0x9fbb) {
                    return i;
                }
            }
        }
        return  -1;
    }
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the pool makes any later goDownOnePage call return at once.
        if (mDnldThread != null) {
            mDnldThread.cleanTasks();
            mDnldThread = null;
        }

        if (mHandler != null) {
            // Pending messages are removed so none are handled after the activity is destroyed.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }


    /**
     * This screen returns no close warning and reports 0 as its fragment container id.
     */
    @Override
    protected String getCloseWarning() {
        return null;
    }

    @Override
    protected int getFragmentContainerId() {
        return 0;
    }
}
