/*
 * Shows a screen of song menus in one of two forms, chosen in onCreate by the value
 * LanguageUtils.isZh returns. When it returns 0, the song menus for a tag are downloaded through
 * an XDnldThreadPool. The result comes back on mHandler and is parsed into the list shared with
 * SongMenuAdapter. Each row's more button opens a window for share and favor actions on the row
 * stored in mCurrposition. Any other value loads a recommendation list over xUtils HTTP into
 * HotListAdapter, and tapping a row opens TopListDetailActivity. The kind row opens a classify
 * screen whose returned tag restarts the download with a new handler and pool.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.ixbelia.headend.api.parser.MediaRecommendInfo;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.SongMenuInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.ContentMoreWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.XDnldThreadPool;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * 功能：歌单界面
 */
public class GeDanActivity extends HTBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Returns 0 as the container id; both layouts this screen uses are set directly with
     * setContentView in onCreate.
     */
    @Override
    protected int getFragmentContainerId() {
        return 0;
    }

    /**
     * Holds this activity as a Context for inner classes and async callbacks, where a bare this
     * would mean the inner object.
     */
    private Activity mActivity = this;

    private ListView lv;  //展示列表数据的listview
    private TextView tvNew;  //最新文本
    private TextView tvHot;  //最热文本
    private TextView tvTitle;  //title
    private HotListAdapter listAdapter;
    private SongMenuAdapter adapter;  //配置器
    private ContentMoreWindow contentMoreWindow;  //更多操作弹窗
    private List<SongMenuInfo> list;//配置对象的集合
    /**
     * Index into list of the row whose more button was tapped last; SongMenuAdapter.onClick sets
     * it, and showMoreWindow, favor, removeFavor and share all read it, so it must be set before
     * the window opens.
     */
    private int mCurrposition;

    // 延迟显示
    private final int MESSAGE_DELAY_SHOW = 0x0100;
    // 更新图片的图标Bitmap
    private final int MESSAGE_VIEWHOLDER_RESETBMP = 0x0101;
    // 歌曲信息获取完成
    private final int MESSAGE_SONGINFO_GETTED = 0x0102;
    // 图片起始标识
    private final int PICTURE_BEGIN_INDEX = 0x00010000;//65536

    private XDnldThreadPool mDnldThread = null;
    private boolean mIsDownloading = false;
    //消息处理器
    private Handler mHandler = null;

    /**
     * 功能：歌单界面内的item点击事件的集合监听
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        // Play and download only show a not-supported toast; favor adds or removes depending on
        // isFavor, which showMoreWindow worked out for the same row just before the window was
        // shown.
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_play:
                case R.id.btn_download:
                    ToastSNS.show(mActivity, mActivity.getResources().getString(R.string.text_nonsupport));
                    break;
                case R.id.btn_share:
                    share();
                    break;
                case R.id.btn_favor:
                    if (!isFavor) {
                        favor();
                    } else {
                        removeFavor();
                    }
                    break;
            }
            // Runs for every button id, including ones no case matches, so the window always
            // closes after a tap.
            contentMoreWindow.dismiss();
        }
    };

    /**
     * Favor state of the row at mCurrposition, read from IHTUserMng each time the more window
     * opens; it decides whether the favor button adds or removes.
     */
    private boolean isFavor;


    @Override
    protected String getCloseWarning() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_TRANSLUCENT_STATUS exists from API 19 on, so older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= 19)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//透明状态栏
        // A return of 0 builds the tag-based song menu list; any other value builds the
        // recommendation list. Each branch creates only its own views, adapter and data, so fields
        // for the other branch stay null.
        if (LanguageUtils.isZh(getApplicationContext()) == 0) {
            setContentView(R.layout.activity_ge_dan);
            findView();

            // The same list instance is handed to the adapter, so the handler can clear and refill
            // it and then just call notifyDataSetChanged.
            list = new ArrayList<SongMenuInfo>();
            adapter = new SongMenuAdapter(mActivity, list);//配置
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(this);

            // Default tag used for the first request; it is shown as the title and URL-encoded
            // with the one-argument URLEncoder.encode before going into the API URL.
            String name = "电影";

            // Order matters: the handler must exist before it is handed to addDownloadTask, and
            // the pool must be created and started before a task is added to it.
            startHandler();
            createDownThread();

            tvTitle.setText(name);
            String url = ApiUtils.getContextSOngMenuApi(URLEncoder.encode(name));
            // startHandler handles message what 1 by parsing msg.obj into list.
            mDnldThread.addDownloadTask(mHandler, url, 0, 1);
        } else
        {
            setContentView(R.layout.activity_top_list);
            lv = (ListView) findViewById(R.id.hot_list);
            // Created before the adapter because getCount reads this list as soon as the ListView
            // asks for rows.
            mMediaRecommendList = new ArrayList<MediaRecommendInfo>();
            listAdapter = new HotListAdapter();
            lv.setAdapter(listAdapter);
            x.http().get(new RequestParams(ApiUtils.getMusicMenu()), new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {

                    LogUtils.i(GeDanActivity.class,result);
                    ArrayList<MediaRecommendInfo> recommend = new ArrayList<MediaRecommendInfo>();

                    // Clearing first means the list only ever holds the latest response, and stays
                    // empty if parsing finds nothing.
                    mMediaRecommendList.clear();
                    // Parsed into a local list and then copied in; the third argument is a
                    // throwaway list, so whatever the parser puts there is dropped.
                    MusicParser.parseRecommendMediaList(result,recommend,new ArrayList());
                    mMediaRecommendList.addAll(recommend);
                    listAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Failures are only logged; the list stays as it was and nothing retries.
                    LogUtils.i(GeDanActivity.class,ex.getMessage());
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    LogUtils.i(GeDanActivity.class,cex.getMessage());
                }

                @Override
                public void onFinished() {

                }
            });
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Uses the first item of the tapped entry for type, sid and image, so each
                    // entry needs a non-empty RecommendItemList; a type that is not a plain
                    // integer makes Integer.parseInt throw NumberFormatException.
                    MediaRecommendInfo.MediaRecommendItem item =  mMediaRecommendList.get(position).RecommendItemList.get(0);
                    int type = Integer.parseInt(item.type);
                    Intent intent = new Intent(mActivity,TopListDetailActivity.class);
                    intent.putExtra("hot_type",item.type);
                    intent.putExtra("title",mMediaRecommendList.get(position).title);
                    // Type 1 passes every item's sid joined by commas plus the first item's image;
                    // type 2 passes only the first sid; any other type passes just hot_type and
                    // title.
                    if (type == 1)
                    {
                        StringBuilder stringBuilder = new StringBuilder();
                        for(int i=0;i<mMediaRecommendList.get(position).RecommendItemList.size();i++)
                        {
                            // The last sid gets no comma, so sids a, b and c become "a,b,c".
                            if(mMediaRecommendList.get(position).RecommendItemList.size()-1 == i)
                            {
                                stringBuilder.append(mMediaRecommendList.get(position).RecommendItemList.get(i).sid);
                            }else
                            {
                                stringBuilder.append(mMediaRecommendList.get(position).RecommendItemList.get(i).sid+",");
                            }
                        }
                        intent.putExtra("hot_list_ids", stringBuilder.toString());
                        intent.putExtra("hot_img_url", item.img);
                    }
                    else if (type == 2)
                    {
                        intent.putExtra("hot_list_sid", item.sid);
                    }
                    startActivity(intent);
                }
            });
        }
        // Runs for both branches, so the title bar text does not depend on the language check.
        setTitle(0, R.string.music_menu);//设置标题栏文本

    }
    /**
     * Backing data for HotListAdapter; filled only by the HTTP onSuccess callback.
     */
    private List<MediaRecommendInfo> mMediaRecommendList;
    /**
     * Adapter for the recommendation list; it reads the activity's mMediaRecommendList directly
     * instead of holding its own copy.
     */
    class HotListAdapter extends BaseAdapter
    {
        private List<ViewHolder> list;

        private ImageOptions options = new ImageOptions.Builder().setFailureDrawableId(R.drawable.icon_no_pic)
                .setLoadingDrawableId(R.drawable.icon_no_pic).build();

        public HotListAdapter()
        {

        }
        @Override
        public int getCount() {
            return mMediaRecommendList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMediaRecommendList.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its holder as a tag; only new rows are inflated,
            // which keeps findViewById calls to first use.
            if(convertView != null)
            {
                holder = (ViewHolder) convertView.getTag();
            }else {
                if(list == null)
                {
                    list = new ArrayList<ViewHolder>();
                }
                convertView = View.inflate(mActivity,R.layout.hot_list_item,null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
                list.add(holder);
            }
            holder.getTvTitle().setText(mMediaRecommendList.get(position).title);
            List<MediaRecommendInfo.MediaRecommendItem> items = mMediaRecommendList.get(position).RecommendItemList;
            String content = "";
            // Lists at most the first four item titles, numbered from 1, each ending in a newline;
            // two items A and B give "1.A\n2.B\n".
            for(int i=0;i<4 && i<items.size();i++)
            {
                content += (i+1) + "." + items.get(i).stitle + "\n";
            }
            holder.getTvContent().setText(content);
            // The icon comes from the first item, so this also needs a non-empty item list.
            x.image().bind(holder.getIvIcon(),items.get(0).img);
            // The position tag is rewritten on every bind, because a recycled row may now show a
            // different position.
            holder.getIvIcon().setTag(position);
            return convertView;
        }
        class ViewHolder
        {
            private View v;
            private TextView tvTitle;
            private TextView tvContent;
            private ImageView ivIcon;

            public ViewHolder(View v)
            {
                this.v = v;
            }
            public TextView getTvTitle()
            {
                // Each view is looked up once on first use and cached in the holder for later
                // binds.
                if(tvTitle == null)
                {
                    tvTitle = (TextView) v.findViewById(R.id.tv_title);
                }
                return tvTitle;
            }

            public TextView getTvContent()
            {
                if(tvContent == null)
                {
                    tvContent = (TextView) v.findViewById(R.id.tv_content);
                }
                return tvContent;
            }
            public ImageView getIvIcon()
            {
                if(ivIcon == null)
                {
                    ivIcon = (ImageView) v.findViewById(R.id.iv_icon);
                }
                return ivIcon;
            }
        }
    }
    /**
     * 功能：查找View
     */
    private void findView() {
        // These ids belong to activity_ge_dan, so this is only called in the branch that sets that
        // layout.
        lv = (ListView) findViewById(R.id.lv);
        tvNew = (TextView) findViewById(R.id.tv_new);
        tvHot = (TextView) findViewById(R.id.tv_hot);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        RelativeLayout rlKind = (RelativeLayout) findViewById(R.id.rl_kind);

        // The kind row, newest text and hottest text all go to this activity's onClick.
        rlKind.setOnClickListener(this);
        tvNew.setOnClickListener(this);
        tvHot.setOnClickListener(this);
    }


    /**
     * Replaces the download pool with a new started one; it is called before every tag request so
     * the previous request's pool does not keep running.
     */
    private void createDownThread() {
        // The pool of the tag shown before is stopped, not left running.
        if (mDnldThread != null) {
            mDnldThread.stopTask();
        }
        mDnldThread = new XDnldThreadPool();
        mDnldThread.startTask();
    }

    private void startHandler() {
        // A new Handler is made on each call; the no-argument constructor binds it to the calling
        // thread's Looper, here the main thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:// 下载完成处理
                        // A null obj leaves the current list and view untouched; otherwise the
                        // list is fully replaced by the parsed song menus for the new tag.
                        if (msg.obj != null) {
                            list.clear();
                            MusicParser.parseContentSongMenuData(msg.obj.toString(),list);
                            adapter.notifyDataSetChanged();
                        }
                        break;

                }
            }
        };
    }

    /**
     * 功能：歌单界面内的点击事件监听
     * @param v
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.rl_kind:
                Intent intent = new Intent(mActivity, GeDanClassifyActivity.class);//歌单分类界面
                // Request code 0 is the one onActivityResult checks when the chosen tag comes
                // back.
                startActivityForResult(intent, 0);//开启过程有返回值
                break;
            case R.id.tv_new://最新歌单
                Intent intentNew = new Intent(mActivity, NewHotActivity.class);
                // hot_or_new is 0 for the newest lists and 1 for the hottest.
                intentNew.putExtra("hot_or_new", 0);
                startActivity(intentNew);
                break;
            case R.id.tv_hot://最热歌单
                Intent intentHot = new Intent(mActivity, NewHotActivity.class);
                intentHot.putExtra("hot_or_new", 1);
                startActivity(intentHot);
                break;
        }
    }

    /**
     * 功能：开启过程返回时的处理
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the pool and clearing every queued message (a null token matches all) keeps a
        // late download from parsing into the list after the screen is gone.
        if (mDnldThread != null) {
            mDnldThread.stopTask();
            mDnldThread = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 0 is the value of Activity.RESULT_CANCELED, so only a reply to request 0
        // sent with that code and carrying data is used; the chosen tag arrives as tag_by_cw.
        if (requestCode == 0 && resultCode == 0) {
            if (data != null) {
                String name = data.getStringExtra("tag_by_cw");

                // Same sequence as the first request in onCreate: new handler, fresh pool, title,
                // then the download for the chosen tag.
                startHandler();
                createDownThread();

                tvTitle.setText(name);

                String url = ApiUtils.getContextSOngMenuApi(URLEncoder.encode(name));
                mDnldThread.addDownloadTask(mHandler, url, 0, 1);
            }
        }

    }


    // 数据的配置器
    private class SongMenuAdapter extends BaseAdapter implements View.OnClickListener {

        private Context mContext;
        /**
         * The same list object as the activity's list, so changes made by the handler show up here
         * without copying.
         */
        private List<SongMenuInfo> mList;
        private List<ViewHoder> list;
        // 图标配置器
        private ImageOptions options = new ImageOptions.Builder().setLoadingDrawableId(R.drawable.icon_no_pic)
                .setFailureDrawableId(R.drawable.icon_no_pic).build();


        public SongMenuAdapter(Context context, List<SongMenuInfo> list) {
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

        /**
         * 配置内容视图
         *
         * @param position
         * @param convertView
         * @param parent
         * @return
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHoder holder = null;
            if (convertView != null) {
                holder = (ViewHoder) convertView.getTag();
            } else {
                if (list == null)
                    list = new ArrayList<ViewHoder>();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.content_song_menu_item, parent, false);
                holder = new ViewHoder(convertView);
                convertView.setTag(holder);
                list.add(holder);

                // The listener is attached once, when the row is created; the position it needs
                // comes from the tag set on each bind below.
                holder.getIvMore().setOnClickListener(this);
            }
            // Rewritten on every bind because a recycled row can move to another position; onClick
            // reads this tag to know which row was tapped.
            holder.getIvMore().setTag(position);
            //配置视图
            holder.getTvTitle().setText(mList.get(position).getTitle());
            holder.getTvName().setText(mList.get(position).getTag());
            holder.getTvCount().setText(getNumberFormat(mList.get(position).getCnts()));
            holder.getTvTime().setText(getTimeFormat(mList.get(position).getPublish()));

            holder.getIvIcon().setTag(position);
            x.image().bind(holder.getIvIcon(), mList.get(position).getPoster(), options);

            return convertView;
        }

        /**
         * 截取时间字符串的前10位
         *
         * @param time
         * @return
         */
        private String getTimeFormat(String time) {
            // Keeps only the first ten characters; a 19-character string becomes its characters 0
            // to 9, and strings of ten or fewer come back unchanged.
            return time.length() > 10 ? new String(time.toCharArray(), 0, 10) : time;
        }

        /**
         * 数据格式化后返回的数据
         *
         * @param number
         * @return
         */
        private String getNumberFormat(long number) {
            // Groups digits in threes using the default locale's grouping separator, for example
            // 1234567 becomes "1,234,567" where the separator is a comma.
            DecimalFormat df = new DecimalFormat("###,###,###");
            return df.format(number);
        }

        /**
         * 点击事件
         * @param v
         */
        @Override
        public void onClick(View v) {
            // The tag is the Integer set on each bind, unboxed here into the index that the more
            // window and its actions use.
            int position = (int) v.getTag();
            mCurrposition = position;
            showMoreWindow();
        }

        private class ViewHoder {
            private View root;

            public ViewHoder(View root) {
                this.root = root;
            }

            private ImageView ivIcon;
            private TextView tvTitle;
            private TextView tvName;
            private TextView tvCount;
            private TextView tvTime;
            private ImageView ivMore;


            public ImageView getIvIcon() {
                if (ivIcon == null) {
                    ivIcon = (ImageView) root.findViewById(R.id.iv_icon);
                }
                return ivIcon;
            }

            public TextView getTvTitle() {
                if (tvTitle == null) {
                    tvTitle = (TextView) root.findViewById(R.id.tv_title);
                }
                return tvTitle;
            }

            public TextView getTvName() {
                if (tvName == null) {
                    // This field shows the menu's tag text (see getView) and is found under the
                    // tv_special id.
                    tvName = (TextView) root.findViewById(R.id.tv_special);
                }
                return tvName;
            }

            public TextView getTvCount() {
                if (tvCount == null) {
                    tvCount = (TextView) root.findViewById(R.id.tv_count);
                }
                return tvCount;
            }

            public TextView getTvTime() {
                if (tvTime == null) {
                    tvTime = (TextView) root.findViewById(R.id.tv_time);
                }
                return tvTime;
            }

            public ImageView getIvMore() {
                if (ivMore == null) {
                    ivMore = (ImageView) root.findViewById(R.id.iv_more);
                }
                return ivMore;
            }
        }
    }

    /**
     * 图片下载完成后，交给Handler更新图标；没有Handler时回收Bitmap
     */
    public class OnMediaPictureDownloadListener implements PictureDownload.OnPictureDownloadListener {

        @Override
        public void onPictureDownload(Integer position, Bitmap bmp) {
            if (mHandler != null) {
                // Position goes in arg1 and the bitmap in obj; when no handler exists the bitmap
                // is recycled at once so its memory is freed.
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

    /**
     * 功能：列表item点击事件，打开歌单详情
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the activity's list, which only exists in the tag-list branch, the only one that
        // registers this activity as the item listener.
        SongMenuInfo info = list.get(position);

        Intent intent = new Intent(mActivity, GeDanDetailActivity.class);
        intent.putExtra("id", info.id);
        startActivity(intent);
    }

    /**
     * 功能：展示点击更多所展示的界面
     */
    private void showMoreWindow() {
        // Created once and reused; its buttons all go to itemsOnClick.
        if (contentMoreWindow == null) {
            contentMoreWindow = new ContentMoreWindow(mActivity, itemsOnClick);
        }

        SongMenuInfo info = list.get(mCurrposition);
        // Type code 2 is the same one favor() and removeFavor() pass, so the check, the add and
        // the remove all refer to the same favor records.
        isFavor = IHTUserMng.getInstance().isFavorMedia(2, info.id);
        contentMoreWindow.setFavor(isFavor);
        contentMoreWindow.setTitle(list.get(mCurrposition).title);
        // The window is anchored to the R.id.main view and placed at the bottom, centered
        // horizontally.
        contentMoreWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

    }


    /**
     * 功能：添加收藏
     */
    private void favor() {
        SongMenuInfo info = list.get(mCurrposition);
        // Adds the row at mCurrposition using its id, title and poster under type 2; the last two
        // arguments are passed as -1 and null.
        IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, 2, info.id, info.title, info.poster, -1, null);
        add.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            public void onIHTCallEndInMain(IHTAPIBase ihtapiBase) {
                if (ihtapiBase.isSuccess()) {
                    ToastSNS.show(mActivity, R.string.add_favor_success);
                } else {
                    ToastSNS.show(mActivity, R.string.add_favor_failed);
                }
                // Runs after success or failure, so the favor list is requested again whatever the
                // outcome.
                GeDanActivity.this.refreshFavor();
            }
        });
        add.startSearch();
    }

    /**
     * 功能：删除收藏
     */
    protected void removeFavor() {
        SongMenuInfo info = list.get(mCurrposition);
        // The remove call needs the stored favor entry's favorId, not the song menu id, so the
        // entry is looked up first; this path runs only when isFavor was true.
        MusicFavorInfo favorInfo = IHTUserMng.getInstance().findFavor(2, info.id);
        IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, favorInfo.favorId);
        remove.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            public void onIHTCallEndInMain(IHTAPIBase ihtapiBase) {
                if (ihtapiBase.isSuccess()) {
                    ToastSNS.show(mActivity, R.string.delete_success);
                } else {
                    ToastSNS.show(mActivity, R.string.cancel);
                }
                GeDanActivity.this.refreshFavor();
            }
        });
        remove.startSearch();
    }

    /**
     * 功能：刷新收藏
     */
    protected void refreshFavor() {
        // Starts a fresh favor list request with no listener attached, so nothing here handles its
        // result.
        IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
        get.startSearch();
    }

    /**
     * 功能：分享视图对象
     */
    private ShareWindow shareWindow;

    /**
     * 功能：分享当前歌单
     */
    private void share() {
        // Built once and reused for later shares.
        if (shareWindow == null) {
            shareWindow = new ShareWindow(mActivity);
        }

        SongMenuInfo info = list.get(mCurrposition);
        // The title is passed for both of the first two fields, along with the poster and type
        // code 1.
        shareWindow.setShareContent(info.title, info.title, info.poster, 1);
        shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

}
