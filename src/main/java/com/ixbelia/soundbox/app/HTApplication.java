/*
 * Starts the app's shared managers and two background services, tracks activities so they can be
 * finished together, and holds user settings in memory while mirroring each change into the
 * SharedPreferences file "HostInfo". initPreferences loads every setting and creates prefEditor,
 * and initSensors obtains the SensorManager; onCreate calls neither, so they must run before any
 * update_ or sensor method that writes through prefEditor or uses sm. Each update_ setter assigns
 * its field, writes the matching key and commits. A "close" broadcast cancels the notification,
 * finishes tracked activities and exits the process, while onTerminate runs a longer shutdown.
 */
package com.ixbelia.soundbox.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.headend.api.IHTAPIUserLogout;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.headend.preferences.IHTSavelocalHistory;
import com.ixbelia.soundbox.player.PlayerService;
import com.ixbelia.soundbox.ui.LocalMusicFile;
import com.ixbelia.soundbox.ui.MusicResoures;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.LocalLog;
import com.ixbelia.soundbox.utils.WifiStatCheck;
import com.ixbelia.spotify.api.SpotifyShare;
import com.ixbelia.spotify.server.SpotifyMeidaService;
import com.lanvitia.dlna.DLNAManager;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public class HTApplication extends MultiDexApplication implements SensorEventListener {

    final String TAG = "HTApplication";         // for LOG;

    //sensor
    SensorManager sm = null;

    //网络状态设置
    public boolean bnetworksetting = false;
    //播放时使用数据流量
    public boolean bdataPlay = false;
    //定时下载时使用数据流量
    public boolean bdataDown = false;
    //用户设置的下载音质
    public int idownloadquality = 0;
    //用户设置的播放音质
    public int iplayquality = 0;

    /**
     * Timer setting; initPreferences sets it to -1 when no "timer" key is stored, though the field
     * starts at 0.
     */
    public int itimer = 0;
    //下载的路径
    public int sdownloaddir = 0;
    /**
     * Download path kept together with the sdownloaddir index; update_downloadinfo writes both.
     */
    String downloadDirection = null;
    //h配置文件信息
    public SharedPreferences preferences = null;


    //-- 0-Play list loop  1- single song loop  2- Random loop  3-  ?
    int iLoopType = -1;                        // Player default loop type
    //用户设置选择列表的方式
    final boolean bNoCut = false;                // Don't cut the selected play list to history list, default is false;

    /**
     * Stored under "delay" by update_refreshDelay and read back with default 0.
     */
    int refreshDelay = 0;                      // Fresh interval in ms;

    //-- Host information
    String HOST_NAME = null;
    /**
     * Saved under key "host", while HOST_NAME goes under "name".
     */
    String HOST_ADDRESS = null;

    //sensor
    Sensor gsensor = null;
    /**
     * Registered only when registering gsensor fails; see enable_sensor.
     */
    Sensor osensor = null;

    /**
     * Persisted under "sensor"; initPreferences reads it with default true.
     */
    public boolean enableSensor = true;
    boolean enableTouch = true;

    /**
     * Null until initPreferences runs; every update_ method and the sensor toggles dereference it.
     */
    SharedPreferences.Editor prefEditor = null;

    // PowerManager
    PowerManager pm = null;
    static boolean bGoBackground = false;// default is not go background;
    PowerManager.WakeLock mWakeLock;

    //-- Preference
    boolean bScreenLock = true;                // Enable the screen lock option, to lock the screen when touch
    boolean bUpgrade = true;                // For AM update
    boolean lockHome = true;                // For window, default is lock
    boolean lockMenu = false;                // For window, default is unlocked
    boolean lockBack = false;                // For window, default is unlocked
    boolean lockSearch = true;                // For window, default is lock
    public boolean bVibrate = true;                // For AM vibrate
    public boolean bAudio = false;                // Whether to use Audio, default is done by AM self;
    /**
     * In-memory mode; initPreferences replaces it with the stored value, defaulting to
     * TOUCH_SCREEN rather than this REMOTE_CONTROL initialiser.
     */
    public CONTROL_MODES mode = CONTROL_MODES.REMOTE_CONTROL;            // Initiate

    /**
     * Constant names are what update_mode persists and what initPreferences parses back, so
     * renaming a constant breaks values already stored.
     */
    public enum CONTROL_MODES {REMOTE_CONTROL, KEY_BOARD_MODE, TOUCH_PAD,
                               TOUCH_SCREEN, MOUSE_MODE,VOICE_MODE, SETTINGS, REMOTE_CONTROL_HOR};

    void release_sensor() {
        // Does nothing while sm is null, unlike enable_sensor and disable_sensor, which need
        // initSensors to have run.
        if (sm != null)
            sm.unregisterListener(this);
    }

    public boolean enable_sensor() {
        if (gsensor == null)
            gsensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (osensor == null)
            osensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        // Because && short-circuits, the orientation sensor is tried only when the accelerometer
        // registration fails; if both fail all registrations are dropped and the flag becomes
        // false. Either way the result is persisted under "sensor".
        if (!sm.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_FASTEST) &&
            !sm.registerListener(this, osensor, SensorManager.SENSOR_DELAY_FASTEST)) {
            sm.unregisterListener(this);
            enableSensor = false;
        } else
            enableSensor = true;
        prefEditor.putBoolean("sensor", enableSensor);
        // commit writes synchronously on the calling thread and returns whether it succeeded; that
        // result is ignored here and in the other setters.
        prefEditor.commit();
        return enableSensor;
    }
    public boolean disable_sensor() {
        sm.unregisterListener(this);
        enableSensor = false;
        prefEditor.putBoolean("sensor", enableSensor);
        prefEditor.commit();
        return true;
    }
    /**
     * Stores a directory index and its path together, under "down_index" and "down_path".
     */
    public boolean update_downloadinfo(int idir,String downPath) {
        sdownloaddir = idir;
        downloadDirection = downPath;
        prefEditor.putInt("down_index", sdownloaddir);
        prefEditor.putString("down_path", downloadDirection);
        prefEditor.commit();
        return true;
    }
    boolean enable_touch() {
        enableTouch = true;
        prefEditor.putBoolean("touch", enableTouch);
        prefEditor.commit();
        return true;
    }
    boolean disable_touch() {
        enableTouch = false;
        prefEditor.putBoolean("touch", enableTouch);
        prefEditor.commit();
        return true;
    }
    public boolean update_playqualityset(int qua) {
        iplayquality = qua;
        prefEditor.putInt("playquality", qua);
        prefEditor.commit();
        return true;
    }
    public boolean update_downqualityset(int qua) {
        idownloadquality = qua;
        prefEditor.putInt("downloadquality", qua);
        prefEditor.commit();
        return true;

    }
    public boolean update_timer(int tim) {
        itimer = tim;
        prefEditor.putInt("timer", tim);
        prefEditor.commit();
        return true;
    }


    boolean update_host(String name, String address) {
        HOST_NAME = name;
        HOST_ADDRESS = address;
        prefEditor.putString("name", HOST_NAME);
        prefEditor.putString("host", HOST_ADDRESS);
        prefEditor.commit();
        return true;
    }


    boolean update_refreshDelay(int delay) {
        refreshDelay = delay;
        prefEditor.putInt("delay", refreshDelay);
        prefEditor.commit();
        return true;
    }

    boolean update_lockHome(boolean lock) {
        lockHome = lock;
        prefEditor.putBoolean("lockhome", lockHome);
        prefEditor.commit();
        return true;
    }
    boolean update_lockMenu(boolean lock) {
        lockMenu = lock;
        prefEditor.putBoolean("lockmenu", lockMenu);
        prefEditor.commit();
        return true;
    }
    /**
     * The three flags map to "netsettings", "datadown" and "dataplay"; initPreferences defaults
     * netsettings to true but the other two to false.
     */
    public boolean update_netsettings(boolean bset,boolean downset,boolean playset){
        bnetworksetting = bset;
        bdataDown = downset;
        bdataPlay = playset;
        prefEditor.putBoolean("dataplay", playset);
        prefEditor.putBoolean("datadown", downset);
        prefEditor.putBoolean("netsettings", bset);
        prefEditor.commit();
        return true;
    }
    boolean update_lockBack(boolean lock) {
        lockBack = lock;
        prefEditor.putBoolean("lockback", lockBack);
        prefEditor.commit();
        return true;
    }
    boolean update_lockSearch(boolean lock) {
        lockSearch = lock;
        prefEditor.putBoolean("locksearch", lockSearch);
        prefEditor.commit();
        return true;
    }
    public boolean update_vibrate(boolean vib) {
        bVibrate = vib;
        prefEditor.putBoolean("vibrate", bVibrate);
        prefEditor.commit();
        return true;
    }
    boolean update_screenLock(boolean locked) {
        bScreenLock = locked;
        prefEditor.putBoolean("screenlock", bScreenLock);
        prefEditor.commit();
        return true;
    }
    boolean update_upgrade(boolean lock) {
        bUpgrade = lock;
        prefEditor.putBoolean("upgrade", bUpgrade);
        prefEditor.commit();
        return true;
    }
    boolean update_audio(boolean bpad) {
        return true;
    }
    boolean update_mode(CONTROL_MODES tmode) {
        mode = tmode;
        // The field is assigned before this check, so null or SETTINGS changes mode in memory
        // without being stored; only the other seven constants are persisted, and toString gives
        // the constant name that valueOf expects.
        if (mode != null &&
            (mode == CONTROL_MODES.KEY_BOARD_MODE ||
             mode == CONTROL_MODES.REMOTE_CONTROL_HOR ||
             mode == CONTROL_MODES.REMOTE_CONTROL ||
             mode == CONTROL_MODES.TOUCH_PAD ||
             mode == CONTROL_MODES.MOUSE_MODE ||
             mode == CONTROL_MODES.TOUCH_SCREEN ||
             mode == CONTROL_MODES.VOICE_MODE)) {
            prefEditor.putString("mode", mode.toString());
            prefEditor.commit();
        }
        return true;
    }
    public int getplayQuality(){
        // Reads the stored value rather than iplayquality; the two agree once
        // update_playqualityset has committed. Requires initPreferences first.
        return preferences.getInt("playquality",0);
    }
    //-- Initiate the preferences
    public void initPreferences() {

        //-- Get the resources
        preferences = getSharedPreferences("HostInfo", MODE_PRIVATE); // private mode
        // This single editor is kept and reused by every setter.
        prefEditor = preferences.edit();

        //-- Read the preferences
        refreshDelay = preferences.getInt("delay", 0);
        HOST_NAME = preferences.getString("name", null);
        HOST_ADDRESS = preferences.getString("host", null);
        enableSensor = preferences.getBoolean("sensor", true);
        enableTouch = preferences.getBoolean("touch", true);
        bScreenLock = preferences.getBoolean("screenlock", true);
        bUpgrade = preferences.getBoolean("upgrade", true);
        lockHome = preferences.getBoolean("lockhome", true);
        lockMenu = preferences.getBoolean("lockmenu", false);
        lockBack = preferences.getBoolean("lockback", false);
        lockSearch = preferences.getBoolean("locksearch", true);
        bVibrate = preferences.getBoolean("vibrate", true);
        bAudio = preferences.getBoolean("audio", false);
        bnetworksetting = preferences.getBoolean("netsettings",true);
        bdataPlay = preferences.getBoolean("dataplay",false);
        bdataDown = preferences.getBoolean("datadown",false);
        idownloadquality = preferences.getInt("downloadquality",0);
        iplayquality = preferences.getInt("playquality",0);
        itimer = preferences.getInt("timer",-1);
        sdownloaddir = preferences.getInt("down_index",0);
        downloadDirection = preferences.getString("down_path", null);

        // valueOf throws IllegalArgumentException if the stored "mode" string is not a constant
        // name.
        mode = CONTROL_MODES.valueOf(preferences.getString("mode", CONTROL_MODES.TOUCH_SCREEN.toString()));

    }
    public void initSensors() {
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
    }
    public void ExitAPP(String msg) {

    }

    public void switchMode(CONTROL_MODES cmode) {
        // Skips the write when the mode is unchanged; otherwise update_mode assigns it and may
        // persist it.
        if (cmode == mode)
            return;
        update_mode(cmode);
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    void acquireWakeLock() {
        // The lock is created and acquired once; later calls do nothing until releaseWakeLock
        // clears it. acquire without a timeout holds it until release, and ON_AFTER_RELEASE keeps
        // the screen on briefly after that.
        if (mWakeLock==null) {
            if (pm == null)
                pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                mWakeLock = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK|
                                            PowerManager.ON_AFTER_RELEASE),
                                           "LanviTia");
                mWakeLock.acquire();
            }
        }
    }
    void releaseWakeLock() {
        if (mWakeLock!=null) {
            // Clearing the reference lets a later acquireWakeLock build a fresh lock.
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("FplayDeviceMng", "onCreate App now , init fplay ========================>" );
        // LocalLog is started before the other managers and closed in onTerminate.
        LocalLog.Ext().init();

        FplayDeviceMng.getInstance().init(this);
        WifiStatCheck.getInstance(HTApplication.this);
        IHTPreferencesUser.getInstance().init(HTApplication.this);
        IHTUserMng.getInstance().refreshUserInfo();//刷新一次
        IHTSavelocalHistory.getInstance(HTApplication.this);
        LocalMusicFile.getInstance().init(HTApplication.this);
        MusicResoures.load(HTApplication.this);
        // x.Ext.init must run before x.image() is used, e.g. by TuneinRadioAdapter.
        x.Ext.init(HTApplication.this);

        DLNAManager.getInstance().init(this);

        startService();
        // Listens for the action "close", handled by notifiReceiver; onTerminate unregisters it.
        registerReceiver(notifiReceiver,new IntentFilter("close"));
        // The list is created here, so addActivity and exitActivity work only after onCreate.
        activities = new ArrayList<>();
        //设置系统语言
        if (LanguageUtils.isZh(getApplicationContext()) == 0)
            IHTPreferencesUser.getInstance().setCurSysLan(1);
        else
            IHTPreferencesUser.getInstance().setCurSysLan(0);

        SpotifyShare.getInstance().init(this);

    }

    /**
     * This overload takes no arguments; the calls with an Intent resolve to Context.startService,
     * starting PlayerService and SpotifyMeidaService.
     */
    public void startService(){
        Intent intent = new Intent(this,PlayerService.class);
        startService(intent);
        Intent mediaService = new Intent(this,SpotifyMeidaService.class);
        startService(mediaService);
    }


    private List<Activity> activities;
    /**
     * Nothing in this class removes entries, so every activity added stays in the list that
     * exitActivity walks.
     */
    public void addActivity(Activity activity){
        activities.add(activity);
    }


    //退出APP
    private BroadcastReceiver notifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The order matters: the notification is cancelled, then tracked activities are finished,
            // and then the process is killed. Nothing after System.exit runs, including
            // onTerminate.
            if("close".equals(intent.getAction())){
                NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                // This cancels the notification under id 0X112.
                notificationManager.cancel(0X112);
                exitActivity();
                System.exit(0);
            }
        }
    };

    public void exitActivity(){
        // Calls finish on each activity passed to addActivity, in the order added.
        for(Activity activity : activities){
            activity.finish();
        }
    }


    /**
     * Finishes tracked activities, shuts down local music, DLNA, logging and the fplay device
     * manager, unregisters the close receiver, stops both services started in onCreate, and then
     * sends a logout request before the superclass call.
     */
    @Override
    public void onTerminate() {
        //---添加退出时操作------
        //退出应用关闭服务
        exitActivity();
        LocalMusicFile.getInstance().exit();
        DLNAManager.getInstance().exit();
        LocalLog.Ext().close();
        Log.d("FplayDeviceMng", "Exit App now , release fplay ===>" );
        FplayDeviceMng.getInstance().release();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this relies on the registration in onCreate.
        unregisterReceiver(notifiReceiver);
        Intent intent  = new Intent(this, PlayerService.class);
        stopService(intent);
        stopService(new Intent(this,SpotifyMeidaService.class));
        /*   告诉服务器退出登录 */
        IHTAPIUserLogout logout = new IHTAPIUserLogout(this);
        logout.startSearch();
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDexApplication installs MultiDex in its attachBaseContext, so the super call must
        // stay.
        super.attachBaseContext(base);
    }

}
