/*
 * Keeps a device's HTBoxMsg entries in an ordered list and forwards status, group and removal
 * calls to them. For grouped entries (gid above 0), position 0 is reserved for the master. A
 * master replaces whatever sits there, and a slave that arrives first gets an offline placeholder
 * master. getDefaultBox reads that first entry. updateBoxMsg records whether the indexed entry
 * changed, and the flag holds until clearInfoChange resets it.
 */
package com.ixbelia.soundbox.bean;

import android.content.Context;

import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HTBox {

    public enum BoxType {SIMGEL, GROUP}

    private int uniqueID;
    private BoxType mType;
    private boolean isInfoChange;
    public boolean isShowing;
    private Context mContext;

    public HTBox(Context context,int did) {
        mContext = context;
        uniqueID = did;
        mType = BoxType.SIMGEL;
    }

    public long getID(){
        return uniqueID;
    }

    List<HTBoxMsg> msgList = new ArrayList<HTBoxMsg>();

    public List<HTBoxMsg> getMsgList() {
        return msgList;
    }

    public void setBoxType(BoxType type) {
        mType = type;
    }

    public BoxType getBoxType() {
        return mType;
    }

    public HTBoxMsg getDefaultBox() {
        return (msgList.size() > 0) ? msgList.get(0) : null;
    }

    public void requestStatus() {
        for (int i = 0; i < msgList.size(); i++) {
            msgList.get(i).requestStatus();
        }
    }

    public void addBoxMsg(Collection<? extends HTBoxMsg> list) {
        msgList.addAll(list);
    }

    public void addBoxMsg(HTBoxMsg msg) {
        LogUtils.d(HTBox.class, "Befor Add:" + msgList.size());
        // Entries are keyed by did. A did already present is replaced at the same position, so the
        // grouping rules apply only to new dids.
        int index = findBoxMsg(msg.did);
        LogUtils.d(HTBox.class, "add msg :" + msg.did);
        if (index == -1) {
            if (msg.gid > 0) {
                if (msg.isMarster()) {
                    if (msgList.size() > 0) {
                        LogUtils.d(HTBox.class, "remove default box");
                        // Entry 0 is dropped unconditionally, whether it is the placeholder or
                        // not.
                        msgList.remove(0);
                    }
                    msgList.add(0,msg);
                    LogUtils.d(HTBox.class, "add a master msg");
                } else {
                    // a slave needs a placeholder master at position 0
                    if (msgList.size() == 0) {
                        // The placeholder uses the group id as its did, so a later master whose
                        // did equals gid is found by findBoxMsg and replaced in place at position
                        // 0.
                        HTBoxMsg master = new HTBoxMsg(mContext);
                        master.gid = msg.gid;
                        master.did = msg.gid;
                        master.isOnline = false;
                        master.isRemote = false;
                        master.deviceName = mContext.getString(R.string.device_offline);
                        msgList.add(master);
                    }
                    msgList.add(msg);
                    LogUtils.d(HTBox.class, "add a slave msg");
                }
            } else {
                LogUtils.d(HTBox.class, "add a normal msg");
                msgList.add(msg);
            }
        } else {
            LogUtils.d(HTBox.class, "replace a msg :" + index);
            msgList.remove(index);
            msgList.add(index, msg);
        }
        LogUtils.d(HTBox.class, "After Add:" + msgList.size());
    }

    public boolean updateBoxMsg(String msg, int titleIndex) {
        // titleIndex must be a valid position, and each call overwrites the flag, so it reflects
        // only the latest update.
        isInfoChange = msgList.get(titleIndex).updateMsg(msg);
        return isInfoChange;
    }

    public boolean isInfoChange() {
        return isInfoChange;
    }

    public void clearInfoChange() {
        isInfoChange = false;
    }

    public int findBoxMsg(long did) {
        for (int i = 0; i < msgList.size(); i++) {
            if (msgList.get(i).did == did) {
                return i;
            }
        }
        return -1;
    }

    public void removeBoxMsg(int index) {
        // removeGroup runs on the entry before the entry is dropped from the list.
        msgList.get(index).removeGroup();
        msgList.remove(index);
    }

    public HTBoxMsg getBoxAt(int index) {
        return msgList.get(index);
    }

    public void startGroup(String ip, int port, long gid,
                           String master, long did) {
        // In GROUP mode every entry first leaves its current group. Then every entry joins the new
        // group with the same arguments.
        if (mType == BoxType.GROUP) {
            for (int i = 0; i < msgList.size(); i++) {
                msgList.get(i).removeGroup();
            }
        }
        for (int i = 0; i < msgList.size(); i++) {
            msgList.get(i).startGroup(ip, port, gid, master, did);
        }

    }
}
