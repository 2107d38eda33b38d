/*
 * Keeps one speaker's state as the list screen shows it and relays commands to its FplayDevice.
 * updateMsg parses a device message and applies it by its action code. It compares a snapshot
 * string from shown(), taken before and after, so the caller redraws only when something visible
 * changed. Each command method looks up the device through getFplayDevice and sends the command
 * when the device is present. It updates the local field either way, so the list reflects the
 * command before the next status arrives.
 */
package com.ixbelia.soundbox.bean;

import android.content.Context;

import com.ixbelia.fplay.conn.near.IHTNearConn;
import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One speaker in the box list: what the cloud says of it (name, group, bind time, friend) and what
 * its status (104), position (102) and sound channel (705) messages say. Commands go to the
 * FplayDevice with the same did.
 */
public class HTBoxMsg {
    public long did;
    /**
     * Group id: 0 when the speaker is not grouped, and equal to did when this speaker is the group
     * master (see isMarster).
     */
    public long gid;
    public String deviceName = "";
    public boolean isOnline;
    public boolean isRemote;
    public boolean isFriend;
    public String bindTime = "";
    public String curSong = "";
    public String curSinger = "";
    public String curImagUrl = "";
    public int wifiSignal;
    public int battary;
    public BoxInfo volume = new BoxInfo();
    public BoxInfo isPlaying = new BoxInfo();
    /**
     * 0 right, 1 both (the speaker's default), 2 left, as SongBoxMainFragment counts them.
     */
    public int soundChannel = 1;
    /**
     * Play position and track length, in the same unit; getPercentPosiion and seekPosition convert
     * between them and a percent.
     */
    private int position;
    private int duration;
    /**
     * idx and total are the playing track's index in the device's play list and that list's
     * length; playNext and playPre wrap around on them.
     */
    private int idx;
    private int total;
    /**
     * A cached lookup, replaced when the device manager no longer lists it.
     */
    private FplayDevice mDevice;

    public HTBoxMsg(Context context) {
    }

    /**
     * Takes a device message. Returns true when something shown in the list changed.
     */
    public boolean updateMsg(String msg) {
        try {
            JSONObject o = new JSONObject(msg);
            // Taken before any field changes, so the final comparison sees only this message's
            // effect.
            String before = shown();
            switch (o.getInt("action")) {
                case 104:
                    // Any status other than "playing", including a missing one, counts as not
                    // playing.
                    isPlaying.setbValue("playing".equals(o.optString("status")));
                    // Each optInt or optString falls back to the current value, so a field the
                    // message leaves out keeps its value.
                    volume.setiValue(o.optInt("volume", volume.getiValue()));
                    curSong = o.optString("song", curSong);
                    curSinger = o.optString("singer", curSinger);
                    battary = o.optInt("battery", battary);
                    wifiSignal = o.optInt("wifi", wifiSignal);
                    position = o.optInt("position", position);
                    duration = o.optInt("duration", duration);
                    idx = o.optInt("idx", idx);
                    total = o.optInt("total", total);
                    // The cover comes from the device's play list; a list out of step is fetched
                    // again and the cover follows with a later status.
                    FplayDevice dev = getFplayDevice();
                    if (dev != null && dev.checkSongList(idx, total, o.optInt("songid")))
                        curImagUrl = dev.getImageUrl(idx);
                    break;
                case 102:
                    position = o.optInt("position", position);
                    duration = o.optInt("duration", duration);
                    break;
                case 705:
                    String ch = o.optString("soundchannel");
                    // Anything other than R or L, including a missing value, maps to 1 (both).
                    soundChannel = "R".equalsIgnoreCase(ch) ? 0 : "L".equalsIgnoreCase(ch) ? 2 : 1;
                    break;
                default:
                    // Unknown actions change nothing and report no change.
                    return false;
            }
            return !before.equals(shown());
        } catch (JSONException e) {
            // Unparseable text or a missing "action" changes nothing, because every read after
            // getInt("action") is an opt call that cannot throw.
            return false;
        }
    }

    private String shown() {
        // Only the fields joined here count as a visible change; idx, total, gid and deviceName
        // are left out.
        return isPlaying.isbValue() + "|" + volume.getiValue() + "|" + curSong + "|" + curSinger + "|" + curImagUrl
                + "|" + battary + "|" + wifiSignal + "|" + position + "|" + duration + "|" + soundChannel;
    }

    /**
     * The device with this did, kept until it leaves the device list or clearFplayDevice is called.
     */
    public FplayDevice getFplayDevice() {
        // Also looks the device up again while the cache is null, so a speaker that was absent is
        // found once it appears; the result can still be null.
        if (mDevice == null || !FplayDeviceMng.getInstance().DeviceIsExsit(mDevice))
            mDevice = FplayDeviceMng.getInstance().getDeviceByDid(did);
        return mDevice;
    }

    public void clearFplayDevice() {
        mDevice = null;
    }

    public void requestStatus() {
        FplayDevice dev = getFplayDevice();
        if (dev != null)
            dev.cmdRequestStatus();
    }

    /**
     * The group master's address: the group address the speaker announced, else its own.
     */
    public String getNearSip() {
        FplayDevice dev = getFplayDevice();
        IHTNearConn conn = dev == null ? null : dev.getFnconnection();
        if (conn == null)
            return "";
        return conn.getSip() != null && conn.getSip().length() > 0 ? conn.getSip() : conn.getServerIp();
    }

    public void startGroup(String ip, int port, long gid, String name, long did) {
        FplayDevice dev = getFplayDevice();
        if (dev != null)
            dev.cmdGroup(ip, port, gid, name, did);
        // gid is recorded even when no device is reachable, so isGroup becomes true whether or not
        // the command was sent.
        this.gid = gid;
    }

    public void removeGroup() {
        FplayDevice dev = getFplayDevice();
        if (dev != null)
            dev.cmdRemoveGroup(did);
        gid = 0;
    }

    public void pause() {
        FplayDevice dev = getFplayDevice();
        if (dev != null)
            dev.cmdPauseMedia();
        isPlaying.setbValue(false);
    }

    public void resume() {
        FplayDevice dev = getFplayDevice();
        if (dev != null)
            dev.cmdPlayMedia();
        isPlaying.setbValue(true);
    }

    /**
     * Next and previous wrap around the device's play list, as on the speaker page.
     */
    public void playNext() {
        FplayDevice dev = getFplayDevice();
        if (dev != null && total > 0)
            dev.cmdPlayByIndex(idx >= total - 1 ? 0 : idx + 1);
    }

    public void playPre() {
        FplayDevice dev = getFplayDevice();
        if (dev != null && total > 0)
            dev.cmdPlayByIndex(idx <= 0 ? total - 1 : idx - 1);
    }

    public void setVolume(int volume) {
        FplayDevice dev = getFplayDevice();
        if (dev != null)
            dev.cmdSetVolume(volume);
        this.volume.setiValue(volume);
    }

    /**
     * percent is on the scale of getPercentPosiion.
     */
    public void seekPosition(int percent) {
        FplayDevice dev = getFplayDevice();
        if (dev != null)
            dev.cmdSeekMedia(percent * duration / 100);
    }

    /**
     * Both, then right, then left, as on the speaker page.
     */
    public void changeSoundChannel() {
        // Maps 1 to 0, 0 to 2 and 2 to 1; the new value is stored before the command is sent.
        soundChannel = soundChannel == 0 ? 2 : soundChannel == 1 ? 0 : 1;
        FplayDevice dev = getFplayDevice();
        if (dev != null)
            dev.cmdChangeSoundChannel(soundChannel);
    }

    public boolean isMarster() {
        return gid > 0 && gid == did;
    }

    public boolean isGroup() {
        return gid > 0;
    }

    public boolean isFriend() {
        return isFriend;
    }

    /**
     * bindTime ("yyyy-MM-dd HH:mm:ss") in ms, 0 when it does not parse.
     */
    public long getBindTime() {
        try {
            // Uses a new formatter on each call, in the US locale. A null bindTime throws
            // NullPointerException and an empty one throws ParseException; both land in the catch
            // and give 0.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(bindTime).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    public int getBattary() {
        return battary;
    }

    public int getVolume() {
        return volume.getiValue();
    }

    public int getPosition() {
        return position;
    }

    public int getDuration() {
        return duration;
    }

    public int getPercentPosiion() {
        // For example, position 30 and duration 120 give 25. Multiplying before dividing keeps the
        // integer result from dropping to 0.
        return duration > 0 ? position * 100 / duration : 0;
    }
}
