/*
 * Owns a ListView backed by an inline adapter over the shared device list. The owner sets the
 * list, a handler and a message code, then shows the window, which refreshes the rows first. A row
 * tap or cancel dismisses the window, but only a row tap posts the message. setBackgroundGray dims
 * the whole activity window, and the caller undoes it.
 */
package com.ixbelia.soundbox.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.DisplayDevice;
import com.ixbelia.soundbox.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The device chooser for playing or downloading: one row per DisplayDevice (the phone, my LAN
 * speakers, the direct-connected speaker) of the list MusicPlayUtils / MusicDownUtils keep. A tap
 * dismisses it and sends the handler msg with arg1 = the row's index in that list.
 */
public class LocalSongPlayWindow extends PopupWindow {

    private Activity mActivity;
    /**
     * Starts empty so the adapter works before setDisplayDevice is called; after that, it is the
     * owner's own list.
     */
    private List<DisplayDevice> mDevices = new ArrayList<DisplayDevice>();
    private Handler mHandler;
    private int mMsg;
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, matching the arg1 a tap sends.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows use simple_list_item_1, whose root is a TextView; that is what makes the cast
            // below valid.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            ((TextView) convertView).setText(mDevices.get(position).getDname());
            return convertView;
        }
    };

    public LocalSongPlayWindow(Activity context) {
        super(context);
        mActivity = context;
        View v = LayoutInflater.from(context).inflate(R.layout.window_local_song_play, null);
        ListView lv = (ListView) v.findViewById(R.id.lv_device);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed before the message is sent, so the handler's work starts with the
                // chooser already gone.
                dismiss();
                if (mHandler != null) {
                    // arg1 carries the row position and arg2 is unused. With no handler set, a tap
                    // only closes the chooser.
                    mHandler.obtainMessage(mMsg, position, 0).sendToTarget();
                }
            }
        });
        v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(v);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        // Focusable, so the Back key and key focus go to the chooser's list.
        setFocusable(true);
        setAnimationStyle(R.style.popupwindow_style);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    /** The list is kept, not copied: its owner refreshes it in place before each show. */
    public void setDisplayDevice(List<DisplayDevice> devices) {
        mDevices = devices;
        mAdapter.notifyDataSetChanged();
    }

    public void setHandler(Handler handler, int msg) {
        mHandler = handler;
        mMsg = msg;
    }

    /** Dims the screen behind the chooser (true) or clears it (false). */
    public void setBackgroundGray(boolean isGray) {
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        // Alpha 0.5 fades the activity window behind the popup, and 1 restores it. The caller
        // passes false again, for example after the chooser closes.
        lp.alpha = isGray ? 0.5f : 1f;
        mActivity.getWindow().setAttributes(lp);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Picks up changes the owner made in place to the shared list since the last show.
        mAdapter.notifyDataSetChanged();
        super.showAtLocation(parent, gravity, x, y);
    }
}
