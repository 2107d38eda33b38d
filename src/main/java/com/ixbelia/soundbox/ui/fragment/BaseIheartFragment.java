/*
 * Shows iHeart stations for the genre id given to the constructor, page by page, and plays a
 * tapped station. Each start resets the page number and adapter and requests the first page;
 * scrolling to the bottom requests the next one, and isDownloading keeps only one request in
 * flight. Replies are parsed from JSON into MusicSongInfo entries appended to list, which the
 * adapter shows. A tap posts MESSAGE_PREPARE_PLAY_SONG to mHandler, which shows a device dialog
 * through MusicPlayUtils or goes straight on with device index 0. MusicPlayUtils is built with
 * mHandler and MESSAGE_START_PLAY, and that message reads the device index from arg1 before
 * playing.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.adapter.IhearTrackAdapter;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.DisplayDevice;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

@SuppressLint("ValidFragment")
public class BaseIheartFragment extends Fragment implements IhearTrackAdapter.onCallBack {
    private RecyclerView rvIheartTrack;
    private IhearTrackAdapter mTrackAdapter;
    /**
     * Stations from all pages loaded since the last start; created on the first non-empty reply,
     * so it is null until then.
     */
    private List<MusicSongInfo> list;
    private PopupWindow window;
    private boolean isEditAll;
    /**
     * 1-based page number sent with each request; it goes up after every successful reply, even an
     * empty one.
     */
    private int offset;
    /**
     * Page size sent with every request.
     */
    private static final int PAGE_MAX = 20;
    private static final int MESSAGE_PREPARE_PLAY_SONG = 1;
    private static final int MESSAGE_START_PLAY = 2;
    private Boolean mIsPlayAll;
    /**
     * Tapped row, kept in a field because the message sent by onItemClick carries no position.
     */
    private int mCurrentPosition;
    private MusicPlayUtils mPlayUtil;
    /**
     * Genre id sent with every page request.
     */
    int genersid;

    public BaseIheartFragment(int genersid) {
        this.genersid = genersid;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_recycle_view, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }


    private GridView gvProvince;


    private void initView(View view) {
        rvIheartTrack = (RecyclerView) view.findViewById(R.id.simple_recycle);
    }

    @Override
    public void onStart() {
        super.onStart();
        initData();
    }

    private void initData() {
        // Paging starts again at page 1 on every start.
        offset = 1;
        // Drops stations from the previous start so the first page is not added after the old
        // pages.
        if (list != null) {
            list.clear();
        }
        rvIheartTrack.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets list as it is now, which is null before the first reply; later replies
        // pass it the list through refreshData.
        mTrackAdapter = new IhearTrackAdapter(getActivity(), list);
        mTrackAdapter.setOnCallBack(this);
        rvIheartTrack.setAdapter(mTrackAdapter);
        // The first page is requested before the scroll listener exists, so only later pages come
        // from scrolling.
        getStationByGenres(genersid);
        // Each start adds a new listener, so the old ones are removed first or every scroll would
        // fire one request per earlier start.
        rvIheartTrack.clearOnScrollListeners();
        rvIheartTrack.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // load the next page once the list is scrolled to its end
                if (isScrollToBottom(recyclerView)) {
                    getStationByGenres(genersid);
                }
            }
        });
    }

    private boolean isScrollToBottom(RecyclerView view) {
        // True when visible height plus scrolled distance reaches the full content height, e.g.
        // extent 800 plus offset 1200 against range 2000. A list short enough to fit on screen
        // meets this at offset 0.
        if (view != null && view.computeVerticalScrollExtent() + view.computeVerticalScrollOffset() >= view.computeVerticalScrollRange()) {
            return true;
        }
        return false;
    }

    /**
     * Set before a request and cleared in onSuccess and onFinished, so scrolls during a request
     * start no second one.
     */
    boolean isDownloading = false;

    private void getStationByGenres(int id) {
        if (!isDownloading) {
            isDownloading = true;
            // The country is fixed; the genre id, page size 20 and current offset select the page.
            String url = ApiUtils.getIheartRadioApi("United States", id, PAGE_MAX, offset);
            LogUtils.d(IheartRadioTrackFragment.class, "url is :" + url);
            RequestParams params = new RequestParams(url);
            params.setAutoResume(true);
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    LogUtils.d(IheartRadioTrackFragment.class, "result" + result);
                    // Cleared here as well as in onFinished, so the guard is already free while
                    // this reply is being shown.
                    isDownloading = false;
                    // Advanced before the empty check, so an empty reply still moves on to the
                    // next page.
                    offset++;
                    if (result != null && result != null && !result.isEmpty()) {
                        if (list == null) {
                            list = new ArrayList<MusicSongInfo>();
                        }
                        // Parsed stations are appended to the existing list, so pages pile up in
                        // order.
                        parasIheartRadioList(result, list);
                        LogUtils.d(IheartRadioTrackFragment.class, "list size :" + list.size());
                        mTrackAdapter.refreshData(list);
                        mTrackAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    LogUtils.d(IheartRadioTrackFragment.class, "request error");
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    LogUtils.d(IheartRadioTrackFragment.class, "request cancle");
                }

                @Override
                public void onFinished() {
                    LogUtils.d(IheartRadioTrackFragment.class, "request finish");
                    isDownloading = false;
                }
            });
        }
    }

    /**
     * Expects an object with a numeric ret, whose value is not used, and an array res, and appends
     * one entry per element of res. A missing ret, res or std throws JSONException, which is
     * printed. Entries added before the throw stay in the list.
     */
    public void parasIheartRadioList(String raw, List<MusicSongInfo> list) {
        if (list != null) {
            try {
                JSONObject json = new JSONObject(raw);
                json.getInt("ret");
                JSONArray res = json.getJSONArray("res");
                if (res != null) {
                    for (int i = 0; i < res.length(); i++) {
                        MusicSongInfo info = new MusicSongInfo();
                        JSONObject obj = res.getJSONObject(i);
                        // std is required through getInt, while the text fields use optString and
                        // become an empty string when absent.
                        int std = obj.getInt("std");
                        info.name = obj.optString("title");
                        info.compose = obj.optString("subtitle");
                        info.posters = obj.optString("image");
                        // Each station gets exactly one resource, whose url is the orgurl field.
                        MusicResourceInfo resource = new MusicResourceInfo();
                        resource.url = obj.optString("orgurl");
                        info.reses.add(resource);
                        // 12 is the same code the favorites screen uses for iHeart radio.
                        info.type = 12;
                        info.id = std;
                        list.add(info);

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (mHandler != null) {
            mIsPlayAll = false;
            mCurrentPosition = position;
            mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, and
     * both play steps run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_PREPARE_PLAY_SONG:
                    LogUtils.d(IheartRadioTrackFragment.class, "play song index:" + mCurrentPosition);
                    if (mTrackAdapter != null) {
                        mTrackAdapter.updatePlayIndex(mCurrentPosition);
                    }
                    isEditAll = false;
                    if (mPlayUtil == null) {
                        mPlayUtil = new MusicPlayUtils(getActivity(), mHandler, MESSAGE_START_PLAY);
                    }
                    // With a valid device MusicPlayUtils shows its chooser; otherwise playback
                    // goes straight to device index 0 through a MESSAGE_START_PLAY message.
                    if (mPlayUtil.isDeviceValid()) {
                        mPlayUtil.showPlayDialog();
                    } else {
                        Message playMsg = obtainMessage();
                        playMsg.arg1 = 0;
                        playMsg.what = MESSAGE_START_PLAY;
                        sendMessage(playMsg);
                    }
                    break;
                case MESSAGE_START_PLAY:
                    // arg1 is the device index, either from the chooser or 0 from the path above.
                    DisplayDevice dev = mPlayUtil.getCurrentDevice(msg.arg1);
                    FplayDevice fplayDevice = FplayDeviceMng.getInstance().GetDeviceByID(dev.getDid());
                    // A known device with no Fn connection gets a toast instead of playback; an id
                    // with no device, which gives null, still goes to playSong.
                    if (fplayDevice != null&&fplayDevice.getFnconnection() == null) {
                        ToastSNS.show(getActivity(), "CAN'T PULL A LOCAL SONG IN REMOTE WAY!!!");
                    } else {
                        mPlayUtil.playSong(list, mCurrentPosition, msg.arg1, mIsPlayAll);
                    }
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Dropping queued messages stops the handler from starting playback after the fragment
            // is destroyed.
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
