/*
 * Lists TuneIn radio entries of one type id in pages of 20 and plays a tapped entry. onViewCreated
 * sets up the adapter and a scroll listener once per view, while onStart resets to page 1 and
 * fetches again. Reaching the bottom fetches the next page, and isDownLoading allows one request
 * at a time. Each reply is parsed by MusicParser into infoList, which both the adapter and
 * playback read. A tap goes through mHandler in two steps: choose a device, by dialog or index 0,
 * then play infoList from the tapped position on it.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.adapter.TuneinRadioAdapter;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.DisplayDevice;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

@SuppressLint("ValidFragment")
public class BaseTuneinRadioFragment extends BaseFragment implements TuneinRadioAdapter.onCallBack {
    private TuneinRadioAdapter mAdapter;
    /**
     * Type id sent with every page request.
     */
    private int typeId;
    /**
     * 1-based page number, advanced only after a non-null reply.
     */
    private int offset;
    private static final int DEFAULT_SIZE = 20;
    /**
     * Set before a request and cleared in onSuccess and onFinished, so scrolling during a request
     * starts no second one.
     */
    private boolean isDownLoading = false;
    /**
     * Null until the first non-null reply arrives.
     */
    private List<MusicSongInfo> infoList;
    public BaseTuneinRadioFragment(int id){
        typeId = id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_recycle_view,null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.simple_recycle);
        mAdapter = new TuneinRadioAdapter(getActivity());
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(mAdapter);
        mAdapter.setOnCallBack(this);
        // Added once per view here, not in onStart, so restarts do not stack listeners.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // load the next page once the list is scrolled to its end
                if(isSlideToBottom(recyclerView)){
                    goDownData();
                }
            }
        });
    }

    protected boolean isSlideToBottom(RecyclerView recyclerView) {
        // True when visible height plus scrolled distance reaches the full content height, e.g.
        // 600 + 1400 >= 2000; a list that fits on screen meets this without scrolling.
        if (recyclerView != null && recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset() >= recyclerView.computeVerticalScrollRange()) {
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        initData();
    }

    private void initData() {
        // Paging starts again at page 1 on every start.
        offset = 1;
        // Empties the shown list before fetching again so old entries vanish at once; on the first
        // start infoList is null and this is skipped.
        if (infoList != null) {
            infoList.clear();
            mAdapter.refreshData(infoList);
            mAdapter.notifyDataSetChanged();
        }
        goDownData();
    }

    public void goDownData() {
        if (!isDownLoading) {
            isDownLoading = true;
            // The request is built from the type id, the page size of 20 and the current page
            // number.
            RequestParams params = new RequestParams(ApiUtils.getTuneinRadioByType(typeId,DEFAULT_SIZE,offset));
            params.setAutoResume(true);
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    isDownLoading = false;
                    LogUtils.d(BaseTuneinRadioFragment.class,"type id :"+typeId+"resulst is "+result);
                    // A null reply leaves offset as it was, so the next request asks for the same
                    // page again.
                    if(result!=null){
                        if(infoList == null){
                            infoList = new ArrayList<MusicSongInfo>();
                        }
                        // infoList is handed to the parser to be filled in place and then given to
                        // the adapter.
                        MusicParser.paraseTuneinRadio(result, infoList);
                        LogUtils.d(BaseTuneinRadioFragment.class,"info list size is "+infoList.size());
                        mAdapter.refreshData(infoList);
                        mAdapter.notifyDataSetChanged();
                        offset++;
                    }
                }

                // Errors and cancels leave offset unchanged, so the next scroll to the bottom
                // retries the same page.
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {
                    // Clears the guard after errors and cancels too, where onSuccess does not run.
                    isDownLoading = false;
                }
            });
        }
    }
    /**
     * Passed to playSong; every tap sets it to false.
     */
    private Boolean mIsPlayAll;
    /**
     * Tapped row, kept in a field because the message carries no position.
     */
    private int mCurrentPosition;
    private static final int MESSAGE_PREPARE_PLAY_SONG = 1;
    private static final int MESSAGE_START_PLAY = 2;
    private MusicPlayUtils mPlayUtil;
    @Override
    public void onItemClick(int position) {
        mIsPlayAll = false;
        mCurrentPosition = position;
        mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
    }
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MESSAGE_PREPARE_PLAY_SONG:
                    LogUtils.d(IheartRadioTrackFragment.class,"play song index:"+mCurrentPosition);
                    if(mPlayUtil == null){
                        mPlayUtil = new MusicPlayUtils(getActivity(),mHandler,MESSAGE_START_PLAY);
                    }
                    // With a valid device MusicPlayUtils shows its chooser; otherwise a
                    // MESSAGE_START_PLAY with device index 0 is sent at once.
                    if(mPlayUtil.isDeviceValid()){
                        mPlayUtil.showPlayDialog();
                    }else{
                        Message playMsg = obtainMessage();
                        playMsg.arg1 = 0;
                        playMsg.what = MESSAGE_START_PLAY;
                        sendMessage(playMsg);
                    }
                    break;
                case MESSAGE_START_PLAY:
                    // arg1 holds the device index, from the chooser or the fallback above.
                    DisplayDevice dev = mPlayUtil.getCurrentDevice(msg.arg1);
                    FplayDevice fplayDevice = FplayDeviceMng.getInstance().GetDeviceByID(dev.getDid());
                    // A known device with no Fn connection gets a toast instead of playback; a
                    // null device still goes to playSong.
                    if (fplayDevice != null&&fplayDevice.getFnconnection() == null) {
                        ToastSNS.show(getActivity(), "CAN'T PULL A LOCAL SONG IN REMOTE WAY!!!");
                    } else {
                        mPlayUtil.playSong(infoList,mCurrentPosition,msg.arg1,mIsPlayAll);
                    }
                    break;
            }
        }
    };
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Drops queued messages so no playback starts after the fragment is destroyed.
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
