/*
 * Shows the user's favorites of the type given in the "type" argument, filled once by IHTUserMng,
 * and passes the tapped entry to a registered OnCallBack. Row icons come from a PictureDownload
 * cache. getView shows a placeholder and queues a download when a bitmap is missing. The download
 * listener posts the bitmap and its position to mHandler, which paints every row view now tagged
 * with that position. downPic() must run before the first getView, because getView uses
 * mPicDownload.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.widget.CircularImage;

import java.util.ArrayList;
import java.util.List;

public class SelectFragment extends Fragment implements AdapterView.OnItemClickListener{
    /**
     * Values for the "type" argument, which is handed to IHTUserMng and to OnCallBack.
     */
    public static final int TYPE_FAVOR_SONGS = 1;
    public static final int TYPE_FAVOR_SONGLIST = 2;
    public static final int TYPE_FAVOR_SINGERS = 3;
    public static final int TYPE_FAVOR_RADIO = 4;

    public static final int TYPE_FAVOR_TALKINGBOOK = 5;

    public static final int TYPE_SYSTEM = 10;

    private ListView lv;
    private MyAdapter adapter;
    private String url;
    private OnCallBack back;
    private List<MusicFavorInfo> list;

    private final int MESSAGE_VIEWHOLDER_RESETBMP = 0x101;
    /**
     * Runs on the thread that created the fragment, so downloaded bitmaps reach the views there; a
     * message with a negative arg1 is ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_VIEWHOLDER_RESETBMP:
                    Bitmap bmp = (Bitmap)msg.obj;
                    if (msg.arg1 >= 0) {
                        adapter.setBitmap(msg.arg1, bmp);
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };
    private PictureDownload mPicDownload = null;


    public SelectFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_select, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lv = (ListView) view.findViewById(R.id.lv);
        list = new ArrayList<>();
        // Filled before the adapter is built, and the adapter keeps this same list instance.
        getData();

        adapter = new MyAdapter(list);
        lv.setAdapter(adapter);

        // Runs inside onViewCreated after setAdapter, before the list binds any row, so
        // mPicDownload exists when getView first needs it.
        downPic();

        lv.setOnItemClickListener(this);
    }

    public void downPic() {
        mPicDownload = new PictureDownload(3);
        mPicDownload.setOnPictureDownloadListener(new OnMediaPictureDownloadListener());
        mPicDownload.delayExec(300);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    public void setOnCallBackListener(OnCallBack back) {
        this.back = back;
    }

    private class MyAdapter extends BaseAdapter {
        private List<MusicFavorInfo> mList;
        /**
         * Holds one holder per inflated row view so setBitmap can find the rows showing a
         * position. It grows only when a new row is inflated, not when a row is recycled.
         */
        private List<ViewHolder> list;

        public MyAdapter(List<MusicFavorInfo> list) {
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
                if (list == null) list = new ArrayList<>();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_select_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
                list.add(holder);
            }
            holder.getTvTitle().setText(mList.get(position).title);
            // The tag records which position the row shows now, so a download for a position the
            // row no longer shows will not match it in setBitmap.
            holder.getIvIcon().setTag(position);
            // A cached bitmap is used at once; otherwise the placeholder shows and the position
            // and URL are queued for download.
            Bitmap bmp = mPicDownload.get(position, mList.get(position).imgUrl);
            if (bmp == null) {
                holder.getIvIcon().setImageResource(R.drawable.icon_no_pic);
                mPicDownload.add(position, mList.get(position).imgUrl);
            } else {
                holder.getIvIcon().setImageBitmap(bmp);
            }
            return convertView;
        }

        /**
         * Scans every holder and sets the bitmap on each icon whose tag equals position, skipping
         * rows that now show other positions.
         */
        public void setBitmap(int position, Bitmap bim) {
            for (ViewHolder holder : list) {
                int p = (int)holder.ivIcon.getTag();
                if (p == position) {
                    holder.ivIcon.setImageBitmap(bim);
                }
            }
        }

        private class ViewHolder {
            private View root;
            private CircularImage ivIcon;
            private TextView tvTitle;

            public ViewHolder(View v) {
                this.root = v;
            }

            /**
             * Looked up on first use and then cached in the holder.
             */
            public CircularImage getIvIcon() {
                if (ivIcon == null) {
                    ivIcon = (CircularImage) root.findViewById(R.id.cimg);
                }
                return ivIcon;
            }

            public TextView getTvTitle() {
                if (tvTitle == null) {
                    tvTitle = (TextView) root.findViewById(R.id.tv_title);
                }
                return tvTitle;
            }
        }
    }

    private void getData() {
        // Reads "type" from the arguments, so the arguments must be set before the view is
        // created.
        int type = getArguments().getInt("type");
        IHTUserMng.getInstance().getFavorList(type, list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes list directly, and back must be registered through
        // setOnCallBackListener before any row is tapped.
        back.getBack(list.get(position), getArguments().getInt("type"));
    }

    public interface OnCallBack {
        void getBack(MusicFavorInfo favorInfo, int type);
    }

    public class OnMediaPictureDownloadListener implements PictureDownload.OnPictureDownloadListener {
        @Override
        public void onPictureDownload(Integer  position, Bitmap bmp) {
            // Hands the position and bitmap to mHandler so the views change on the handler's
            // thread; the Message is built new rather than taken from the pool.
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
}
