/*
 * Shows the songs stored on a device's SD card, fetched page by page over the device message
 * channel, and lets the user play or delete them. onStart resolves the device from the fragment's
 * input data, registers this fragment as its listener and asks for the list from offset 0.
 * onFplayDeviceMsg appends each page to mSongList and asks for the next offset until the total is
 * reached, then posts to mHandler, which refreshes the adapter. Management mode, toggled by
 * manager(), turns item taps from playing into marking, with marks kept in the adapter's map keyed
 * by list position. The bottom edit window plays or deletes the marked songs.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.fplay.device.OnFplayDevice;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.adapter.SDCardAdapter;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.onPlayerMsgUpdate;
import com.ixbelia.soundbox.utils.LocalSongEditAllWindow;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.SongBoxLocalEditWindow;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDCardFragment extends BaseFragment implements View.OnClickListener, OnFplayDevice,onPlayerMsgUpdate {

	private SongBoxLocalEditWindow playWindow;
	private static final String TAG = "SongBoxSDManager";
	private View sd_pager;
	/**
	 * Message codes handled by mHandler; MESSAGE_START_PLAY is declared next to the handler.
	 */
	protected static final int MESSAGE_LOCALFILE_CHANGED = 1;
	protected static final int MESSAGE_DELETE_SINGLE_SONG = 2;
	protected static final int MESSAGE_REQUEST_LOCAL_MUSIC = 3;
	private RelativeLayout rlWaitting;
	protected static final int MESSAGE_SHOW_PLAY_DIALOG = 4;
	protected static final int MESSAGE_GET_TIMEOUT = 6;
	private SDCardAdapter adapter;
	private RecyclerView mRecyclerView;
	private Button btnPlayAll, btnMannager, btnYes, btnNO;
	private List<String> list;
	/**
	 * Index of the row whose delete button was pressed, read later by delete() when the confirm
	 * dialog's Yes is tapped.
	 */
	private int position;
	private CheckBox cb;
	private String devID;
	private boolean isDeleted;
	private Dialog mDialog;
	private TextView tvCount, tvDelete;
	private List<MusicSongInfo> mSongList;
	protected MusicPlayUtils mPlayerUtils;
	private LocalSongEditAllWindow mEditAllWindow;
	/**
	 * Seqid of the last accepted list page; -1 until a page with offset 0 arrives.
	 */
	private int mLastSqID = -1;
	private FplayDevice device;
	public boolean isEditAll;
	/**
	 * Passed to playSong: true from Play all and from the edit window's play button, false from a
	 * single row tap.
	 */
	private boolean mIsPlayAll;
	private int mCurrentEdit;//从列表里选中的歌曲位置
	/**
	 * Snapshot of the marked songs, built by the edit window buttons and played instead of the
	 * full list while isEditAll is set.
	 */
	protected ArrayList<MusicSongInfo> mSelectedInfo;
	private List<Boolean> mSelectList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_sdcard, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		setTitle(view, 0, R.string.song_box_main_sdcard);
		setMusicMenu(view);
		mSongList = new ArrayList<>();
		rlWaitting = (RelativeLayout) view.findViewById(R.id.rl_waitting);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.recycle);
		btnPlayAll = (Button) view.findViewById(R.id.btn_play_all);
		btnMannager = (Button) view.findViewById(R.id.btn_manager);
		cb = (CheckBox) view.findViewById(R.id.cb);
		tvCount = (TextView) view.findViewById(R.id.tv_count);
		tvDelete= (TextView) view.findViewById(R.id.tv_sure);
		tvDelete.setText(R.string.delete);
		tvDelete.setOnClickListener(this);
		btnPlayAll.setOnClickListener(this);
		btnMannager.setOnClickListener(this);
		cb.setOnClickListener(this);
		// The adapter starts on the still empty mSongList; rows appear once the device list has
		// loaded.
		adapter = new SDCardAdapter(getActivity(), mSongList);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setAdapter(adapter);
		adapter.setOnCallBack(new SDCardAdapter.onCallBack() {
			@Override
			public void onItemCliced(View v, int position) {

				// A tap flips the mark: an absent key counts as false, so the first tap stores
				// true and the second false, and the entry stays in the map with false.
				if (adapter.isManager) {
					adapter.map.put(position, adapter.map.containsKey(position)
							? !adapter.map.get(position) : true);
					adapter.notifyDataSetChanged();
					setTvCount();
				} else {
					// Outside management mode a tap plays the list from this row through the
					// handler.
					mIsPlayAll=false;
					mCurrentEdit=position;
					mHandler.sendEmptyMessage(MESSAGE_START_PLAY);
				}

			}

			@Override
			public void onDeleteClicked(View v, int position) {
				// The index is stored on the fragment because the dialog's Yes button calls
				// delete() later with no argument.
				if (null != device) {
					SDCardFragment.this.position = position;
					showDialog();
				}
			}
		});
		// Registers for player updates so onSongChange can highlight the row being played.
		getMainActivity().registerOnPlayerMsg(this);
	}

	/**
	 * Counts only entries marked true, e.g. {0:true, 2:false, 5:true} gives 2, and enables the
	 * edit window's play button only for a nonzero count; mEditAllWindow must already exist, which
	 * manager() ensures when entering management mode.
	 */
	private void setTvCount() {
		int count = 0;
		for (Map.Entry<Integer, Boolean> entry : adapter.map.entrySet()) {
			if (entry.getValue()) {
				count++;
			}
		}
		mEditAllWindow.SetPlayEnable(count!=0);
		tvCount.setText(getString(R.string.selected) + count);
	}
	/**
	 * Outside management mode removes the one row at position; inside, removes every marked song
	 * and then leaves management mode, which also clears the marks.
	 */
	private void delete() {
		if (!adapter.isManager) {
			device.cmdRemLocallist(mSongList.get(position));
			ToastSNS.show(getContext(),mSongList.get(position).name+"2131099887");
			mSongList.remove(position);
			adapter.notifyDataSetChanged();
		}else{
			// Marked songs are collected first and removed by object afterwards, so the map's
			// positions still point at the right rows while collecting.
			List<MusicSongInfo> list = new ArrayList<>();
			for (Map.Entry<Integer, Boolean> entry : adapter.map.entrySet()) {
				if (entry.getValue()) {
					list.add(mSongList.get(entry.getKey()));
				}
			}
			for (int i = 0; i < list.size(); i++) {
				device.cmdRemLocallist(list.get(i));
			}
			mSongList.removeAll(list);
			manager();
			adapter.notifyDataSetChanged();

		}
	}

	/**
	 * The dialog is built once and reused; its Yes and No buttons are routed to this fragment's
	 * onClick.
	 */
	private void showDialog() {

		if (mDialog == null) {
			mDialog = new Dialog(getContext(), R.style.draw_dialog);
			mDialog.setContentView(R.layout.dialog_delete_local_music);
			btnYes = (Button) mDialog.findViewById(R.id.btn_yes);
			btnNO = (Button) mDialog.findViewById(R.id.btn_no);
			btnYes.setOnClickListener(this);
			btnNO.setOnClickListener(this);
		}
		mDialog.show();
	}

	@Override
	public void onStart() {
		super.onStart();
		initData();
	}

	/**
	 * The input data must be a decimal device id string, otherwise Integer.valueOf throws. The
	 * waiting overlay stays up until the whole list arrives; with no device it stays and no
	 * timeout is posted.
	 */
	private void initData() {
		int mDid = Integer.valueOf((String) getInputData());
		device = FplayDeviceMng.getInstance().GetDeviceByID(mDid);
		rlWaitting.setVisibility(View.VISIBLE);
		if(null != device){
			device.registerMsgListener(SDCardFragment.this);
			device.cmdQueryLocalList(0);
			isDeleted = false;
			// If the full list has not arrived within 6 seconds, the timeout shows a failure toast
			// and goes back.
			mHandler.sendEmptyMessageDelayed(MESSAGE_GET_TIMEOUT, 6000);
		}else{
			Log.d(TAG,"Sd mannager device is null");
		}
	}

	protected static final int MESSAGE_START_PLAY = 5;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_GET_TIMEOUT:
					if (null != getActivity()) {
						ToastSNS.show(getActivity(),"Request Failed!!!");
					}
					if(getContext()!=null){
						getContext().onBackPressed();
					}
					break;
				case MESSAGE_LOCALFILE_CHANGED:
					// The pending timeout is cancelled first, otherwise it would still back out of
					// the screen after a successful load.
					mHandler.removeMessages(MESSAGE_GET_TIMEOUT);
					if (null != getActivity()) {
						ToastSNS.show(getActivity(),R.string.refresh_list);
					}
					rlWaitting.setVisibility(View.INVISIBLE);
					adapter.UpdateData(mSongList);
					break;
				case MESSAGE_DELETE_SINGLE_SONG:
					Deleteitem(msg.arg1);
					break;
				case MESSAGE_REQUEST_LOCAL_MUSIC:
					// Re-queries from offset 0 after a delete so the list matches the device
					// again.
					device.cmdQueryLocalList(0);
					break;

				case MESSAGE_START_PLAY:
					// The player helper is created once with this handler; refreshDevice and
					// findIndexById turn the fragment's device id into the index playSong expects.
					if(mPlayerUtils==null){
						mPlayerUtils= new MusicPlayUtils(getActivity(),mHandler,0);
					}
					mPlayerUtils.refreshDevice();
					int did=Integer.parseInt((String)getInputData());
					int whichIdx=mPlayerUtils.findIndexById(did);
					// Set by the edit window's play button: plays the marked snapshot once, then
					// resets so later plays use the full list.
					if(isEditAll){
						isEditAll=false;
						adapter.notifyDataSetChanged();
						mPlayerUtils.playSong(mSelectedInfo,mCurrentEdit,whichIdx,mIsPlayAll);
					}else{
						mPlayerUtils.playSong(mSongList,mCurrentEdit,whichIdx,mIsPlayAll);
					}
					break;
			}
		}

	};
	/**
	 * Confirm dialog; on confirm the remove commands go to the device and a fresh list query is
	 * scheduled 2 seconds later through MESSAGE_REQUEST_LOCAL_MUSIC.
	 */
	public void Deleteitem(final int position) {
		AlertDialog.Builder abShow = new AlertDialog.Builder(getActivity());
		abShow.setTitle("DELETING SD CRAD MUSIC");
		abShow.setMessage("ARE YOU SURE TO DELETE?");
		abShow.setPositiveButton(getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						if (isEditAll) {
							isEditAll = false;
							adapter.notifyDataSetChanged();
							for (int i = 0; i < mSelectList.size(); i++,i++) {
								if (mSelectList.get(i)) {
									device.cmdRemLocallist(mSongList.get(i));
									mSelectList.remove(i);
									mSongList.remove(i);
								}
							}
							device.cmdRemLocallist(mSongList.get(position));
							mSongList.remove(position);
						} else {
							device.cmdRemLocallist(mSongList.get(position));
						}
						ToastSNS.show(getActivity(),"Deleting...");
						Message msg = new Message();
						msg.what = MESSAGE_REQUEST_LOCAL_MUSIC;
						msg.arg1 = 1;
						mHandler.sendMessageDelayed(msg, 2000);
					}
				});
		abShow.setNegativeButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		abShow.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cb:
				select();
				break;
			case R.id.btn_play_all:
				mIsPlayAll = true;
				mHandler.sendEmptyMessage(MESSAGE_START_PLAY);
				break;
			case R.id.btn_manager:
				manager();
				break;
			// No break: after delete() control falls through to dismiss the dialog, the same as
			// No.
			case R.id.btn_yes:
				delete();
			case R.id.btn_no:
				mDialog.dismiss();
				break;
			// Opens the same confirm dialog; since this control is used in management mode,
			// delete() then removes every marked song.
			case R.id.tv_sure:
				showDialog();
				break;
		}
	}

	private void deletes() {

	}

	/**
	 * Select-all checkbox: checked marks every index, e.g. 4 songs give keys 0 to 3 all true and a
	 * count of 4; unchecked empties the map.
	 */
	private void select() {

		if (cb.isChecked()) {
			for (int i = 0; i < mSongList.size(); i++) {
				adapter.map.put(i, true);
			}
		} else {
			adapter.map.clear();
		}
		setTvCount();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Toggles management mode. Leaving it clears marks and the checkbox before setTvCount, so the
	 * count shows 0 and the play button is disabled.
	 */
	private void manager() {
		if (!adapter.isManager) {
			adapter.isManager = true;
			btnPlayAll.setVisibility(View.GONE);
			cb.setVisibility(View.VISIBLE);
			tvCount.setVisibility(View.VISIBLE);
			btnMannager.setText(getResources().getString(R.string.cancel));
			showEditAllWindow();
		} else {
			adapter.isManager = false;
			adapter.map.clear();
			btnPlayAll.setVisibility(View.VISIBLE);
			cb.setChecked(false);
			cb.setVisibility(View.GONE);
			tvCount.setVisibility(View.GONE);
			btnMannager.setText(getResources().getString(R.string.Management));
			mEditAllWindow.dismiss();
			setTvCount();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only action 402 is handled. Example: total 25, a page at offset 0 with seqid 7 and 10 songs
	 * gives size 10, so offset 10 is requested; seqid 8 adds 10 more and offset 20 is requested;
	 * seqid 9 adds 5, size equals 25 and MESSAGE_LOCALFILE_CHANGED is posted.
	 */
	@Override
	public void onFplayDeviceMsg(String msg, long fromdid) {
		try {
			JSONObject jsonObj = new JSONObject(msg);
			int actionSong = jsonObj.getInt("action");
			
			if (actionSong == 402) {
				int totalsong = jsonObj.getInt("total");
				// optInt yields 0 when the key is missing, so a message without offset is taken as
				// a fresh first page.
				int seqid = jsonObj.optInt("seqid");
				int offset = jsonObj.optInt("offset");
				if (offset == 0) {
					mSongList.clear();
					mLastSqID = seqid;
				} else {
					// pages must arrive in sequence, otherwise the list is requested again from the start
					mLastSqID++;
					if (seqid != mLastSqID) {
						mSongList.clear();
						device.cmdQueryLocalList(0);
						return;
					}
				}
				JSONArray jsonArray = jsonObj.getJSONArray("songs");

				for (int idx = 0; idx < jsonArray.length(); idx++) {
					jsonArray.getJSONObject(idx).toString();
					MusicSongInfo sInfo = new MusicSongInfo();
					sInfo.parse(jsonArray.getJSONObject(idx));
					mSongList.add(sInfo);
				}

				// Completion is decided by count equality; otherwise the current size is the next
				// offset.
				if (mSongList.size() == totalsong) {
					mHandler.sendEmptyMessage(MESSAGE_LOCALFILE_CHANGED);
				} else {
					device.cmdQueryLocalList(mSongList.size());
				}

			}

		} catch (JSONException e) {
			
			// Malformed JSON drops the message; the pending timeout still fires if the list never
			// completes.
			e.printStackTrace();
		}
	}

	/**
	 * Matches by name, calling setSongIdx for every row with that name, so with duplicate names
	 * the last matching index is the final call.
	 */
	@Override
	public void onSongChange(MusicSongInfo info) {
		if(info!=null){
			for(int i = 0; i < mSongList.size(); i++)
			{
				MusicSongInfo mSong = mSongList.get(i);
				if(mSong.name.equals(info.name))
				{
					adapter.setSongIdx(i);
				}else{
					Log.d(TAG,"mSong"+mSong.name+"info "+ info.name);
				}
			}
		}
	}
	@Override
	public void onPlayStatusChange(boolean isPlay) {
	}

	/**
	 * The window is created once and shown at the bottom of the activity's frame view each time
	 * management mode is entered.
	 */
	private void showEditAllWindow() {
		if(mEditAllWindow==null){
			mEditAllWindow = new LocalSongEditAllWindow(getActivity(),editItemsOnClick);
		}
		mEditAllWindow.showAtLocation(getActivity().findViewById(R.id.frame), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	/**
	 * Both buttons rebuild mSelectedInfo from the marks in the map's iteration order. Play with
	 * nothing marked shows a toast and stays in management mode.
	 */
	private View.OnClickListener editItemsOnClick = new View.OnClickListener() {

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.btn_play:
					if (mSelectedInfo == null) {
						mSelectedInfo = new ArrayList();
					} else {
						mSelectedInfo.clear();
					}
					for (Map.Entry<Integer, Boolean> entry :adapter.map.entrySet()) {
						if (entry.getValue()) {
							mSelectedInfo.add(mSongList.get(entry.getKey()));
						}
					}
					if(mSelectedInfo.size()==0){
						ToastSNS.show(getActivity(),R.string.play_select);
						return;
					}
					// The play message is only queued, so manager() clears the marks before
					// playback runs; mSelectedInfo is a separate list and keeps the songs.
					mIsPlayAll = true;
					isEditAll = true;
					mHandler.sendEmptyMessage(MESSAGE_START_PLAY);
					manager();
					break;
				case R.id.btn_delete:
					if (mSelectedInfo == null) {
						mSelectedInfo = new ArrayList();
					} else {
						mSelectedInfo.clear();
					}
					for (Map.Entry<Integer, Boolean> entry :adapter.map.entrySet()) {
						if (entry.getValue()) {
							mSelectedInfo.add(mSongList.get(entry.getKey()));
						}
					}
					if(mSelectedInfo.size()>0){
						// delete() gathers the marked songs from the map again on its own rather
						// than using mSelectedInfo.
						delete();
					}
					break;
			}

		}
	};


	/**
	 * Leaves management mode, detaches the device listener, cancels the timeout and hides the edit
	 * window so nothing of this screen keeps acting while another page is shown.
	 */
	@Override
	public void onLeave() {
		super.onLeave();
		if(adapter.isManager){
			manager();
		}
		if(null != device){
			device.removeMsgListener(this);
		}
		mHandler.removeMessages(MESSAGE_GET_TIMEOUT);
		if (mEditAllWindow!=null){
			mEditAllWindow.dismiss();
		}
	}

	@Override
	public void onBack() {
		super.onBack();
		// onLeave dropped the listener and the timeout of a list still loading: ask again.
		if (rlWaitting.getVisibility() == View.VISIBLE) {
			initData();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
