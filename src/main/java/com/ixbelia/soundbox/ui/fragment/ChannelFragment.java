/*
 * Lists the channels stored on one sound box and lets the user play, inspect, reassign, add and
 * delete them. On view creation it reads the device id from the input map, requests the box's
 * stored value and registers as message listener on the matching device. The song-list answer
 * becomes ChannelItem entries in the shared static list. A Handler built by ChannelAdapter then
 * fills in titles from favorites, song menus or the web, or loads the hot list when there are no
 * channels. Both adapters read that one list, and deletes post the remaining list to the server
 * before asking the device to refresh.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.fplay.device.OnFplayDevice;
import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPISelectorChannel;
import com.ixbelia.headend.api.IHTAPISongBoxValue;
import com.ixbelia.headend.api.IHTAPIUserCheck;
import com.ixbelia.headend.api.parser.MediaRecommendInfo;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.UserSongMenuItem;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.ChannelItem;
import com.ixbelia.soundbox.bean.ChannelShowBean;
import com.ixbelia.soundbox.bean.DeviceBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.ChannelSelectActivity;
import com.ixbelia.soundbox.ui.activity.ChannelShowActivity;
import com.ixbelia.soundbox.ui.window.ChannelMoreWindow;
import com.ixbelia.soundbox.ui.window.FavorWindow;
import com.ixbelia.soundbox.utils.DialogWaitting;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * One object serves as list item listener, button listener, song-box value callback and device
 * message listener, so every callback reads and writes the same fields.
 */
public class ChannelFragment extends BaseFragment implements  AdapterView.OnItemClickListener, IHTAPISongBoxValue.OnCallBack, View.OnClickListener, OnFplayDevice {
    private static final String TAG = "SongBoxChanel";
    private Activity mActivity;
    private Button btnManager;
    private Button btnAdd;
    private Button btnDelete;
    private ListView lv;
    private CheckBox cb;
    /**
     * Digit icons for zero to nine; each row shows its number as a ones icon and a tens icon taken
     * from this array, so shown numbers must stay below 100.
     */
    private int[] imgs = new int[]{R.drawable.icon_num_0, R.drawable.icon_num_1, R.drawable.icon_num_2, R.drawable.icon_num_3, R.drawable.icon_num_4, R.drawable.icon_num_5, R.drawable.icon_num_6, R.drawable.icon_num_7, R.drawable.icon_num_8, R.drawable.icon_num_9};

    /**
     * Holds the most recently created instance, assigned at the start of onViewCreated.
     */
    public static ChannelFragment fragment;
    private ChannelAdapter adapter;
    private ManagerAdapter managerAdapter;
    private FplayDevice device;
    public DeviceBean bean;
    /**
     * Shared by ChannelAdapter, ManagerAdapter and every network callback; it is replaced in
     * initData and afterwards only cleared and refilled, so the adapters keep seeing the same
     * object.
     */
    public static List<ChannelItem> list;
    /**
     * Created in the ChannelAdapter constructor and set to null by releaseResoucre; refreshChannel
     * returns early when it is null.
     */
    private Handler mHandler;
    /**
     * Input map from getInputData; its "show_device" entry is the device id as a decimal string
     * and is passed to Integer.parseInt in several places.
     */
    private Map<String, String> mPager;
    private DialogWaitting dialog;
    /**
     * Now-playing state from device action 104 messages; its channel is compared with
     * ChannelAdapter row positions, header row included.
     */
    private ChannelShowBean showBean;
    /**
     * Index into list of the row whose more menu is open: the more icon's row tag minus one,
     * because row 0 is the header.
     */
    private int position;
    private ChannelMoreWindow moreWindow;
    private FavorWindow deleteWindow;
    /**
     * Click handler given to the delete window; its btn_favor button runs the batch delete of the
     * checked rows.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_favor:
                    delete();
                    break;
                default:
            }
        }
    };
    /**
     * Hot-list entries parsed when the device has no channels configured; each one becomes a type
     * 10 ChannelItem.
     */
    private List<MediaRecommendInfo> infos;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.song_box_channel, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Set before any other step, so the static reference points at this instance while its
        // views are being built.
        fragment = this;
        mActivity = getActivity();
        // Unchecked cast: the caller is expected to pass a map of strings holding "show_device".
        mPager = (Map<String, String>) getInputData();
        findView(view);
        // Must run after findView, because initData attaches the adapter to lv and hides
        // btnDelete.
        initData();
        setTitle(view, MODE_TEXT, R.string.channel);
    }

    public void initData() {
        // The adapter is built on this new list, and its constructor creates mHandler before
        // downlaod starts the request whose answer needs it.
        list = new ArrayList<>();

        showBean = new ChannelShowBean();

        adapter = new ChannelAdapter(mActivity, list);

        lv.setAdapter(adapter);
        downlaod();
        btnDelete.setVisibility(View.GONE);
        // If no device matches, device stays null; play and show commands are then only logged or
        // skipped.
        findDevice();
    }


    private void findDevice() {
        // A missing "show_device" entry makes Integer.parseInt throw here. Only the first device
        // whose did matches gets this fragment as listener.
        int showDevice = Integer.parseInt(mPager.get("show_device"));
        List<FplayDevice> mDeviceList = FplayDeviceMng.getInstance().getDevicesList();
        for (FplayDevice fplayDevice : mDeviceList) {
            if (fplayDevice.getDid() == showDevice) {
                device = fplayDevice;
                device.registerMsgListener(this);
                break;
            }
        }
    }

    public void downlaod() {
        // The answer comes back through getSongBoxValue, since this fragment is the registered
        // callback.
        IHTAPISongBoxValue songBoxApi = new IHTAPISongBoxValue(mActivity, ApiUtils.getSongBoxValueApi(), null);
        songBoxApi.setOnCallBackListener(this);
        songBoxApi.startSearch();
    }

    private void findView(View v) {
        lv = (ListView) v.findViewById(R.id.lv);
        btnManager = (Button) v.findViewById(R.id.btn_manager);
        btnAdd = (Button) v.findViewById(R.id.btn_add);
        btnDelete = (Button) v.findViewById(R.id.btn_delete);
        cb = (CheckBox) v.findViewById(R.id.cb);

        btnManager.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
        btnDelete.setOnClickListener(this);

        lv.setOnItemClickListener(this);
        cb.setOnClickListener(this);
    }

    /**
     * One parsed song-list entry: the content type and the content id.
     */
    private class Channel {
        public int type;
        public int id;
    }

    // Parses a song list of the form "type:id;type:id;..."
    private List<Channel> getData(String songList) {
        String entries[] = songList.split(";");
        List<Channel> list = new ArrayList<>();
        // An empty string or a lone "0" means no channels and gives an empty list. Otherwise
        // "2:15;10:7" gives two entries, type 2 id 15 and type 10 id 7. A non-numeric part makes
        // Integer.parseInt throw, and an entry without a colon has no second part.
        if (!"".equals(songList)) {
            if (!"0".equals(songList)) {
                for (int x = 0; x < entries.length; x++) {
                    String parts[] = entries[x].split(":");
                    Channel c = new Channel();
                    c.type = Integer.parseInt(parts[0]);
                    c.id = Integer.parseInt(parts[1]);
                    list.add(c);
                }
            }
        }
        return list;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The active adapter decides the meaning of a tap: play the channel in the normal list, or
        // toggle its check mark in manage mode.
        if (lv.getAdapter() == adapter) {
            // Row 0 is the header and is always playable. Any other row maps to list index
            // position minus one, so tapping row 3 checks list.get(2). Rows whose title is one of
            // the placeholder "none" texts show that title as a toast instead of playing.
            if (position == 0) {
                startAction(position);
            } else if (position != 0 && !"NONE".equalsIgnoreCase(list.get(position - 1).title) && !"无".equals(list.get(position - 1).title) && !"无内容".equals(list.get(position - 1).title)) {
                Log.i("123", "position  " + position);
                startAction(position);
            } else {
                if (position != 0) {
                    ToastSNS.show(mActivity, list.get(position - 1).title);
                }
            }
        } else {
            // ManagerAdapter has no header row, so the position is the list index itself. A
            // missing key counts as unchecked, so the first tap stores true and the next stores
            // false.
            managerAdapter.map.put(position, !managerAdapter.map.containsKey(position) ? true : !managerAdapter.map.get(position));
            managerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the adapter row number, header 0 included, as the channel to play. The waiting dialog
     * it opens is dismissed when the device's action 104 message reaches the handler.
     */
    private void startAction(int position) {
        Log.i("123", " device == " + device);
        if (device != null) {
            Log.d(TAG, "device != null");
            device.cmdChannelPaly(position);
            showDialog();
            Log.i("123", "device.cmdChannelPaly(position);");
        } else {
            Log.d(TAG, "can not find device did is " + device);
        }
    }

    @Override
    public void getSongBoxValue(final String value) {
        Log.i("123", value);
        // the answer comes on the request's thread; the list the adapters show changes on the main thread
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshChannel(value);
            }
        });
    }

    /**
     * Runs on the main thread. A null mHandler means releaseResoucre has run, so an answer that
     * arrives after leaving changes nothing.
     */
    private void refreshChannel(String value) {
        if (mHandler == null) {
            return;
        }
        String index;
        // Falls back to device index 0 when the input map has no "show_device" entry.
        if (mPager.get("show_device") == null) {
            index = "0";
        } else {
            index = mPager.get("show_device");
        }
        // ret starts at 0, so a body that is not valid JSON still takes the success path and is
        // handed to DeviceBean as it is.
        int ret = 0;
        try {
            JSONObject json = new JSONObject(value);
            ret = json.optInt("ret");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The list is cleared and refilled in place so both adapters see the new items. Items
        // start with type and id only; their titles are filled in after the 0x99 message.
        if (ret == 0) {
            Log.d("123", "recevice songboxvalue" + value);
            bean = new DeviceBean(value, Integer.parseInt(index));
            list.clear();
            String songList = bean.configs.songlist;
            Log.i("123", "songlist " + songList);
            List<Channel> cList = getData(songList);
            for (int x = 0; x < cList.size(); x++) {
                ChannelItem item = new ChannelItem();
                item.position = cList.get(x).id;
                item.type = cList.get(x).type;
                list.add(item);
            }
            // 0x99 makes the handler redraw and resolve titles; 0x00 on failure makes it run a
            // user check request.
            mHandler.sendEmptyMessage(0x99);
        } else {
            Log.d("123", "ret != 0");
            mHandler.sendEmptyMessage(0x00);
        }
    }

    @Override
    public void onLeave() {
        super.onLeave();
        releaseResoucre();
    }

    /**
     * Removing callbacks with a null token drops every pending 0x99, 0x00 and 104 message. Setting
     * mHandler to null makes later song-box answers return early.
     */
    public void releaseResoucre() {
        if (device != null) {
            device.removeMsgListener(this);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (deleteWindow != null) {
            deleteWindow.dismiss();
        }
        if (device != null) {
            device.removeMsgListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
                add();
                break;
            // Select all marks every list index as checked. Unchecking empties the map, which
            // ManagerAdapter reads as every row unchecked. Both branches use managerAdapter, which
            // manager creates.
            case R.id.cb:
                if (cb.isChecked()) {
                    cb.setText(R.string.cancel);
                    for (int x = 0; x < list.size(); x++) {
                        managerAdapter.map.put(x, true);
                    }
                    managerAdapter.notifyDataSetChanged();
                } else {
                    cb.setText(R.string.check_all);
                    managerAdapter.map.clear();
                    managerAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.btn_manager:
                manager();
                break;
            case R.id.btn_delete:
                delete();
                break;
        }
    }

    /**
     * Finds each child view the first time its getter is called and caches it, so a recycled row
     * does not search its views again.
     */
    private class ViewHolder {
        private TextView tvTitle;
        private ImageView ivMore;

        private View root;
        private ImageView ivNum;
        private ImageView ivNum2;
        private ImageView ivPlay;
        private TextView tvSong;

        public ViewHolder(View root) {
            this.root = root;
        }

        public TextView gettvSong() {
            if (tvSong == null) {
                tvSong = (TextView) root.findViewById(R.id.tv_song);
            }
            return tvSong;
        }

        public ImageView getIvPlay() {
            if (ivPlay == null) {
                ivPlay = (ImageView) root.findViewById(R.id.iv_play);
            }
            return ivPlay;
        }

        public ImageView getIvNum() {
            if (ivNum == null) {
                ivNum = (ImageView) root.findViewById(R.id.iv_num);
            }
            return ivNum;
        }

        public ImageView getIvNum2() {
            if (ivNum2 == null) {
                ivNum2 = (ImageView) root.findViewById(R.id.iv_num2);
            }
            return ivNum2;
        }

        public TextView getTvTitle() {
            if (tvTitle == null) {
                tvTitle = (TextView) root.findViewById(R.id.tv_title);
            }
            return tvTitle;
        }

        public ImageView getivMore() {
            if (ivMore == null) {
                ivMore = (ImageView) root.findViewById(R.id.iv_more);
            }
            return ivMore;
        }
    }

    /**
     * Shows a header row for the collection followed by one row per list item, numbered by row
     * position. Its constructor also creates the fragment's mHandler.
     */
    private class ChannelAdapter extends BaseAdapter {
        private Context mContext;
        private List<ChannelItem> mList;
        private List<ViewHolder> holderList;

        public ChannelAdapter(Context mContext, List<ChannelItem> mList) {
            this.mContext = mContext;
            this.mList = mList;
            holderList = new ArrayList<>();
            // The handler is built with no looper argument, so it uses the looper of the thread
            // running the constructor, which is the thread running onViewCreated. It handles 0x99
            // (channels loaded), 0x00 (load failed) and 104 (now-playing changed).
            mHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 0x99) {
                        Log.d("123", "list " + list);
                        notifyDataSetChanged();
                        // With no channels configured the hot list is fetched, and its entries are
                        // added as type 10 items whose titles come straight from the parsed data.
                        if (list.size() == 0) {
                            // No channels configured: fill the list from the hot list
                            x.http().get(new RequestParams(ApiUtils.getHotListApi(LanguageUtils.isZh(getContext()))), new Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    infos = new ArrayList<>();
                                    MusicParser.parseRecommendMediaList(result, infos);
                                    for (int x = 0; x < infos.size(); x++) {
                                        ChannelItem item = new ChannelItem();
                                        item.position = infos.get(x).id;
                                        item.type = 10;
                                        item.title = infos.get(x).title;
                                        list.add(item);
                                    }
                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {

                                }

                                @Override
                                public void onCancelled(CancelledException cex) {

                                }

                                @Override
                                public void onFinished() {

                                }
                            });
                        } else {
                            // With channels present, each title is resolved, and then the device
                            // is asked for its current channel. Its reply comes back as an action
                            // 104 message.
                            setTitle();

                        }
                    } else if (msg.what == 0x00) {
                        Log.i("123", "msg.what == 0x00");
                        IHTAPIUserCheck check = new IHTAPIUserCheck(getActivity());
                        check.startSearch();
                    } else if (msg.what == 104) {
                        // Closes the waiting dialog opened by startAction and redraws, so the play
                        // marker moves to the row in showBean.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        adapter.notifyDataSetChanged();
                    }
                    // Returning false means the message is not marked as consumed here.
                    return false;
                }
            });
        }

        private void setTitle() {
            for (int x = 0; x < list.size(); x++) {
                downloadItem(list.get(x));
            }
            if (device != null) {
                device.cmdChannelShow();
            }
        }

        /**
         * Title lookup for items that are not type 10: first the user's favorites by type and id,
         * then the user's song menus by id, then, for type 2 only, the web song list, whose
         * "title" field is used. Items of other types with no match keep their title unset. Each
         * found title triggers a redraw.
         */
        private void downloadItem(final ChannelItem channelItem) {
            if (channelItem.type != 10) {
                MusicFavorInfo info = IHTUserMng.getInstance().findFavor(channelItem.type, channelItem.position);
                Log.i("123", "channelItem.position " + channelItem.position);
                Log.i("123", "info " + info);
                if (info == null) {
                    boolean isNull = true;
                    List<UserSongMenuItem> mSongMenuList = new ArrayList<>();
                    IHTUserMng.getInstance().getUserSongMenuList(mSongMenuList);
                    for (UserSongMenuItem userSongMenuItem : mSongMenuList) {
                        if (channelItem.position == userSongMenuItem.id) {
                            channelItem.title = userSongMenuItem.name;
                            adapter.notifyDataSetChanged();
                            isNull = false;
                            break;
                        }
                    }
                    if (isNull) {
                        if (channelItem.type == 2) {
                            x.http().get(new RequestParams(ApiUtils.getApiGeDanSongList("" + channelItem.position)), new Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        JSONObject obj = new JSONObject(result);
                                        String title = obj.optString("title");
                                        if (title != null) {
                                            channelItem.title = title;
                                            adapter.notifyDataSetChanged();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {

                                }

                                @Override
                                public void onCancelled(CancelledException cex) {

                                }

                                @Override
                                public void onFinished() {

                                }
                            });
                        }
                    }
                } else {
                    channelItem.title = info.title;
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Type 10 items come from the hot list, so the hot list is fetched again and
                // searched in its "rlist" array for an entry with the same id.
                x.http().get(new RequestParams(ApiUtils.getHotListApi(LanguageUtils.isZh(getContext()))), new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            JSONArray array = json.optJSONArray("rlist");
                            for (int x = 0; x < array.length(); x++) {
                                JSONObject obj = array.optJSONObject(x);
                                int id = obj.optInt("id");
                                if (id == channelItem.position) {
                                    channelItem.title = obj.optString("title") == null ? "无内容" : obj.optString("title");
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {

                    }

                    @Override
                    public void onCancelled(CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }
        }

        // One extra row at the top for "my collection"
        @Override
        public int getCount() {
            // For example three channels give four rows: the header and rows 1 to 3.
            return mList.size() + 1;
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
            // A recycled row already has its holder in its tag and its more-icon listener
            // attached; a new row gets both once.
            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.song_box_channel_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
                holderList.add(holder);
                holder.getivMore().setOnClickListener(listener);
            }
            // The row position is stored on the more icon at every bind, because recycled rows
            // change position; the click listener turns it back into a list index.
            holder.getivMore().setTag(position);
            // Row 12 shows imgs[2] as ones and imgs[1] as tens; the header row shows zero twice.
            holder.getIvNum().setImageResource(imgs[(position) % 10]);
            holder.getIvNum2().setImageResource(imgs[(position) / 10]);
            // The comparison uses the row position, header included, which is the same number
            // startAction sends to the device. A song text of "null" is replaced by the none_song
            // string and written back into showBean.
            if (showBean.channel == position) {
                holder.getIvPlay().setVisibility(View.VISIBLE);
                holder.gettvSong().setVisibility(View.VISIBLE);
                if ("null".equalsIgnoreCase(showBean.song)) {
                    showBean.song = getString(R.string.none_song);
                }
                holder.gettvSong().setText(showBean.song);
            } else {
                holder.gettvSong().setVisibility(View.GONE);
                holder.getIvPlay().setVisibility(View.GONE);
            }

            // -1 marks the header row, which has no list entry and no more menu.
            final int listIndex = position - 1;
            if (listIndex == -1) {
                holder.getTvTitle().setText(R.string.my_collection);
                // The ivMore field can be used directly here because getivMore was already called
                // for this holder just before.
                holder.ivMore.setVisibility(View.GONE);
            } else {
                holder.ivMore.setVisibility(View.VISIBLE);
                if (list.get(listIndex).type == 0) {
                    holder.getTvTitle().setText(R.string.none);
                }
                holder.getTvTitle().setText(list.get(listIndex).title);
            }

            return convertView;
        }

        /**
         * Handles the buttons of the more window for the list index in position. Delete removes
         * that item; select opens the selection screen with the index, device id and channel type;
         * show opens the channel show screen unless the item is a type 4 radio, which gets a
         * toast.
         */
        private View.OnClickListener itemsOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_delete:
                        if (position != -1) {
                            delete(list.get(position));
                        }
                        break;
                    case R.id.btn_select:
                        if (position != -1) {
                            Intent intent = new Intent(getContext(), ChannelSelectActivity.class);
                            intent.putExtra("position_by_cw", position);
                            intent.putExtra("show_device", ((Map<String, String>) getInputData()).get("show_device"));
                            intent.putExtra("channel_type", list.get(position).type);
                            startActivity(intent);
                        }
                        break;
                    case R.id.btn_show:
                        if (position == -1) {
                            Intent intent = new Intent(getContext(), ChannelShowActivity.class);
                            intent.putExtra("channel_show_type", 1);
                            intent.putExtra("channel_show_id", position);
                            intent.putExtra("show_device", ((Map<String, String>) getInputData()).get("show_device"));
                            startActivity(intent);
                        } else {
                            if (list.get(position).type == 4) {
                                ToastSNS.show(mActivity, R.string.this_is_a_radio);
                            } else {
                                Intent intent = new Intent(getContext(), ChannelShowActivity.class);
                                intent.putExtra("channel_show_type", list.get(position).type);
                                intent.putExtra("channel_show_id", list.get(position).position);
                                intent.putExtra("show_device", ((Map<String, String>) getInputData()).get("show_device"));
                                startActivity(intent);
                            }
                        }
                        break;
                }
                //隐藏弹出窗口
                moreWindow.dismiss();
            }
        };

        private View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the adapter row, so minus one gives the list index; the header
                // row's icon is hidden, and -1 opens nothing.
                position = (int) v.getTag() - 1;
                if (position != -1) {
                    showMoreWindow();
                }
            }
        };

        private void showMoreWindow() {
            // The window is created once and reused; its handler reads position when a button is
            // clicked, so it always acts on the row opened last.
            if (moreWindow == null) {
                moreWindow = new ChannelMoreWindow(mActivity, itemsOnClick);
            }
            moreWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }

        /**
         * Holders of all rows inflated so far, one per created view.
         */
        private List<ViewHolder> getHolder() {
            return holderList;
        }
    }

    private void add() {
        Intent intent = new Intent(getContext(), ChannelSelectActivity.class);
        // The next free index, list.size(), is passed so the chosen content is added after the
        // last channel, as type 10.
        intent.putExtra("position_by_cw", list.size());
        intent.putExtra("channel_type", 10);
        intent.putExtra("show_device", ((Map<String, String>) getInputData()).get("show_device"));
        startActivity(intent);
    }

    /**
     * Batch delete of the rows checked in ManagerAdapter, started from the delete window or the
     * delete button.
     */
    private void delete() {
        List<ChannelItem> items = new ArrayList<>();
        List<ChannelItem> change = new ArrayList<>();
        // Keep every channel that is not checked
        for (int x = 0; x < list.size(); x++) {
            if (managerAdapter.map.containsKey(x)) {
                if (!managerAdapter.map.get(x)) {
                    items.add(list.get(x));
                }
            } else {
                items.add(list.get(x));
            }
        }
        // Nothing checked means every item was kept, so the user is asked to select. For example
        // with five channels and indexes 1 and 3 checked, three items remain and only those are
        // sent.
        if (items.size() >= list.size()) {
            ToastSNS.show(mActivity, R.string.play_select);
        } else {
            change = items;

            String songList = changeChannel(change);
            // The local list is replaced only in the success callback, which runs on the main
            // thread, so a failed request leaves the shown list unchanged.
            IHTAPISelectorChannel api = new IHTAPISelectorChannel(mActivity, ApiUtils.channelChangeApi(Integer.parseInt(mPager.get("show_device")), songList), null);
            api.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                                              @Override
                                              public void onIHTCallEndInMain(IHTAPIBase searcher) {
                                                  ToastSNS.show(mActivity, R.string.delete_success);
                                                  list.clear();
                                                  list.addAll(items);
                                                  managerAdapter.map.clear();
                                                  if (device != null) {
                                                      device.cmdChannelRefresh();
                                                  }
                                                  adapter.notifyDataSetChanged();
                                                  managerAdapter.notifyDataSetChanged();
                                              }
                                          }

            );
            api.startSearch();
        }
    }

    /**
     * Removes the item from the list before the request is sent, then posts the remaining channels
     * to the server. The success callback clears check marks, redraws both views and asks the
     * device to refresh.
     */
    private void delete(ChannelItem item) {
        list.remove(item);
        String songList = changeChannel(list);
        IHTAPISelectorChannel api = new IHTAPISelectorChannel(mActivity, ApiUtils.channelChangeApi(Integer.parseInt(mPager.get("show_device")), songList), null);
        api.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                                          @Override
                                          public void onIHTCallEndInMain(IHTAPIBase searcher) {
                                              if (managerAdapter != null) {
                                                  managerAdapter.map.clear();
                                                  managerAdapter.notifyDataSetChanged();
                                              }
                                              adapter.notifyDataSetChanged();
                                              if (device != null) {
                                                  device.cmdChannelRefresh();
                                              }
                                              ToastSNS.show(mActivity, R.string.delete_success);
                                          }
                                      }

        );
        api.startSearch();

    }

    /**
     * Switches between the play list and the manage list. managerAdapter is created once and kept,
     * so check marks stay across switches until a delete clears them.
     */
    private void manager() {
        if (lv.getAdapter() == adapter) {
            if (managerAdapter == null) {
                managerAdapter = new ManagerAdapter();
            }
            btnManager.setText(R.string.cancel);
            // The delete window shows a delete button whose click goes to the batch delete through
            // listener.
            showDeleteWindow();
            btnAdd.setVisibility(View.GONE);

            cb.setVisibility(View.VISIBLE);
            lv.setAdapter(managerAdapter);
        } else {
            btnAdd.setVisibility(View.VISIBLE);
            cb.setVisibility(View.GONE);
            btnManager.setText(R.string.Management);
            if (deleteWindow != null) {
                deleteWindow.dismiss();
            }

            // The check map is kept, so returning to manage mode shows the same rows checked.
            lv.setAdapter(adapter);
        }
    }

    /**
     * The window is created once with listener and its title is set again each time it is shown.
     */
    private void showDeleteWindow() {
        if (deleteWindow == null) {
            deleteWindow = new FavorWindow(mActivity, listener);
        }
        deleteWindow.setTitle(getString(R.string.delete));
        deleteWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

    }

    private class ManagerAdapter extends BaseAdapter {
        /**
         * Maps list index to check state; a missing key means unchecked. select all fills it and a
         * delete empties it.
         */
        private Map<Integer, Boolean> map = new TreeMap<>();

        @Override
        public int getCount() {
            // No header row here, so rows are list indexes, and the shown numbers are position
            // plus one to match the numbering in ChannelAdapter.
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

        private class ViewHolder {
            private ImageView ivNum;
            private ImageView ivNum2;
            private TextView tvName;
            private CheckBox cb;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.song_box_channel_manager_list_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
                holder.ivNum = (ImageView) convertView.findViewById(R.id.iv_num);
                holder.ivNum2 = (ImageView) convertView.findViewById(R.id.iv_num2);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_title);
            }
            holder.cb.setChecked(map.containsKey(position) ? map.get(position) : false);
            holder.ivNum.setImageResource(imgs[(position + 1) % 10]);
            holder.ivNum2.setImageResource(imgs[(position + 1) / 10]);
            holder.tvName.setText(list.get(position).title);
            return convertView;
        }
    }

    // Builds the quoted song list "type:id;type:id", or "-1" when empty
    private String changeChannel(List<ChannelItem> change) {
        String songList;
        if (change.size() == 0) {
            songList = "-1";
        } else {
            StringBuilder sb = new StringBuilder();
            // Items (2,15) and (10,7) give "2:15;10:7" wrapped in double quotes, with no semicolon
            // after the last entry; an empty list gives the unquoted "-1".
            sb.append("\"");
            for (int x = 0; x < change.size(); x++) {
                if (x != change.size() - 1) {
                    sb.append(change.get(x).type + ":" + change.get(x).position + ";");
                } else {
                    sb.append(change.get(x).type + ":" + change.get(x).position);
                }
            }
            sb.append("\"");
            songList = sb.toString();
        }
        return songList;
    }

    @Override
    public void onFplayDeviceMsg(String msg, long fromdid) {
        Log.i("123", msg);
        try {
            JSONObject json = new JSONObject(msg);
            int action = json.optInt("action");
            if (action == 104) {
                showBean.parse(json);
                mHandler.sendEmptyMessage(104);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A single dialog is created on first use and shown again for each later play request.
     */
    private void showDialog() {
        if (dialog == null) {
            dialog = new DialogWaitting(getContext());
        }
        dialog.show();
    }

}
