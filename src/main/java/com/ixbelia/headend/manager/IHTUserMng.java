/*
 * Keeps one process-wide cache of the logged-in user: profile fields, favorites, play history,
 * song menus, bound devices and a circular head bitmap, and tells registered listeners when any
 * part changes. refreshUserInfo copies profile values from IHTPreferencesUser, and only a changed
 * value triggers onUserChanged. Each update...List method replaces one list wholesale from a
 * server JSONArray and fires that list's callback. A changed head image name starts a download on
 * the XDnldThreadPool, and mHandler turns the result into a round bitmap. logout clears the
 * profile, its stored preferences, favorites, song menus and devices.
 */
package com.ixbelia.headend.manager;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicHistoryInfo;
import com.ixbelia.headend.api.parser.MusicUserDevice;
import com.ixbelia.headend.api.parser.UserSongMenuItem;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.UIFactory;
import com.ixbelia.soundbox.utils.XDnldThreadPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IHTUserMng {
    /**
     * Created lazily by getInstance and never reset, so every caller shares the same lists and
     * listeners.
     */
    private static IHTUserMng mInstance = null;

    /**
     * Set only through setActiveUser; isFavorSong gives false while it is false, whatever the
     * favorites list holds.
     */
    private boolean mActiveUser = false;
    /**
     * -1 stands for "no user"; cleanUserInfo runs only when this is above 0 and sets it back to
     * -1.
     */
    private long mUserId = -1;
    private String mUserName = null;
    private String mUserEmail = null;
    private String mUserPhone = null;
    private String mUserPassword = null;
    private String mUserNickName = null;
    private String mUserBirthday = null;
    private String mUserHeadImg = null;
    private String mJSessionID = null;

    private String mUserintro = null;
    private String mUseraddress = null;
    /**
     * Starts at 1, and refreshUserInfo overwrites it whenever the stored sex differs.
     */
    private int mUsetsex = 1;
    /**
     * Holds the name from the latest gotoDownloadHead call, even when that name is empty and no
     * download starts.
     */
    public String headImg;

    /**
     * Guarded by its own monitor in register, remove and every notify method, so a listener can't
     * be added or removed mid-broadcast on another thread.
     */
    private List<OnIHTChangeListener> mListeners = new ArrayList<OnIHTChangeListener>();
    private List<MusicFavorInfo> mMusicFavorList = new ArrayList<MusicFavorInfo>();
    private List<MusicHistoryInfo> mMusicHistoryList = new ArrayList<MusicHistoryInfo>();
    private List<UserSongMenuItem> mUserSongMenuList = new ArrayList<UserSongMenuItem>();
    private List<MusicUserDevice> mUserDeviceList = new ArrayList<MusicUserDevice>();

    private String mSongBoxValue = null;
    private Bitmap mUserHeadBmp = null;
    /**
     * Keeps the previous round bitmap after a head image change until the next change recycles it,
     * so the old bitmap stays available while the new one downloads.
     */
    private Bitmap mUserHeadBmpBackup = null;
    private XDnldThreadPool mDnldThread = null;

    public static interface OnIHTChangeListener {
        public void onUserChanged();
        public void onUserFavorChanged();
        public void onUserHistoryChanged();
        public void onUserSongMenuListChanged();
        public void onUserDeviceListChanged();
    }

    /**
     * The pool is started here once and kept for the singleton's lifetime; field initializers such
     * as mHandler run before this body.
     */
    private IHTUserMng() {
        mDnldThread = new XDnldThreadPool();
        mDnldThread.startTask();
    }

    /**
     * Whichever thread calls this first constructs mHandler, and a Handler with no Looper argument
     * binds to that thread's Looper, so the download result is delivered on that thread.
     */
    public static IHTUserMng getInstance() {
        if (mInstance == null) {
            mInstance = new IHTUserMng();
        }
        return mInstance;
    }

    /**
     * Registering the same listener twice is ignored, so each event reaches it at most once.
     */
    public void registerOnIHTUserChangeListener(OnIHTChangeListener l) {
        synchronized (mListeners) {
            if (!mListeners.contains(l)) {
                mListeners.add(l);
            }
        }
    }

    public void updateSongBoxValue(String data){
        mSongBoxValue = data;
    }
    public String getSongBoxValue(){
        return mSongBoxValue;
    }

    public void removeOnIHTUserChangeListener(OnIHTChangeListener l) {
        synchronized (mListeners) {
            if (mListeners.contains(l))
                mListeners.remove(l);
        }
    }

    //用户登陆后 刷新账号
    public void refreshUserInfo() {
        // Gathers every change first and sends one onUserChanged at the end, however many fields
        // differed.
        boolean bNotify = false;

        long userId = IHTPreferencesUser.getInstance().getUserId();
        if (mUserId != userId) {
            mUserId = userId;

            bNotify = true;
        }

        String userName = IHTPreferencesUser.getInstance().getUserName();
        // A null stored value leaves the cached value as it is. Only a non-null value that differs
        // replaces it and marks a change. The same rule applies to each string field below.
        if ((userName != null) && (!userName.equals(mUserName))) {
            mUserName = userName;

            bNotify = true;
        }

        String userEmail = IHTPreferencesUser.getInstance().getUserEmail();
        if ((userEmail != null) && (!userEmail.equals(mUserEmail))) {
            mUserEmail = userEmail;
            bNotify = true;
        }

        String userPhone = IHTPreferencesUser.getInstance().getUserPhone();
        if ((userPhone != null) && (!userPhone.equals(mUserPhone))) {
            mUserPhone = userPhone;

            bNotify = true;
        }

        String userPassword = IHTPreferencesUser.getInstance().getUserPassword();
        // The password is updated silently: a new password alone does not set bNotify.
        if ((userPassword != null) && (!userPassword.equals(mUserPassword))) {
            mUserPassword = userPassword;
        }

        String userNickName = IHTPreferencesUser.getInstance().getUserNickName();
        if ((userNickName != null) && (!userNickName.equals(mUserNickName))) {
            mUserNickName = userNickName;

            bNotify = true;
        }

        String userBirthday = IHTPreferencesUser.getInstance().getUserBirthday();
        if ((userBirthday != null) && (!userBirthday.equals(mUserBirthday))) {
            mUserBirthday = userBirthday;

            bNotify = true;
        }

        //简介
        String Userintro = IHTPreferencesUser.getInstance().getUserIntro();
        if (Userintro!=null&&!Userintro.equals(mUserintro)){
            mUserintro=Userintro;
            bNotify=true;
        }
        //性别
        int Usetsex = IHTPreferencesUser.getInstance().getUserSex();
        // Sex is an int and is always compared, so a stored value different from the default 1
        // counts as a change on the first refresh.
        if (Usetsex != mUsetsex){
            mUsetsex=Usetsex;
            bNotify=true;
        }
        //地址
        String Useraddress = IHTPreferencesUser.getInstance().getUseraddress();
        if (Useraddress!=null&&!Useraddress.equals(mUseraddress)){
            mUseraddress=Useraddress;
            bNotify=true;
        }

        String headImg = IHTPreferencesUser.getInstance().getUserHeadImg();
        if ((headImg != null) && (!headImg.equals(mUserHeadImg))) {
            mUserHeadImg = headImg;
            bNotify = true;
            // Rotates the bitmaps: the older backup is recycled, the current bitmap becomes the
            // backup, and mUserHeadBmp stays null until the download handler sets it. Until then
            // getHeadBmp returns null.
            if (mUserHeadBmpBackup != null) {
                mUserHeadBmpBackup.recycle();
                mUserHeadBmpBackup = null;
            }
            mUserHeadBmpBackup = mUserHeadBmp;
            mUserHeadBmp = null;
            gotoDownloadHead(headImg);
        }

        String jSessionId = IHTPreferencesUser.getInstance().getLastJSessionID();
        if ((jSessionId != null) && (!jSessionId.equals(mJSessionID))) {
            mJSessionID = jSessionId;

            bNotify = true;
        }

        if (bNotify) {
            notifyUserChanged();
        }
    }

    //介绍
    public String getmUserintro() {
        return mUserintro;
    }
    public void setmUserintro(String mUserintro) {
        this.mUserintro = mUserintro;
    }

    //地址
    public String getmUseraddress() {
        return mUseraddress;
    }
    public void setmUseraddress(String mUseraddress) {
        this.mUseraddress = mUseraddress;
    }

    //性别
    public int getmUsetsex() {
        return mUsetsex;
    }
    public void setmUsetsex(int mUsetsex) {
        this.mUsetsex = mUsetsex;
    }

    //获取用户的id
    public long getUserId() {
        return mUserId;
    }

    //获取用户显示的名称，优先使用昵称
    public String getDispName() {
        // Uses the nickname when UIFactory.validString accepts it, and otherwise the login name,
        // which may itself be null before the first refresh.
        if ((UIFactory.validString(mUserNickName))) {
            return mUserNickName;
        }

        return mUserName;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getEmail() {
        return mUserEmail;
    }

    public String getPhone() {
        return mUserPhone;
    }


    public String getBirthday() {
        // Drops the fixed time part, so "1990-05-01 12:00:00" comes back as "1990-05-01"; any
        // other time or format is returned unchanged.
        if ((mUserBirthday != null) && ((mUserBirthday.endsWith(" 12:00:00")))) {
            return mUserBirthday.replace(" 12:00:00", "");
        } else {
            return mUserBirthday;
        }
    }

    public String getHeadImg() {
        return mUserHeadImg;
    }

    public Bitmap getHeadBmp() {
        return mUserHeadBmp;
    }

    public String getJSessionID() {
        return mJSessionID;
    }

    public boolean isActiveUser() {
        return mActiveUser;
    }

    public void setActiveUser(boolean activeUser) {
        this.mActiveUser = activeUser;
    }

    public boolean isFavorSong(long songId) {
        // Needs both an active user and a type-1 favorite with this id; findFavorSong is skipped
        // when the user is inactive.
        if ((isActiveUser()) && (findFavorSong(songId) != null)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isFavorMedia(int type, long mediaId) {
        // Unlike isFavorSong, this ignores the active flag, and any exception during the scan is
        // swallowed and reported as false.
        try {
            if (findFavor(type, mediaId) != null) {
                return true;
            }
        } catch (Exception e) { }

        return false;
    }

    public MusicFavorInfo findFavor(int type, long mediaId) {
        // Linear scan that returns the first entry matching both type and mediaId, or null.
        Iterator<MusicFavorInfo> iterator = mMusicFavorList.iterator();
        while (iterator.hasNext()) {
            MusicFavorInfo info = iterator.next();
            if ((info.type == type) && (info.mediaId == mediaId)) {
                return info;
            }
        }

        return null;
    }

    public MusicFavorInfo findFavorSong(long songId) {
        // Songs are favorites with type 1, so this is findFavor(1, songId).
        return findFavor(1, songId);
    }

    public int getFavorCount() {
        return mMusicFavorList.size();
    }

    /**
     * Counts only entries of the given type. For example, favorites of types 1, 1 and 2 give 2 for
     * type 1 and 0 for type 3.
     */
    public int getFavorCount(int type) {
        int count = 0;

        for (MusicFavorInfo favorInfo : mMusicFavorList) {
            if (favorInfo.type == type) {
                count++;
            }
        }

        return count;
    }

    public void updateFavorList(JSONArray jsonArray) {
        try {
            // The list is cleared before parsing. If an element fails to parse, the exception is
            // swallowed, the list keeps only the entries added so far, and no listener is told.
            mMusicFavorList.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                MusicFavorInfo favorInfo = new MusicFavorInfo();
                favorInfo.parse(jsonObj);
                mMusicFavorList.add(favorInfo);
            }
            notifyUserFavorChanged();
        } catch (Exception e) { }
    }

    public void getFavorList(int type, List<MusicFavorInfo> favorList) {
        // Type 0 appends every favorite; any other type appends only that type's entries. Both
        // cases add to the caller's list without clearing it.
        if (type == 0) {
            favorList.addAll(mMusicFavorList);
        } else {
            for (MusicFavorInfo favorInfo : mMusicFavorList) {
                if (favorInfo.type == type) {
                    favorList.add(favorInfo);
                }
            }
        }
    }

    public void removeFavor(int favorId) {
        // Leaving the loop right after remove is required, because continuing a for-each after
        // removing from an ArrayList throws ConcurrentModificationException. Listeners are
        // notified only when an entry with this favorId existed.
        for (MusicFavorInfo favorInfo : mMusicFavorList) {
            if (favorInfo.favorId == favorId) {
                mMusicFavorList.remove(favorInfo);
                notifyUserFavorChanged();
                break;
            }
        }
    }

    public MusicHistoryInfo findHistory(int type, long mediaId) {
        Iterator<MusicHistoryInfo> iterator = mMusicHistoryList.iterator();
        while (iterator.hasNext()) {
            MusicHistoryInfo info = iterator.next();
            if ((info.type == type) && (info.mediaId == mediaId)) {
                return info;
            }
        }
        return null;
    }

    public int getHistoryCount() {
        return mMusicHistoryList.size();
    }

    public void updateHistoryList(JSONArray jsonArray) {
        try {
            // Same replace-then-parse rule as updateFavorList: a parse failure leaves a partial
            // list and sends no history notification.
            mMusicHistoryList.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                MusicHistoryInfo history = new MusicHistoryInfo();
                history.parse(jsonObj);
                mMusicHistoryList.add(history);
            }
            notifyUserHistoryChanged();
        } catch (Exception e) { }
    }

    public List<MusicHistoryInfo> getHistoryList() {
        // Returns the internal list itself, not a copy, so callers see later updates and any
        // change they make alters the cache.
        return mMusicHistoryList;
    }

    public void removeHistory(int historyId) {
        // Breaks right after removal for the same iterator reason as removeFavor, and notifies
        // only on a match.
        for (MusicHistoryInfo history : mMusicHistoryList) {
            if (history.historyId == historyId) {
                mMusicHistoryList.remove(history);
                notifyUserHistoryChanged();
                break;
            }
        }
    }

    /**
     * Returns the first song menu item whose id matches, or null; getUserSongMenuItem below does
     * the same lookup.
     */
    public UserSongMenuItem findSongListItem(int id) {
        Iterator<UserSongMenuItem> iterator = mUserSongMenuList.iterator();
        while (iterator.hasNext()) {
            UserSongMenuItem info = iterator.next();
            if ((info.id == id)) {
                return info;
            }
        }

        return null;
    }

    public UserSongMenuItem getUserSongMenuItem(int id) {
        Iterator<UserSongMenuItem> iterator = mUserSongMenuList.iterator();
        while (iterator.hasNext()) {
            UserSongMenuItem info = iterator.next();
            if (info.id == id) {
                return info;
            }
        }

        return null;
    }

    public int getUserSongMenuCount() {
        return mUserSongMenuList.size();
    }

    public MusicUserDevice getUserDeviceById(long did) {
        Iterator<MusicUserDevice> iterator = mUserDeviceList.iterator();
        while (iterator.hasNext()) {
            MusicUserDevice device = iterator.next();
            if (device.id == did) {
                return device;
            }
        }
        return null;
    }

    public void getUserDeviceList(List<MusicUserDevice> deviceList) {
        deviceList.addAll(mUserDeviceList);
    }

    /**
     * Synchronized on the instance, like updateUserSongMenuList, so the copy can't interleave with
     * a rebuild of the list.
     */
    public synchronized void getUserSongMenuList(List<UserSongMenuItem> songMenuList) {
        songMenuList.addAll(mUserSongMenuList);
    }

    public synchronized void updateUserSongMenuList(JSONArray jsonArray) {
        try {
            // Replaces the menus wholesale. A parse failure is swallowed and leaves a partial list
            // with no callback.
            mUserSongMenuList.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                UserSongMenuItem song_menu_item = new UserSongMenuItem();
                song_menu_item.parse(jsonObj);
                mUserSongMenuList.add(song_menu_item);
            }
            LogUtils.d(IHTAPIBase.class, "user song menu get size is :" + mUserSongMenuList.size());
            notifyUserSongMenuListChanged();
        } catch (Exception e) { }
    }

    public void removeUserSongMenu(int id) {
        // Not synchronized with updateUserSongMenuList. It breaks immediately after the removal so
        // the for-each iterator is not advanced again.
        for (UserSongMenuItem song_menu_item : mUserSongMenuList) {
            if (song_menu_item.id == id) {
                mUserSongMenuList.remove(song_menu_item);
                notifyUserSongMenuListChanged();
                break;
            }
        }
    }

    public synchronized void updateUserDeviceList(JSONArray jsonArray) {
        try {
            LogUtils.d(IHTUserMng.class, "update user device");
            // The device list is cleared first. A parse error is logged but leaves a partial list
            // and fires no onUserDeviceListChanged.
            mUserDeviceList.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                MusicUserDevice userDevice = new MusicUserDevice();
                userDevice.parse(jsonObj);
                mUserDeviceList.add(userDevice);
            }
            LogUtils.d(IHTUserMng.class, "update device size is " + mUserDeviceList.size());
            notifyUserDeviceListChanged();
        } catch (Exception e) {
            LogUtils.d(IHTUserMng.class, "update user device failed json error");
        }
    }

    public List<MusicUserDevice> getUserDevices() {
        // Exposes the live list, so edits by the caller change the cached devices directly.
        return mUserDeviceList;
    }

    /**
     * Matches on the device's devid string; a null devId or an empty list gives false.
     */
    public boolean isUserDevice(String devId) {
        boolean bDevice = false;

        if (devId != null) {
            Iterator<MusicUserDevice> iterator = mUserDeviceList.iterator();
            while (iterator.hasNext()) {
                MusicUserDevice userDev = iterator.next();
                if (devId.equals(userDev.devid)) {
                    bDevice = true;
                    break;
                }
            }
        }

        return bDevice;
    }

    /**
     * Maps a devid string to the numeric id of its first match, returning -1 when devId is null or
     * no device matches.
     */
    public long getUserDeviceID(String devId) {
        long userDeviceID = -1;
        if (devId != null) {
            Iterator<MusicUserDevice> iterator = mUserDeviceList.iterator();
            while (iterator.hasNext()) {
                MusicUserDevice userDev = iterator.next();
                if (devId.equals(userDev.devid)) {
                    userDeviceID = userDev.id;
                    break;
                }
            }
        }

        return userDeviceID;
    }

    public String getUserDeviceNameById(long did) {
        String devName = null;
        // -1 is the "not found" value from getUserDeviceID, so the scan is skipped for it and null
        // is returned, as it is when no id matches.
        if(-1 != did) {
            Iterator<MusicUserDevice> iterator = mUserDeviceList.iterator();
            while (iterator.hasNext()) {
                MusicUserDevice userDev = iterator.next();
                if (did == userDev.id) {
                    devName = userDev.dname;
                    break;
                }
            }


        }
        return devName;
    }

    public String getUserDeviceDevidById(long did) {
        String devId = null;
        // Reverse of getUserDeviceID: numeric id to devid string, with null for -1 or no match.
        if(-1 != did) {
            Iterator<MusicUserDevice> iterator = mUserDeviceList.iterator();
            while (iterator.hasNext()) {
                MusicUserDevice userDev = iterator.next();
                if (did == userDev.id) {
                    devId = userDev.devid;
                    break;
                }
            }


        }
        return devId;
    }

    //退出清空账号信息
    public void logout(boolean bClear) {
        // Order matters only for listeners: onUserChanged is sent before the favorites, song menu
        // and device callbacks. Play history, intro, address, sex and password are not touched
        // here.
        cleanUserInfo();
        //清除收藏列表
        clearFavor();
        //清除歌单列表
        clearSongMenuList();
        //清除用户设备列表
        clearUserDevice();
    }

    //清除账号信息
    private void cleanUserInfo() {
        // Skipped entirely when no user is loaded. String fields become "" rather than null, and
        // the same values are written back to preferences, so a later refreshUserInfo reads ""
        // instead of the old account.
        if (mUserId > 0) {
            mUserId = -1;
            mJSessionID = "";
            mUserBirthday = "";
            mUserEmail = "";
            mUserHeadImg = "";
            mUserName = "";
            mUserNickName = "";
            mUserPhone = "";

            IHTPreferencesUser.getInstance().setUserId(-1);
            IHTPreferencesUser.getInstance().setLastJSessionID("");
            IHTPreferencesUser.getInstance().setUserBirthday("");
            IHTPreferencesUser.getInstance().setUserEmail("");
            IHTPreferencesUser.getInstance().setUserHeadImg("");
            IHTPreferencesUser.getInstance().setUserName("");
            IHTPreferencesUser.getInstance().setUserNickName("");
            IHTPreferencesUser.getInstance().setUserPhone("");

            notifyUserChanged();
        }
    }

    //清除收藏
    private void clearFavor() {
        // Notifies only when something was actually removed; clearSongMenuList and clearUserDevice
        // follow the same rule.
        if ((mMusicFavorList != null) && (mMusicFavorList.size() != 0)) {
            mMusicFavorList.clear();
            notifyUserFavorChanged();
        }
    }

    private void clearSongMenuList() {
        if ((mUserSongMenuList != null) && (mUserSongMenuList.size() != 0)) {
            mUserSongMenuList.clear();
            notifyUserSongMenuListChanged();
        }
    }

    public void clearUserDevice() {
        if ((mUserDeviceList != null) && (mUserDeviceList.size() != 0)) {
            mUserDeviceList.clear();
            notifyUserDeviceListChanged();
        }
    }

    /**
     * Callbacks run on the caller's thread while the listener monitor is held, so a slow listener
     * blocks registration from other threads.
     */
    private void notifyUserChanged() {
        synchronized (mListeners) {
            for (OnIHTChangeListener l : mListeners) {
                l.onUserChanged();
            }
        }
    }

    private void notifyUserSongMenuListChanged() {
        synchronized (mListeners) {
            for (OnIHTChangeListener l : mListeners) {
                l.onUserSongMenuListChanged();
            }
        }
    }

    private void notifyUserFavorChanged() {
        synchronized (mListeners) {
            for (OnIHTChangeListener l : mListeners) {
                l.onUserFavorChanged();
            }
        }
    }

    private void notifyUserHistoryChanged() {
        synchronized (mListeners) {
            for (OnIHTChangeListener l : mListeners) {
                l.onUserHistoryChanged();
            }
        }
    }

    private void notifyUserDeviceListChanged() {
        synchronized (mListeners) {
            for (OnIHTChangeListener l : mListeners) {
                l.onUserDeviceListChanged();
            }
        }
    }

    /**
     * The request is queued only when the pool exists and validString accepts the name; otherwise
     * mUserHeadBmp stays null after refreshUserInfo cleared it.
     */
    private void gotoDownloadHead(String headImg) {
        this.headImg = headImg;
        if ((mDnldThread != null) && (UIFactory.validString(headImg))) {
            mDnldThread.addDownloadTask(mHandler, ApiUtils.getUserHeadApi(headImg), 0, 2);
        }
    }

    // 头像下载完成后转成圆形图并通知监听者
    private Handler mHandler = new Handler() {
        // Only what 2 with arg1 DOWNLOAD_SUCCESS and a non-null bitmap is acted on. The downloaded
        // bitmap is recycled once the round copy exists, and listeners get onUserChanged so they
        // can redraw the head. Failures leave mUserHeadBmp null.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    switch (msg.arg1) {
                        case XDnldThreadPool.DOWNLOAD_SUCCESS:
                            Bitmap bmp = (Bitmap)msg.obj;
                            if (bmp != null) {
                                mUserHeadBmp = UIFactory.createCircleBitmap(bmp);
                                bmp.recycle();

                                notifyUserChanged();
                            }
                            break;
                    }
                    break;
            }
        }
    };
    /**
     * showDevice must be a decimal device id; Long.valueOf throws NumberFormatException for other
     * text. The isFriend flag of the first device with that id is returned, and false if none
     * matches.
     */
    public boolean isFriendDevice(String showDevice) {
        boolean isFriend = false;
        long did = Long.valueOf(showDevice);
        for (int i=0;i<mUserDeviceList.size();i++){
            if(mUserDeviceList.get(i).id==did){
                isFriend = mUserDeviceList.get(i).isFriend;
                break;
            }
        }
        return isFriend;
    }

}
