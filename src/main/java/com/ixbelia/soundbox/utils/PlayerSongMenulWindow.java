/*
 * Shows a popup listing the play queue, with a title that carries the song count and one row per
 * song that has its own delete button. Callers fill it through refreshSongList, which copies the
 * songs, stores the highlighted index and makes SongAdapter redraw. Taps go to the Handler passed
 * in. A row tap sends what 0x1003 and a row delete tap sends what 0x1004, each with the row
 * position in arg1. The clear and cancel buttons report straight to the caller's click listener.
 */
package com.ixbelia.soundbox.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PlayerSongMenulWindow extends PopupWindow implements View.OnClickListener {

    private Activity mActivity;
    private View mMenuView;
    private Button btnDelete;
    private Button btnCancle;
    private TextView tvTitle;

    /**
     * Backing list of the adapter. refreshSongList replaces its contents in place, so the adapter
     * keeps reading the same list object.
     */
    private List<MusicSongInfo> mSongInfo;
    private SongAdapter mAdapter;
    /**
     * Row index that getView draws in red. A value outside 0..size-1, such as -1, highlights no
     * row.
     */
    private int mCurrentPosition;
    /**
     * Receives the 0x1003 and 0x1004 messages. It must be non-null before any row or delete tap,
     * because both paths call sendMessage on it directly.
     */
    private Handler cHandler;

    public PlayerSongMenulWindow(Activity context, View.OnClickListener itemsOnClick, Handler handler) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mActivity = context;
        cHandler = handler;
        //获取自定义布局文件window_song_menu.xml的视图
        mMenuView = inflater.inflate(R.layout.window_song_menu, null);
        btnDelete = (Button) mMenuView.findViewById(R.id.btn_clear);
        btnCancle = (Button) mMenuView.findViewById(R.id.btn_cancle);
        tvTitle = (TextView) mMenuView.findViewById(R.id.tv_title);

        mSongInfo = new ArrayList<MusicSongInfo>();
        ListView songList = (ListView) mMenuView.findViewById(R.id.lv_song_list);
        songList.setOnItemClickListener(new OnSongItemClick());
        mAdapter = new SongAdapter();
        songList.setAdapter(mAdapter);

        //设置按钮监听
        btnDelete.setOnClickListener(itemsOnClick);
        btnCancle.setOnClickListener(itemsOnClick);
        //设置弹出窗体的View
        this.setContentView(mMenuView);
        //设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置弹出窗体可获取焦点
        this.setFocusable(true);
        // Together with focusable and the background drawable set below, a tap outside the content
        // dismisses the popup.
        this.setOutsideTouchable(true);
        this.setSplitTouchEnabled(true);
        //设置弹出窗体动画效果
        this.setAnimationStyle(R.style.popupwindow_style);
        //实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        //设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        //mMenuView消耗所有触屏事件
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            // Unlike SongBoxLocalEditWindow, there is no tap-above-to-dismiss check here; touches
            // on the content view are only kept from passing through.
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The tag is the row position that getView stores on each bind, so a recycled row reports
        // its current position.
        int position = (int) v.getTag();
        Message msg = new Message();
        msg.what = 0x1004;
        msg.arg1 = position;
        cHandler.sendMessage(msg);
    }

    public void refreshSongList(List<MusicSongInfo> list, int index) {
        mSongInfo.clear();
        mSongInfo.addAll(list);
        // The title is rebuilt from the string resource each time and the count is then appended.
        // For example, five songs give the resource text followed by "(5)". Setting the resource
        // first stops counts from piling up across refreshes.
        tvTitle.setText(R.string.play_list);
        tvTitle.setText(tvTitle.getText() + "(" + list.size() + ")");
        mCurrentPosition = index;
        // Redraws the visible rows, which applies both the new names and the highlight for index.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Forwards a row tap as what 0x1003 with the tapped position in arg1, and leaves its meaning
     * to the handler.
     */
    class OnSongItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Message msg = new Message();
            msg.arg1 = position;
            msg.what = 0x1003;
            cHandler.sendMessage(msg);
        }
    }

    /**
     * Caches the two row views so that a recycled row skips findViewById.
     */
    class ViewHolder {
        ImageButton delete;
        TextView tvName;
    }

    class SongAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mSongInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return mSongInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when the ListView has none to recycle. Otherwise the
            // holder stored in the row's tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mActivity, R.layout.player_song_item, null);
                holder.delete = (ImageButton) convertView.findViewById(R.id.ibtn_delete);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_song);
                holder.delete.setTag(position);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Tag and listener are set on every bind, not only on inflation, because a recycled
            // row still carries the position it last showed.
            holder.delete.setTag(position);
            holder.delete.setOnClickListener(PlayerSongMenulWindow.this);
            String song = mSongInfo.get(position).name;
            // Both colours are set explicitly, because a recycled row keeps whatever colour its
            // previous position had.
            if (position == mCurrentPosition) {
                holder.tvName.setTextColor(Color.rgb(243, 67, 52));
            } else {
                holder.tvName.setTextColor(Color.rgb(0, 0, 0));
            }
            // Removes every occurrence of these lowercase extensions, so "Song.mp3" shows as
            // "Song" while "Song.MP3" is left as it is.
            Pattern p = Pattern.compile("\\.aac|\\.mp3|\\.wma|\\.ape|\\.flac|\\.wav");
            String subname = p.matcher(song).replaceAll("");
            holder.tvName.setText(subname);
            return convertView;
        }

    }
}
