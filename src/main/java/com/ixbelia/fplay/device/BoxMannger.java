/*
 * Keeps the on-screen list of sound boxes in step with the user's bound devices from IHTUserMng
 * and the live devices from FplayDeviceMng; each HTBox holds one HTBoxMsg or a group of them.
 * refreshBox starts an asynchronous device query, and its completion runs updateBox, which prunes,
 * deduplicates and merges entries, then places each one by gid through addNewBoxMsg and keeps the
 * list sorted with BoxComparator. Matched devices get this object registered as their message
 * listener, so status strings arrive through onFplayDeviceMsg and updateBoxMsg and are reported to
 * OnBoxMsgListener as changed list positions. Playback and volume commands are posted as Handler
 * messages rather than executed here, and release removes the device listeners.
 */
package com.ixbelia.fplay.device;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserDeviceGet;
import com.ixbelia.headend.api.parser.MusicUserDevice;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.bean.HTBox;
import com.ixbelia.soundbox.bean.HTBoxMsg;
import com.ixbelia.soundbox.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BoxMannger implements OnFplayDevice {

	/**
	 * updateBox always reports with positions null and hasChange true, while updateBoxMsg reports
	 * the indices of changed HTBoxes with hasChange false.
	 */
	public static interface OnBoxMsgListener {
		/*************************************************
		 * 接口回调，当有Box消息变化时调用
		 *
		 * @param
		 * positions:HTBoxMsg变化的项对应在列表中位置的整形数组 hasChange:
		 * true：有box插入 false：box msg有更新，需要更新数据
		 **************************************************/
		void onBoxMsgChange(int[] positions, boolean hasChange);
	}

	private Context mContext;
	/**
	 * Top-level entries, each a single device or a group; re-sorted with BoxComparator after every
	 * add and after each grouping change.
	 */
	private List<HTBox> mBoxList;
	private OnBoxMsgListener boxMsgListener;
	/**
	 * Static, so it is shared by all instances; each new HTBox takes the current value and
	 * increments it.
	 */
	private static int uniqueID = 0;
	/**
	 * May be null; every command method then does nothing, except that playNext still advances the
	 * default box.
	 */
	private Handler mHandler;
	/**
	 * Guards refreshBox so only one device query runs at a time; it stays true until onIHTCallEnd
	 * runs.
	 */
	private boolean isUpdateDevice;

	/**
	 * The first refresh starts here, so the list fills asynchronously after construction; the
	 * listener is called without a null check, so it must not be null.
	 */
	public BoxMannger(Context context, OnBoxMsgListener l,Handler handler) {
		mBoxList = new ArrayList<>();
		this.mContext = context;
		boxMsgListener = l;
		mHandler=handler;
		refreshBox();
	}

    /**
     * Posts an empty message with what 2072; the handler decides what it means.
     */
    public void getStatus(){
        if(mHandler!=null){
            mHandler.sendEmptyMessage(2072);
        }
    }



	public void refreshBox() {

		// Calls made while a query is outstanding are dropped, not queued.
		if (!isUpdateDevice) {
			LogUtils.d(BoxMannger.class, "START refresh box....");
			isUpdateDevice = true;
			IHTAPIUserDeviceGet devGet = new IHTAPIUserDeviceGet(mContext);
			devGet.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {

				@Override
				public void onIHTCallEnd(IHTAPIBase pSender) {
					// updateBox runs before the flag is cleared, so a refreshBox call made from
					// the listener notification inside updateBox is still ignored.
					updateBox();
					isUpdateDevice = false;
				}

				@Override
				public void onIHTCallBegin(IHTAPIBase pSender) {

				}
			});
			devGet.startSearch();

		}
	}

	/**
	 * Reconciles mBoxList in four passes: drop boxes holding no bound device id, collapse boxes
	 * that repeat a did, merge each bound device into its existing or new HTBoxMsg, then add the
	 * direct device if no box holds it; the listener is told last.
	 */
	public void updateBox() {

		List<MusicUserDevice> mUserDeviceList = IHTUserMng.getInstance().getUserDevices();
		List<FplayDevice> mDeviceList = FplayDeviceMng.getInstance().getDevicesList();
		LogUtils.d(BoxMannger.class, "mBoxList size is:" + mBoxList.size());
		// begin delete all box
		Iterator<HTBox> iterator = mBoxList.iterator();
		while (iterator.hasNext()) {
			HTBox box = iterator.next();
			int i = 0;
			for (; i < mUserDeviceList.size(); i++) {
				LogUtils.d(BoxMannger.class, "get id :" + mUserDeviceList.get(i).id);
				if (box.findBoxMsg(mUserDeviceList.get(i).id) != -1) {
					break;
				}
			}
			if (i == mUserDeviceList.size()) {
				iterator.remove();
				LogUtils.d(BoxMannger.class, "remove box");
			}
		}
		LogUtils.d(BoxMannger.class, "mBoxList size after remove is:" + mBoxList.size());
		// Starts empty so the first DeleteSame pass treats every did as unseen.
		List<Long> hasDeleteList = new ArrayList<>();
		DeleteSame(hasDeleteList);

		LogUtils.d(BoxMannger.class, "User Device is :" + mUserDeviceList.size());

		for (int i = 0; i < mUserDeviceList.size(); i++) {
			MusicUserDevice userDevice = mUserDeviceList.get(i);
			// Reusing the existing HTBoxMsg keeps its live playback state; only a device new to
			// the list gets a fresh object.
			HTBoxMsg newBoxMsg = findBox(userDevice.id);
			if (newBoxMsg == null) {
				newBoxMsg = new HTBoxMsg(mContext);
			}
			newBoxMsg.deviceName = userDevice.dname;
			newBoxMsg.did = userDevice.id;
			newBoxMsg.isFriend = userDevice.isFriend;
			newBoxMsg.bindTime = userDevice.bindtime;
			boolean isOnline = false;
			// relation sets gid only when it is all digits, e.g. "42" gives gid 42; otherwise gid
			// keeps its previous value. The online match below can still override it with the
			// connection's gid.
			if (userDevice.relation != null && !userDevice.relation.isEmpty() && isNumeric(userDevice.relation)) {
				newBoxMsg.gid = Long.valueOf(userDevice.relation);
			}
			// Matching is by devid, ignoring case. A device with no local connection is marked
			// remote, and one with a connection takes that connection's gid.
			for (FplayDevice fDevice : mDeviceList) {
				// 此处判断，如果设备已上线，设置设备属性
				if (userDevice.devid.equalsIgnoreCase(fDevice.getDevid())) {
					isOnline = true;
					if (fDevice.getFnconnection() == null) {
						newBoxMsg.isRemote = true;
					} else {
						newBoxMsg.gid = fDevice.getFnconnection().getGid();
						newBoxMsg.isRemote = false;
					}
					fDevice.registerMsgListener(this);
					break;
				}
			}
			// 此处判断，如果设备上下线状态发生改变，需要更新，后面显示需要
			if (newBoxMsg.isOnline != isOnline) {
				newBoxMsg.isOnline = isOnline;
				newBoxMsg.clearFplayDevice();
				if (!isOnline) {
					newBoxMsg.isRemote = false;
					newBoxMsg.curSong = "";
					newBoxMsg.curSinger = "";
					newBoxMsg.curImagUrl = "";
					newBoxMsg.wifiSignal = 0;
					newBoxMsg.battary = 0;
					newBoxMsg.volume.setiValue(0);
				}
			}
			LogUtils.d(BoxMannger.class, "add Box" + userDevice.id);
			addNewBoxMsg(newBoxMsg);
		}
		// The direct device may be missing from the bound-device list; if no box holds its did, it
		// is added as an online entry and asked once for its status.
		FplayDevice directDev = FplayDeviceMng.getInstance().getDirectDevice();
		if (directDev != null) {
			int count = 0;
			for (int i = 0; i < mBoxList.size(); i++) {
				if (mBoxList.get(i).findBoxMsg(directDev.getDid()) != -1) {
					count++;
					break;
				}
			}
			if (count == 0) {
				HTBoxMsg newBoxMsg = new HTBoxMsg(mContext);
				newBoxMsg.deviceName = directDev.getName();
				newBoxMsg.did = directDev.getDid();
				if (directDev.getFnconnection() == null) {
					newBoxMsg.isRemote = true;
				} else {
					newBoxMsg.gid = directDev.getFnconnection().getGid();
					newBoxMsg.isRemote = false;
				}
				newBoxMsg.isOnline = true;
				directDev.registerMsgListener(this);
				directDev.cmdRequestStatus();
				addNewBoxMsg(newBoxMsg);
			}
		}
		boxMsgListener.onBoxMsgChange(null, true);
	}

	/**
	 * Recursive pass that removes boxes whose default entry repeats a did. Each call takes the
	 * first did not yet in hasDeleteList as tempDid, removes later boxes with that did, records
	 * it, and recurses while fewer dids are recorded than boxes remain. Example with dids 5,5,7:
	 * the first call keeps the first 5, removes the second and records 5; 1 < 2, so it recurses,
	 * records 7, and stops at 2 = 2.
	 */
	public void DeleteSame(List<Long> hasDeleteList) {
		Iterator<HTBox> iterator = mBoxList.iterator();
		long tempDid = 0l;
		long curDid = 0l;
		System.out.println("start deleting");
		while (iterator.hasNext()) {
			HTBox box = iterator.next();
			int i = 0;
			curDid = box.getDefaultBox().did;
			for (; i < hasDeleteList.size(); i++) {
				// Long unboxes here, so dids are compared numerically, not by reference.
				if (hasDeleteList.get(i) == curDid) {
					break;
				}
			}
			if (i == hasDeleteList.size()) {
				if (tempDid == 0l) {
					tempDid = curDid;
				} else if (tempDid == curDid) {
					iterator.remove();
					System.out.println("count pluse");
				}
			} else if (tempDid == curDid) {
				iterator.remove();
				System.out.println("count pluse");
			}
			System.out.println("iterator: id:" + tempDid);
		}
		if (tempDid > 0l) {
			hasDeleteList.add(tempDid);
		}

		if (hasDeleteList.size() < mBoxList.size()) {
			System.out.println("continue delete");
			DeleteSame(hasDeleteList);
		}
	}

	/**
	 * Returns the live list, so callers see later sorts and removals.
	 */
	public List<HTBox> getHTBoxList() {
		return mBoxList;
	}

	/**
	 * devices is a position in mBoxList, as the direct lookup in playNext shows; arg1 0 here,
	 * while playNext posts the same what with arg1 1.
	 */
	public void playPre(int devices) {

		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = 2082;
			msg.arg1 = 0;
			msg.arg2 = devices;
			mHandler.sendMessage(msg);
		}
	}

	public void playNext(int devices) {

		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = 2082;
			msg.arg1 = 1;
			msg.arg2 = devices;
			mHandler.sendMessage(msg);
		}
		// Runs even when the handler is null, and throws for a position outside the list.
		mBoxList.get(devices).getDefaultBox().playNext();
	}

	/**
	 * arg1 carries the box position, and the play flag travels boxed in msg.obj.
	 */
	public void motifyPlay(int devices, boolean play) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = 2081;
			msg.arg1 = devices;
			msg.obj=play;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * did is cast to int for arg1, so only its low 32 bits reach the handler; e.g. 4294967297L
	 * arrives as 1.
	 */
	public void setVolume(long did, int volume, boolean isNotGroup) {

		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = 2070;
			msg.arg1 = (int) did;
			msg.arg2 = volume;
			msg.obj=isNotGroup;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Sets the volume locally on every entry of each box that contains did, not only on the
	 * matched entry; nothing is posted to the handler.
	 */
	public void setGroupVolume(int did, int volume) {
		for (int i = 0; i < mBoxList.size(); ++i) {
			int pos = mBoxList.get(i).findBoxMsg(did);
			if (pos == -1)
				continue;
			HTBox htBox = mBoxList.get(i);
			for (int j = 0; j < htBox.getMsgList().size(); j++) {
				htBox.getMsgList().get(j).setVolume(volume);
			}

		}

	}

	/**
	 * Same int cast of did as setVolume.
	 */
	public void setSoundChannel(long did) {

		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = 2073;
			msg.arg1 = (int) did;
			mHandler.sendMessage(msg);
		}
	}

	public void seekTo(long did, int seek) {

		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = 2080;
			msg.arg1 = (int) did;
			msg.arg2 = seek;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns the first entry with this id across all boxes, or null; findBoxIndex runs the same
	 * search but returns the outer index.
	 */
	public HTBoxMsg findBox(long id) {
		for (int i = 0; i < mBoxList.size(); i++) {
			int pos = mBoxList.get(i).findBoxMsg(id);
			if (pos != -1) {
				return mBoxList.get(i).getBoxAt(pos);
			}
		}
		return null;
	}

	public int findBoxIndex(long id) {
		for (int i = 0; i < mBoxList.size(); i++) {
			int pos = mBoxList.get(i).findBoxMsg(id);
			if (pos != -1) {
				return i;
			}
		}
		return -1;
	}

	public void requestBoxStatus() {
		for (int i = 0; i < mBoxList.size(); i++) {
			mBoxList.get(i).requestStatus();
		}

	}

	/**
	 * False for null, and true only if every char passes Character.isDigit, so "-1" fails. An
	 * empty string passes because no character is checked, which is why updateBox tests isEmpty
	 * first.
	 */
	public static boolean isNumeric(String str) {
		if (str != null) {
			for (int i = 0; i < str.length(); ++i) {
				System.out.println(str.charAt(i));
				if (!Character.isDigit(str.charAt(i))) {
					return false;
				}
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Merges the drag box into the target. A single target first becomes a group, using its near
	 * SIP string and its own did as group values; the drag box then joins with the same values,
	 * its entries move into the target, and the drag box is dropped. If either did is missing,
	 * nothing changes but the list is still re-sorted.
	 */
	public void startGroup(long targetDid, long dragDid) {

		int targetGroup = findBoxIndex(targetDid);
		int dragGroup = findBoxIndex(dragDid);
		if (targetGroup == -1 || dragGroup == -1) {
			// do noting some box not in boxlist
		} else {
			HTBox targetBoxGroup = mBoxList.get(targetGroup);
			HTBox dragBoxGroup = mBoxList.get(dragGroup);
			int port = 33229;
			String gID = targetBoxGroup.getDefaultBox().getNearSip();
			long tempID = targetBoxGroup.getDefaultBox().did;
			String online_groupName=targetBoxGroup.getDefaultBox().deviceName;
			if (targetBoxGroup.getBoxType() == HTBox.BoxType.SIMGEL) {
				targetBoxGroup.getDefaultBox().startGroup(gID, port,tempID,online_groupName, tempID);
				targetBoxGroup.setBoxType(HTBox.BoxType.GROUP);
			}
			LogUtils.d(BoxMannger.class, "TargetBox is:" + targetBoxGroup.getDefaultBox().deviceName);
			LogUtils.d(BoxMannger.class, "DragBox is:" + dragBoxGroup.getDefaultBox().deviceName);
			dragBoxGroup.startGroup(gID, port,tempID,online_groupName, tempID);
			targetBoxGroup.addBoxMsg(dragBoxGroup.getMsgList());
			mBoxList.remove(dragBoxGroup);
		}
		reoderBox();
	}

	/**
	 * Returns false only when both dids are found and the target's default entry has no
	 * FplayDevice or no connection; unknown dids count as available.
	 */
	public boolean CheckNearConnAvailable(long targetDid, long dragDid) {
		int targetGroup = findBoxIndex(targetDid);
		int dragGroup = findBoxIndex(dragDid);
		boolean isAvailable = true;
		if (targetGroup == -1 || dragGroup == -1) {
			isAvailable = true;
		} else {
			HTBox targetBoxGroup = mBoxList.get(targetGroup);
			HTBox dragBoxGroup = mBoxList.get(dragGroup);
			FplayDevice fplayDevice = targetBoxGroup.getDefaultBox().getFplayDevice();
			if (fplayDevice == null || fplayDevice.getFnconnection() == null) {
				return false;
			}
		}

		return isAvailable;
	}

	/**
	 * Removing the master, or any member of a group of two or fewer, dissolves the whole group
	 * into single boxes; otherwise only that member leaves, with gid reset to 0. Only the first
	 * box containing groupID is handled.
	 */
	public void removeGroupItem(long groupID) {
		for (int i = 0; i < mBoxList.size(); i++) {
			int pos = mBoxList.get(i).findBoxMsg(groupID);
			if (pos != -1) {
				List<HTBoxMsg> boxMsgList = mBoxList.get(i).getMsgList();
				// 判断是否删除的是单个box
				if (boxMsgList.get(pos).isMarster() || boxMsgList.size() <= 2) { // 删除一个分组
					LogUtils.d(BoxMannger.class, "remove a group");
					int size = boxMsgList.size();
					// New boxes are appended at the end, so index i still points at the old group
					// when it is removed after the loop.
					for (int j = 0; j < size; ++j) {
						boxMsgList.get(j).removeGroup();
						HTBox newBox = new HTBox(mContext, uniqueID++);
						newBox.addBoxMsg(boxMsgList.get(j));
						mBoxList.add(newBox);
					}
					mBoxList.remove(i);
				} else {
					HTBoxMsg removedBox = boxMsgList.get(pos);
					HTBox newBox = new HTBox(mContext, uniqueID++);
					removedBox.gid = 0L;
					newBox.addBoxMsg(removedBox);
					mBoxList.get(i).removeBoxMsg(pos);
					mBoxList.add(newBox);
					LogUtils.d(BoxMannger.class, "add a single box");
					LogUtils.d(BoxMannger.class, "remove item:" + removedBox.did);
				}
				break;
			}
		}
		reoderBox();
	}

	/**
	 * With a positive gid, the entry joins the box whose default entry has that gid, or leaves its
	 * current box for a new group box. Otherwise an existing entry's box is cut down to that entry
	 * alone, with each other entry moved to its own new box, and the fields are copied. An unknown
	 * did gets a new single box.
	 */
	private void addNewBoxMsg(HTBoxMsg newBoxMsg) {
		LogUtils.d(BoxMannger.class, "add a box msg :" + newBoxMsg.did);
		if (newBoxMsg.gid > 0) {
			if (newBoxMsg.isMarster()) {
				LogUtils.d(BoxMannger.class, "this is a masrter group");
			} else {
				LogUtils.d(BoxMannger.class, "this is a slave device");
			}
			HTBox htBox = findBoxGroup(newBoxMsg.gid);
			if (htBox != null) {
				LogUtils.d(BoxMannger.class, "group already exist");
				htBox.setBoxType(HTBox.BoxType.GROUP);
				htBox.addBoxMsg(newBoxMsg);
			} else {
				HTBox newBox = new HTBox(mContext, uniqueID++);
				newBox.setBoxType(HTBox.BoxType.GROUP);
				// Detaches the entry from any box holding its did first, so it is not listed
				// twice.
				removeBoxMsg(newBoxMsg);
				newBox.addBoxMsg(newBoxMsg);
				mBoxList.add(newBox);
				LogUtils.d(BoxMannger.class, "new a Group box :" + newBoxMsg.did);
			}
		} else {
			HTBoxMsg findBox = findBox(newBoxMsg.did);
			if (findBox != null) {
				for (int i = 0; i < mBoxList.size(); i++) {
					if (mBoxList.get(i).findBoxMsg(newBoxMsg.did) != -1) {
						LogUtils.d(BoxMannger.class, "set BoxType.SINGEL");
						mBoxList.get(i).setBoxType(HTBox.BoxType.SIMGEL);
						// Entries with other dids move out one by one; those with a positive gid
						// keep GROUP type in their new box.
						Iterator<HTBoxMsg> box_iterator = mBoxList.get(i).getMsgList().iterator();
						while (box_iterator.hasNext()) {
							HTBoxMsg tempBox = box_iterator.next();
							if (tempBox.did != newBoxMsg.did) {
								box_iterator.remove();
								HTBox newBox = new HTBox(mContext, uniqueID++);
								if (tempBox.gid > 0) {
									newBox.setBoxType(HTBox.BoxType.GROUP);
								}
								newBox.addBoxMsg(tempBox);
								mBoxList.add(newBox);
							}
						}
						break;
					}
				}
				findBox.deviceName = newBoxMsg.deviceName;
				findBox.gid = newBoxMsg.gid;
				findBox.bindTime = newBoxMsg.bindTime;
				findBox.isOnline = newBoxMsg.isOnline;
				findBox.isRemote = newBoxMsg.isRemote;
				findBox.isFriend = newBoxMsg.isFriend;
			} else {
				LogUtils.d(BoxMannger.class, "new a normal box :" + newBoxMsg.did);
				HTBox newBox = new HTBox(mContext, uniqueID++);
				newBox.addBoxMsg(newBoxMsg);
				mBoxList.add(newBox);
			}
		}
		Collections.sort(mBoxList, new BoxComparator());
	}

	public void reoderBox() {
		Collections.sort(mBoxList, new BoxComparator());
	}

	/**
	 * Removes the entry from each box holding its did; a box whose only entry it is gets dropped,
	 * and the method returns at that point.
	 */
	private void removeBoxMsg(HTBoxMsg newBoxMsg) {
		for (int i = 0; i < mBoxList.size(); i++) {
			int pos = mBoxList.get(i).findBoxMsg(newBoxMsg.did);
			if (pos != -1) {
				if (mBoxList.get(i).getMsgList().size() == 1) {
					mBoxList.remove(i);
					LogUtils.d(BoxMannger.class, "remove box");
					return;
				}
				mBoxList.get(i).removeBoxMsg(pos);
				LogUtils.d(BoxMannger.class, "remove box msg");
			}
		}
	}

	/**
	 * Only each box's default entry is compared, so a group is found through that entry's gid.
	 */
	private HTBox findBoxGroup(long gid) {
		for (int i = 0; i < mBoxList.size(); ++i) {
			HTBoxMsg msg = mBoxList.get(i).getDefaultBox();
			if (msg != null && msg.gid == gid) {
				return mBoxList.get(i);
			}
		}
		return null;
	}

	/********************************************
	 * 更新box 消息
	 **********************************************/
	private synchronized void updateBoxMsg(String msg, long did) {
		// Calls are serialized on this instance. Only the first box containing did is updated, so
		// at most one position is reported, and the listener hears nothing when HTBox.updateBoxMsg
		// returns false.
		boolean hasChange = false;
		List<Integer> updatePos = new ArrayList<>();
		for (int i = 0; i < mBoxList.size(); i++) {
			int pos = mBoxList.get(i).findBoxMsg(did);
			if (pos == -1)
				continue;
			hasChange = mBoxList.get(i).updateBoxMsg(msg, pos);
			if (hasChange)
				updatePos.add(i);
			break;
		}
		if (updatePos.size() > 0) {
			int[] pos = new int[updatePos.size()];
			for (int i = 0; i < updatePos.size(); i++) {
				pos[i] = updatePos.get(i);
			}
			boxMsgListener.onBoxMsgChange(pos, false);
		}

	}

	/**
	 * Reached only for devices that updateBox registered this object with.
	 */
	@Override
	public void onFplayDeviceMsg(String msg, long fromdid) {
		LogUtils.d(HTBox.class, "recive msg");

		updateBoxMsg(msg,fromdid);
	}

	/**
	 * Unregisters from each device in FplayDeviceMng's current list; mBoxList and the handler are
	 * left as they are.
	 */
	public void release() {
		LogUtils.d(BoxMannger.class, "start release");
		// 释放BoxMannger用户设备监听
		List<FplayDevice> deviceList = FplayDeviceMng.getInstance().getDevicesList();
		for (int i = 0; i < deviceList.size(); i++) {
			LogUtils.d(BoxMannger.class, "remove listener");
			deviceList.get(i).removeMsgListener(this);
		}
		LogUtils.d(BoxMannger.class, "relase release");
	}

	/**
	 * Returns -1, 0 or 1. -1 puts groups before singles, then online
	 * before offline, then non-friends before friends, then newer bind time first.
	 */
	class BoxComparator implements Comparator<HTBox> {

		/**
		 * Both default entries must be non-null, otherwise the result is 0. By the code, a larger
		 * bindTime returns 1, so earlier bind times sort first; when only a is a friend the result
		 * is 1, and two offline groups compare as 0.
		 */
		@Override
		public int compare(HTBox boxA, HTBox boxB) {
			int index = 0;
			HTBoxMsg a = boxA.getDefaultBox();
			HTBoxMsg b = boxB.getDefaultBox();
			if (a == null || b == null)
				return index;
			if (!a.isGroup() && b.isGroup()) {
				index = 1;
			} else if (a.isGroup() && !b.isGroup()) {
				index = -1;
			} else if (a.isGroup() && b.isGroup()) {
				if (a.isOnline && !b.isOnline) {
					index = -1;
				} else if (a.isOnline && b.isOnline) {
					if (!a.isFriend() && b.isFriend()) {
						index = -1;
					} else if (a.isFriend() || b.isFriend()) {
						index = b.isFriend() ? 0 : 1;
					} else {
						if (a.getBindTime() >= b.getBindTime()) {
							index = a.getBindTime() > b.getBindTime() ? 1 : 0;
						} else {
							index = -1;
						}
					}
				} else {
					index = b.isOnline ? 1 : 0;
				}

			} else {
				if (a.isOnline && !b.isOnline) {
					index = -1;
				} else if (a.isOnline && b.isOnline) {
					if (!a.isFriend() && b.isFriend()) {
						index = -1;
					} else if (a.isFriend() || b.isFriend()) {
						index = b.isFriend() ? 0 : 1;
					} else {
						if (a.getBindTime() >= b.getBindTime()) {
							index = a.getBindTime() > b.getBindTime() ? 1 : 0;
						} else {
							index = -1;
						}
					}
				} else if (!a.isOnline && b.isOnline) {
					index = 1;
				} else {
					if (!a.isFriend() && b.isFriend()) {
						index = -1;
					} else if (a.isFriend || b.isFriend) {
						index = b.isFriend ? 0 : 1;
					} else {
						if (a.getBindTime() >= b.getBindTime()) {
							index = a.getBindTime() > b.getBindTime() ? 1 : 0;
						} else {
							index = -1;
						}
					}
				}
			}

			return index;
		}
	}

	/**
	 * Returns -1 when only the first box's default entry is online, and 0 in every other case;
	 * both arguments are cast to HTBox.
	 */
	class OnlineComparator implements Comparator<Object> {

		@Override
		public int compare(Object boxA, Object boxB) {
			int index = 0;
			HTBoxMsg a = ((HTBox) boxA).getDefaultBox();
			HTBoxMsg b = ((HTBox) boxB).getDefaultBox();

			if (a.isOnline && !b.isOnline) {
				index = -1;
			}
			return index;
		}
	}

}
