/*
 * Shows one category's albums as a list that grows by pages, fetching each page as JSON text
 * through a download pool and appending the parsed entries to mTagInfo, which backs the adapter.
 * Once the activity exists, paging restarts at page 0; the handler runs the results on the main
 * thread, refreshes the list and marks the end of data when a page comes back short or the fetch
 * fails. Rendering the last row bumps the page number and posts a delayed continue message that
 * asks for the next page. isDownloading and mIsEof together keep at most one page request in
 * flight. Tapping a row opens the album detail screen, and the share path reads the album at the
 * recorded position.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.TalkingBookDetailActivity;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.ui.window.TalkingBookMoreWindow;
import com.ixbelia.soundbox.utils.XDnldThreadPool;
import com.ixbelia.ximalaya.api.parser.XmlyAlbumInfo;

import java.util.ArrayList;
import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.x;

@SuppressLint("ValidFragment")
public class ContentBaseFragment extends Fragment {
    public static final int LOCAL_RADIO = 0;
    public static final int COUNTRY_RADIO = 1;
    public static final int PROVINCE_RADIO = 2;
    public static final int NET_RADIO = 3;
    /**
     * Holds the rows behind the adapter. It is created in onCreateView and cleared and nulled in
     * onDestroyView, so the callbacks check it for null.
     */
    private List<XmlyAlbumInfo> mTagInfo;
    private RadioAdapter mAdpater;
    /**
     * A page shorter than this marks the end of data: 20 parsed items means more may follow, while
     * 13 sets mIsEof.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Starts at 0 in initData and is raised in getView just before each continue message.
     */
    private int mCurPageNum = 0;
    private boolean mIsEof = false;
    private XDnldThreadPool mDnldThread;
    private static final int MESSAGE_VIEWHOLDER_RESETBMP = 257;
    protected static final int MESSAGE_CONTINUE_DOWNLOAD = 256;
    /**
     * Set when a request is queued and cleared by the handler on success or failure, so a second
     * request cannot start meanwhile.
     */
    private boolean isDownloading = false;
    private String mCategroyID = null;
    private String mCategroyName = null;
    /**
     * Written by the row's edit button click and read by showWindow and share to pick the album.
     */
    private int mCurrposition;
    private TalkingBookMoreWindow bookMoreWindow;
    private ShareWindow shareWindow;

    /**
     * The category name and id are kept for the life of the fragment and go into every page
     * request URL.
     */
    public ContentBaseFragment(String categroy_name, String categroy_id) {
        mCategroyID = categroy_id;
        mCategroyName = categroy_name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.single_list_view, null);
        ListView lvRadio = (ListView) view.findViewById(R.id.lv_simple);

        mTagInfo = new ArrayList<>();
        // Each view gets its own pool, started here and stopped in onDestroyView.
        mDnldThread = new XDnldThreadPool();
        mDnldThread.startTask();
        mAdpater = new RadioAdapter(getActivity());
        lvRadio.setAdapter(mAdpater);
        lvRadio.setOnItemClickListener(new TagItemClick());
        return view;
    }

    @Override
    public void onDestroyView() {
        // After this the handler drops late results, because it checks mTagInfo and mAdpater for
        // null.
        if (mTagInfo != null) {
            mTagInfo.clear();
            mTagInfo = null;
        }
        if (mDnldThread != null) {
            mDnldThread.stopTask();
            mDnldThread = null;
        }
        if (mAdpater != null) {
            mAdpater = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page is requested here because goDownOnePage does nothing until mDnldThread
        // exists.
        initData();
    }

    /**
     * Restarts paging from page 0. Rows already in mTagInfo stay, and the new page is appended
     * after them.
     */
    public void initData() {
        mCurPageNum = 0;
        mIsEof = false;
        goDownOnePage();
    }

    private void goDownOnePage() {
        // A request goes out only if more data may exist, the pool is alive and no page is
        // pending.
        if ((!mIsEof) && (mDnldThread != null) && (!isDownloading)) {
            isDownloading = true;
            // last argument: text download
            mDnldThread.addDownloadTask(mHandler, ApiUtils.getXmlyAlbumListApi(mCategroyID, mCategroyName, mCurPageNum),
                    mCurPageNum, 1);
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler treats what == 1 as a finished fetch from the pool, with the result code
            // in arg1 and the JSON text in obj.
            switch (msg.what) {
                case 1://下载结束
                    switch (msg.arg1) {
                        case XDnldThreadPool.DOWNLOAD_SUCCESS: // text download succeeded
                            // The flag is cleared before the null check, so a result that arrives
                            // after the view is destroyed still unblocks paging.
                            isDownloading = false;
                            if (mTagInfo == null || mAdpater == null)
                                break;
                            String txt_json = (String) msg.obj;
                            List<XmlyAlbumInfo> info = new ArrayList<>();
                            MusicParser.parseXmlyAlbumList(txt_json, info);
                            if (info.size() < PAGE_SIZE)
                                mIsEof = true;
                            if (info.size() > 0)
                                mTagInfo.addAll(info);
                            // The list is refreshed even when the page is empty, so a request that
                            // ends the data also redraws.
                            mAdpater.notifyDataSetChanged();
                            break;
                        case XDnldThreadPool.DOWNLOAD_FAILED: // text download failed
                            Log.e("xwk_text", "album down failed");
                            isDownloading = false;
                            // A failure ends paging, so scrolling to the bottom will not retry
                            // until initData runs again.
                            mIsEof = true;
                            break;
                    }
                    break;
                case MESSAGE_CONTINUE_DOWNLOAD://继续下载
                    goDownOnePage();
                    break;
            }
        }
    };

    class TagItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list has no header rows, so the position maps straight to the index in mTagInfo.
            XmlyAlbumInfo info = mTagInfo.get(position);
            Intent intent = new Intent(getContext(), TalkingBookDetailActivity.class);
            intent.putExtra("xmly_album_img", info.getMiddleCoverUrl());
            intent.putExtra("xmly_album_name", info.getName());
            intent.putExtra("xmly_album_intro", info.getAlbumIntro());
            intent.putExtra("xmly_album_id", info.getID());
            startActivity(intent);
        }
    }

    class RadioAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<ViewHolder> mViewHolders = new ArrayList<>();
        private ImageOptions options;
        private ViewHolder holder;

        public RadioAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            options = new ImageOptions.Builder()
                    .setFailureDrawableId(R.drawable.icon_no_pic)
                    .setLoadingDrawableId(R.drawable.icon_no_pic).build();
        }

        @Override
        public int getCount() {
            return mTagInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return mTagInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is built on every call but replaced by the stored tag when a view is
            // recycled, and only newly inflated holders are added to mViewHolders.
            holder = new ViewHolder();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.song_img_list_item, null);
                holder.tagImg = (ImageView) convertView.findViewById(R.id.iv_song_img);
                holder.tagName = (TextView) convertView.findViewById(R.id.tv_song_name);
                holder.tagInfo = (TextView) convertView.findViewById(R.id.tv_song_infor);
                holder.singleEdit = (ImageButton) convertView.findViewById(R.id.ibtn_single_edit);
                holder.singleEdit.setOnClickListener(new OnSingleEditClick());
                convertView.setTag(holder);

                mViewHolders.add(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The position is stored so the edit button's click can find its row.
            holder.position = position;

            holder.singleEdit.setTag(holder);
            holder.singleEdit.setVisibility(View.GONE);
            XmlyAlbumInfo info = mTagInfo.get(position);
            String coverUrl = info.getMiddleCoverUrl();
            // The options show the placeholder icon while the cover loads and again if loading
            // fails.
            if (coverUrl != null)
                x.image().bind(holder.tagImg, coverUrl, options);

            holder.tagName.setText(mTagInfo.get(position).getName());
            holder.tagInfo.setText(mTagInfo.get(position).getAlbumIntro());

            if (!mIsEof) {
                // Example: with 20 rows, getView(19) and no request pending raise the page from 0
                // to 1 and post the message. If row 19 is drawn again within 200 ms, hasMessages
                // is true, so the page is not raised again, and the pending message is replaced,
                // which restarts the delay.
                if (!isDownloading && (position >= mTagInfo.size() - 1)) {//如果快滚动到底了
                    if (!mHandler.hasMessages(MESSAGE_CONTINUE_DOWNLOAD))
                        mCurPageNum++;
                    mHandler.removeMessages(MESSAGE_CONTINUE_DOWNLOAD);//去掉暂存的下载消息，防止多次加载
                    mHandler.sendEmptyMessageDelayed(MESSAGE_CONTINUE_DOWNLOAD, 200);
                }
            }
            return convertView;
        }
    }

    class ViewHolder {
        ImageView tagImg;
        TextView tagName;
        TextView tagInfo;
        ImageButton singleEdit;
        /**
         * Stays -1 until getView assigns a row to the holder.
         */
        int position = -1;
    }

    class OnSingleEditClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // getView attaches the holder as the button's tag, so the row's position can be read
            // from it here.
            ViewHolder holder = (ViewHolder) v.getTag();
            mCurrposition = holder.position;
        }
    }

    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the share button does anything. Every click, including share, closes the more
            // window.
            switch (view.getId()) {
                case R.id.btn_share:
                    share();
                    break;
                default:
                    break;
            }
            bookMoreWindow.dismiss();
        }
    };

    /**
     * The window is created once and reused, and its title comes from the album at mCurrposition.
     */
    private void showWindow() {
        if (bookMoreWindow == null)
            bookMoreWindow = new TalkingBookMoreWindow(getActivity(), itemsOnClick);
        bookMoreWindow.setTitle(mTagInfo.get(mCurrposition).getName());
        bookMoreWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void share() {
        if (shareWindow == null)
            shareWindow = new ShareWindow(getActivity());
        XmlyAlbumInfo info = mTagInfo.get(mCurrposition);
        // The album name is passed as both of the first two arguments, and the window is anchored
        // on the activity's R.id.main view.
        shareWindow.setShareContent(info.getName(), info.getName(), info.getMiddleCoverUrl(), 1);
        shareWindow.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

}
