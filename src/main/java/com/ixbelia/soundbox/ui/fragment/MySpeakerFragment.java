/*
 * Shows the speaker boxes held by a BoxMannger in a draggable, swipe-to-refresh list. Tapping a
 * box opens it, dragging one box onto another groups them, and long-pressing offers to ungroup.
 * Callbacks from the box manager, the device manager, EventBus and the refresh gesture become
 * messages on mHandler, which redraws the adapter, forwards playback, volume, seek and channel
 * commands to boxes, and stops the spinner. The isRefreshUI flag is shared by the handler, the
 * drag listener and the adapter, so redraws pause while a row is dragged. setMainFramgemnt must be
 * called before onViewCreated, which uses that parent.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbelia.fplay.conn.ConnectionType;
import com.ixbelia.fplay.device.BoxMannger;
import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.fplay.device.OnFplayDeviceMng;
import com.ixbelia.soundbox.adapter.BoxAdapter;
import com.ixbelia.soundbox.bean.HTBox;
import com.ixbelia.soundbox.bean.HTBoxMsg;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.onVolumeChange;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.DragSwipeRefreshLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the adapter's click and refresh-lock listener, the main activity's volume listener and a
 * device-manager listener all at once.
 */
public class MySpeakerFragment extends BaseFragment implements onVolumeChange,
        BoxAdapter.OnBoxItemClickListener, BoxAdapter.OnUIRefreshabelListener, OnFplayDeviceMng {
    private BoxAdapter mAdapter;
    private static final String TAG = "SpeakerFragment";
    private DragListView rvList;
    private RelativeLayout rlNoDevice;
    /**
     * Posted as an Integer through EventBus rather than through mHandler, and only updata reacts
     * to it.
     */
    public final static int MESSAGE_REFRESH_DEVICE = 0x1111;
    public final static int MESSAGE_CHANGE_VOLUME = 2070;
    public static final int MESSAGE_MOTIFY_PLAY = 2081;
    public final static int MESSAGE_CHANGE_SONG = 2082;
    public static boolean isRemote = false;
    /**
     * Time of the last list update the handler accepted or of the last unlock, used by the 4500 ms
     * unlock check.
     */
    private long lastRequestTime;
    private DragSwipeRefreshLayout srl;
    private static final int MESSAGE_UPDATE_USER_PLAY = 0x0811;
    private static final int MESSAGE_UPDATE_VOLUME = 0x0812;
    private static final int MESSAGE_SONG_MSG_GET = 0x0810;
    private static final int MESSAGE_SET_VOLUME = 0x0813;
    /**
     * Sent 5000 ms after each updateData call so the refresh spinner stops even if no result comes
     * back.
     */
    private static final int UPDATE_TIMEOUT = 4102;
    private static final int MESSAGE_SET_REFRESH_ENABLE = 0x0817;
    /**
     * While false, incoming list updates are not drawn and pull-to-refresh is disabled.
     */
    private boolean isRefreshUI = true;

    public static final int MESSAGE_CHANGE_SOUNDCHANNEL = 2073;
    private static final int MESSGE_UPDATE_DEVICE = 2083;
    public static final int MESSAGE_SEEK = 2080;
    /**
     * A value of -1 means no drag source, and targetPosition uses -1 for no target.
     */
    public int dragPositioin = -1;
    public int targetPosition = -1;
    public long dragDid;
    public long targetDid;
    private Dialog mDialog;
    // 设备管理器
    private BoxMannger boxMannger;

    public static final int MESSGE_GET_STATUS = 0x818;
    public static boolean devUpdating = false;

    //获取主框架
    private SpeakerFragment mainFragment;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment, so every
     * case below runs there and can touch views.
     */
    private Handler mHandler = new Handler() {
        HTBoxMsg box;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SONG_MSG_GET:
                    // Redraws are dropped while locked, so a drag's rows are not rebound under the
                    // finger.
                    if (isRefreshUI) {
                        lastRequestTime = System.currentTimeMillis();
                        // An arg1 of 0 means boxes were added or removed, so the empty-state view
                        // is recomputed as well.
                        if (0 == msg.arg1) {
                            LogUtils.d(MySpeakerFragment.class, "update all");
                            if (boxMannger.getHTBoxList().size() == 0) {
                                rlNoDevice.setVisibility(View.VISIBLE);
                            } else {
                                rlNoDevice.setVisibility(View.GONE);
                            }
                            mAdapter.notifyDataSetChanged();
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // If the lock is left on, a later update unlocks it: locked at t=0 with
                        // lastRequestTime 0, an update at t=5000 gives 5000 > 4500 and sends
                        // MESSAGE_SET_REFRESH_ENABLE.
                        if (System.currentTimeMillis() - lastRequestTime > 4500) {
                            lastRequestTime = System.currentTimeMillis();
                            sendEmptyMessage(MESSAGE_SET_REFRESH_ENABLE);
                        }
                    }
                    break;
                case MESSAGE_SET_REFRESH_ENABLE:
                    isRefreshUI = true;
                    srl.setEnabled(true);
                    break;
                // Expects obj to be a Boolean group flag, arg1 the box id and arg2 the volume, and
                // does nothing if obj is null or no box has that id.
                case MESSAGE_CHANGE_VOLUME:
                    if (msg.obj != null) {
                        boolean isGroup = (Boolean) msg.obj;
                        box = boxMannger.findBox(msg.arg1);
                        if (box != null) {
                            if (isGroup) {
                                boxMannger.setGroupVolume(msg.arg1, msg.arg2);
                            } else {
                                box.setVolume(msg.arg2);
                            }
                        }
                    }
                    break;
                case MESSAGE_MOTIFY_PLAY:
                    // arg1 is a list index here, not an id, and true means the box is currently
                    // playing, so it is paused. obj must be a Boolean.
                    boolean isPlay = (Boolean) msg.obj;
                    if (isPlay) {
                        boxMannger.getHTBoxList().get(msg.arg1).getDefaultBox().pause();
                    } else {
                        boxMannger.getHTBoxList().get(msg.arg1).getDefaultBox().resume();
                    }
                    break;
                case MESSGE_GET_STATUS:
                    LogUtils.d(MySpeakerFragment.class, "request status");
                    boxMannger.requestBoxStatus();
                    //1200毫秒重复请求一次
                    removeMessages(MESSGE_GET_STATUS);
                    mHandler.sendEmptyMessageDelayed(MESSGE_GET_STATUS, 1200);
                    break;
                case MESSAGE_CHANGE_SONG:
                    // arg2 is the list index and arg1 == 1 selects next, so any other arg1 plays
                    // the previous song.
                    int boxposition = msg.arg2;
                    boolean isNext = (msg.arg1 == 1);
                    if (isNext) {
                        boxMannger.getHTBoxList().get(boxposition).getDefaultBox().playNext();
                    } else {
                        boxMannger.getHTBoxList().get(boxposition).getDefaultBox().playPre();
                    }
                    break;
                case MESSAGE_SEEK:
                    // arg1 is the box id and arg2 the position passed to seekPosition.
                    int index = msg.arg2;
                    HTBoxMsg htBoxMsg = boxMannger.findBox(msg.arg1);
                    if (htBoxMsg != null) {
                        htBoxMsg.seekPosition(index);
                    }
                    break;
                case MESSAGE_CHANGE_SOUNDCHANNEL:
                    HTBoxMsg htBox = boxMannger.findBox(msg.arg1);
                    if (htBox != null) {
                        htBox.changeSoundChannel();
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case MESSGE_UPDATE_DEVICE:
                    // boxMannger is only assigned in onViewCreated, so device updates arriving
                    // earlier are ignored.
                    if (!(boxMannger == null)) {
                        updateData();
                    }
                    break;
                case UPDATE_TIMEOUT:
                    srl.setRefreshing(false);
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_speaker, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // The listener turns every box change into MESSAGE_SONG_MSG_GET: addandremove gives arg1 0
        // for a full update, otherwise 1. The position array is attached but the handler does not
        // read it.
        boxMannger = new BoxMannger(getActivity(), new BoxMannger.OnBoxMsgListener() {
            @Override
            public void onBoxMsgChange(int[] position, boolean addandremove) {
                if (mHandler != null) {
                    Message message = mHandler.obtainMessage();
                    message.what = MESSAGE_SONG_MSG_GET;
                    if (addandremove) {
                        message.arg1 = 0;
                    } else {
                        message.arg1 = 1;
                    }
                    if (position != null) {
                        message.obj = position;
                    }
                    mHandler.sendMessage(message);
                }
            }
        }, mHandler);
        rvList = view.findViewById(R.id.dv_list);
        rlNoDevice = view.findViewById(R.id.rl_no_device);
        srl = view.findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.myred);
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvList.setDragListListener(new BoxDragListListener());
        //设置是否支持在拖拽的时候交换位置
        rvList.setDisableReorderWhenDragging(true);
        //设置是否支持横向拖拽
        rvList.setCanDragHorizontally(false);
        //设置拖拽超出范围的监听
        rvList.setDragOverListener(new DragListView.DragOverListener() {
            @Override
            public void onItemDragOver(int position) {
                targetPosition = position;
                if (targetPosition != dragPositioin) {
                    targetPosition = position;
                    targetDid = boxMannger.getHTBoxList().get(position).getDefaultBox().did;
                    String device = boxMannger.getHTBoxList().get(targetPosition).getDefaultBox().deviceName;
                    String tips = String.format(MySpeakerFragment.this.getString(R.string.release_to_group), device);
                    ToastSNS.show(MySpeakerFragment.this.getActivity(), tips);
                }
            }
        });
        // The adapter is given the manager's own list, so the cast requires getHTBoxList to return
        // an ArrayList, and manager changes appear after notifyDataSetChanged.
        mAdapter = new BoxAdapter(getActivity(), (ArrayList<HTBox>) boxMannger.getHTBoxList(), R.id.box, true);
        mAdapter.setBoxMannger(boxMannger);
        mAdapter.setOnBoxItemClick(this);
        mAdapter.setUIFreshListener(this);
        rvList.setAdapter(mAdapter, true);
        srl.setScrollingView(rvList.getRecyclerView());
        // mainFragment must already be set, otherwise this throws. Data is reloaded whenever the
        // parent reports a return to this fragment.
        mainFragment.setOnBack(new SpeakerFragment.CallBack() {
            @Override
            public void back(Fragment fragment) {
                if (fragment == MySpeakerFragment.this) {
                    updateData();
                }
            }
        });
        getMainActivity().registerVolumeListener(this);
        // Paired with the unregister in onDestroyView, so EventBus events arrive only while the
        // view exists.
        EventBus.getDefault().register(this);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                updateData();
            }
        });
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    public void setMainFramgemnt(SpeakerFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    @Override
    public void onBoxItemClick(long did) {
        // Opens SongBoxMainFragment with the box id passed as a string.
        getContext().pushFragmentToBackStack(SongBoxMainFragment.class, String.valueOf(did),this);
    }

    @Override
    public void onBoxLongClick(long did) {
        showUngroupDialog(did);
    }

    /**
     * Lets the adapter lock or unlock list redraws and pull-to-refresh, like a drag does.
     */
    @Override
    public synchronized void SetUIFreshable(boolean isRefreshable)
    {
        isRefreshUI = isRefreshable;
        srl.setEnabled(isRefreshable);
    }

    @Override
    public void OnFplayDeviceUpdate(long did, ConnectionType conntype, boolean badd, FplayDevice dev) {
        if (mHandler != null) {
            this.mHandler.sendEmptyMessage(MESSGE_UPDATE_DEVICE);
            Log.d("xwk_test","device change");
        }
    }

    /**
     * Freezes refresh for the duration of a drag and turns a drop onto another row into a grouping
     * request.
     */
    class BoxDragListListener implements DragListView.DragListListener {

        @Override
        public void onItemDragStarted(int position) {
            srl.setEnabled(false);
            isRefreshUI = false;
            // The target is reset so a drop that never passes over another row does nothing.
            targetPosition = -1;
            dragPositioin = position;
            dragDid = boxMannger.getHTBoxList().get(position).getDefaultBox().did;
            ToastSNS.show(MySpeakerFragment.this.getActivity(), MySpeakerFragment.this.getString(R.string.try_group));
        }

        @Override
        public void onItemDragging(int itemPosition, float x, float y) {
        }

        @Override
        public void onItemDragEnded(int fromPosition, int toPosition) {
            isRefreshUI = true;
            srl.setEnabled(true);
            // Moved rows are not rebound, so their buttons would still carry their old positions.
            mAdapter.notifyDataSetChanged();
            LogUtils.d(BoxAdapter.class, "");
            // Example: drag row 2 onto row 0, giving dragPositioin 2 and targetPosition 0, so the
            // two box ids are grouped, or a warning is shown if their local connection check
            // fails.
            if (targetPosition != dragPositioin && targetPosition >= 0 && dragPositioin >= 0) {
                //用于检测两个设备的连接方式
                if (!boxMannger.CheckNearConnAvailable(targetDid, dragDid)) {
                    showWarningDialog();
                } else {
                    startGroup();
                }
            }
        }
    }

    /**
     * Sends target and dragged ids in that order, then clears all drag state to -1 so the next
     * drag starts fresh.
     */
    private void startGroup() {
        boxMannger.startGroup(targetDid, dragDid);
        targetPosition = -1;
        dragPositioin = -1;
        targetDid = -1;
        dragDid = -1;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The dialog is built once and reused, and both buttons only dismiss it, so grouping does not
     * proceed after this warning.
     */
    public void showWarningDialog() {
        if (mDialog == null) {
            mDialog = new Dialog(getContext(), R.style.draw_dialog);
            mDialog.setContentView(View.inflate(getActivity(), R.layout.dialog_delete_clock, null));
            TextView tvTitle = (TextView) mDialog.findViewById(R.id.tv_title);
            TextView tvInfo = (TextView) mDialog.findViewById(R.id.tv_info);
            Button btnYes = (Button) mDialog.findViewById(R.id.btn_confirm);
            ImageView btnNO = (ImageView) mDialog.findViewById(R.id.iv_close);
            tvTitle.setText(getString(R.string.wornings));
            tvInfo.setText("主设备局域网连接丢失,组网之后从设备可能无法正常工作,请连接同一Wi-Fi在进行尝试?");
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
            btnNO.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
        }
        mDialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        FplayDeviceMng.getInstance().registerListener(this);
        getMainActivity().stopRequestPosition();
        updateData();
        boxMannger.getStatus();
    }

    /**
     * Every call queues its own 5000 ms timeout, so the spinner is cleared even when refreshBox
     * produces no update.
     */
    public void updateData()
    {
        if(mHandler != null)
        {
            this.mHandler.sendEmptyMessageDelayed(MySpeakerFragment.UPDATE_TIMEOUT,5000);
        }
        boxMannger.refreshBox();
    }

    //收到此来进行对设备和规定进行更新
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updata(Integer msg)
    {
        if(MESSAGE_REFRESH_DEVICE == msg)
        {
            updateData();
        }
    }

    /**
     * A new dialog is built on each long press, and findBox must find the id, because its device
     * name is read without a null check.
     */
    private void showUngroupDialog(long did)
    {
        LogUtils.i(MySpeakerFragment.class,"getBack did " + did);
        final long tDid = did;
        final Dialog dialog = new Dialog(getContext(), R.style.draw_dialog);
        dialog.setContentView(R.layout.dialog_group);
        TextView tv = (TextView) dialog.findViewById(R.id.tv);
        tv.setText(getResources().getString(R.string.removegroup) + boxMannger.findBox(did).deviceName);
        TextView btnYes = (TextView) dialog.findViewById(R.id.btn_yes);
        TextView btnNo = (TextView) dialog.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.i(MySpeakerFragment.class, "onClick did " + tDid);
                dialog.dismiss();
                // The group item is removed before the redraw so the list reflects the ungrouped
                // box.
                boxMannger.removeGroupItem(tDid);
                mAdapter.notifyDataSetChanged();
            }
        });
        dialog.show();
    }

    /**
     * Returns true only when an active network exists, is connected, is in the CONNECTED state and
     * reports itself available. A missing ConnectivityManager gives false.
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            // 获取NetworkInfo对象
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return networkInfo.isAvailable();
                }
            }
        }
        return false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        FplayDeviceMng.getInstance().removeListener(this);
        getMainActivity().startGetPosition();
        Log.d(TAG, "do on destroy....");
        if (mHandler != null) {
            // Clearing every pending message stops the 1200 ms status poll and any queued timeouts
            // from running after destruction.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (boxMannger != null) {
            // The manager is released last, after the handler can no longer call into it.
            boxMannger.release();
        }
    }


    @Override
    public void onPhoneVolumeChange(int volume) {
        if (this.mHandler != null) {

        }

    }
}
