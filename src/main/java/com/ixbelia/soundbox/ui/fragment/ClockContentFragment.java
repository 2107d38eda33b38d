/*
 * Lists the audio files stored locally on one playback device, fetched from that device page by
 * page, and lets the user pick one to go back with. onViewCreated builds the list and adapter,
 * then init looks up the device by the id passed as input data, registers this fragment for device
 * messages and asks for the first page. Each action 402 reply is parsed off the main thread and
 * appended to the shared list on the main thread. A further page is requested until the list
 * reaches the reported total. The listener is removed in onStop.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.fplay.device.OnFplayDevice;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.adapter.ClockContentAdapter;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.DensityUtil;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.SpaceItemDecoration;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ClockContentFragment extends BaseFragment implements OnFplayDevice {

    private RecyclerView mRecyclerView;
    private ClockContentAdapter adapter;
    /**
     * All songs received so far across every page; the adapter holds this same list, so appending
     * here and calling notifyDataSetChanged is how new pages appear.
     */
    private List<MusicSongInfo> list;
    /**
     * Song count reported by the latest 402 reply; written on the io thread inside the map step
     * and read on the main thread to decide whether another page is needed.
     */
    private int total;
    private FplayDevice device;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clock_content, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(view, MODE_TEXT, R.string.clock_play_content);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycle);
        list = new ArrayList<>();
        adapter = new ClockContentAdapter(getActivity(), list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil.dip2px(getContext(), 1)));
        mRecyclerView.setAdapter(adapter);
        // Tapping any row just pops this fragment off the back stack; the tapped position is not
        // used here.
        adapter.setOnClickContentItemClick(new ClockContentAdapter.OnClockContentItemClick() {
            @Override
            public void onItemClick(int position) {
                getContext().onBackPressed();
            }
        });
        init();
    }

    private void init() {
        // Input data must be a String holding a decimal device id; anything else fails here with a
        // ClassCastException or NumberFormatException.
        int mDid = Integer.valueOf((String) getInputData());
        device = FplayDeviceMng.getInstance().GetDeviceByID(mDid);
        if (device != null) {
            device.registerMsgListener(this);
            // Offset 0 asks for the first page; later pages are requested from onFplayDeviceMsg
            // using the current list size as the offset.
            device.cmdQueryLocalList(0);
        } else {
            ToastSNS.show(getContext(),com.ixbelia.soundbox.ui.R.string.device_offline);
        }
    }

    @Override
    public void onFplayDeviceMsg(String msg, long fromdid) {
        try {
            JSONObject jsonObj = new JSONObject(msg);
            // Only action 402 is handled and other actions are ignored; a missing or non-integer
            // "action" throws JSONException, which the outer catch logs.
            switch (jsonObj.getInt("action")) {
                case 402:
                    LogUtils.i(ClockContentFragment.class,msg);
                    // JSON parsing runs on the io scheduler and the parsed list is delivered on
                    // the main thread, where the adapter may be touched.
                    Observable.just(jsonObj).map(new Func1<JSONObject, List<MusicSongInfo>>() {
                        @Override
                        public List<MusicSongInfo> call(JSONObject reply) {
                            List<MusicSongInfo> list = new ArrayList<>();
                            try {
                                total = reply.optInt("total");
                                JSONArray jsonArray = reply.optJSONArray("songs");
                                // A missing "songs" array gives an empty list; a parse error
                                // partway through keeps the songs parsed before it.
                                for (int idx = 0; jsonArray != null && idx < jsonArray.length(); idx++) {
                                    jsonArray.getJSONObject(idx).toString();
                                    MusicSongInfo sInfo = new MusicSongInfo();
                                    sInfo.parse(jsonArray.getJSONObject(idx));
                                    list.add(sInfo);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return list;
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<List<MusicSongInfo>>() {
                                @Override
                                public void call(List<MusicSongInfo> list) {
                                    // Example: total is 25 and the first reply brings 10 songs, so
                                    // the list holds 10 and offset 10 is requested; after 10 more,
                                    // offset 20; after the last 5 the size equals 25 and paging
                                    // stops.
                                    if (list != null && list.size() != 0) {
                                        ClockContentFragment.this.list.addAll(list);
                                        if (ClockContentFragment.this.list.size() < total) {
                                            device.cmdQueryLocalList(ClockContentFragment.this.list.size());
                                        }
                                        adapter.notifyDataSetChanged();
                                    } else {
                                       // Any empty page shows the not-found toast, including an
                                       // empty page after earlier pages did arrive.
                                       ToastSNS.show(getContext(),com.ixbelia.soundbox.ui.R.string.not_find_sdk_music);
                                    }
                                }
                            });
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (device != null) {
            // After this, device replies no longer reach this fragment.
            device.removeMsgListener(this);
        }
    }

    @Override
    public void onLeave() {
        super.onLeave();

    }
}
