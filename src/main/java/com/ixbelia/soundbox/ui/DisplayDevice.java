/*
 * Represents one entry of a playback device list, either the phone itself (dtype 2) or a wrapped
 * FplayDevice (dtype 3). getDisplayDevices matches LAN-discovered devices from FplayDeviceMng
 * against the user's device list from IHTUserMng by devid and drops non-master group members. It
 * then appends the phone entry and, when present, the direct device if it is not already listed.
 * The getters switch on dtype, returning fixed placeholder values for the phone and the wrapped
 * device's own values otherwise.
 */
package com.ixbelia.soundbox.ui;

import android.text.TextUtils;
import android.util.Log;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.headend.api.parser.MusicUserDevice;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class DisplayDevice {
    /**
     * Placeholder identity reported by the phone entry; MusicManager.deviceValid recognises the
     * phone through the -1 id.
     */
    public static final String DEFAULT_LOCAL_DEVICE_DEVID = "00:00:00:00:00:00";
    public static final long DEFAULT_LOCAL_DEVICE_ID = -1;
    public static final String DEFAULT_LOCAL_DEVICE_NAME = LanguageUtils.phone;

    /**
     * Stays null for phone entries, so dtype 3 is the only case in which the getters dereference
     * it.
     */
    FplayDevice device = null;
    // -1: unknown, 2: phone, 3: fplay device
    int dtype = -1;

    public DisplayDevice() {
        dtype = 2;
    }

    public DisplayDevice(FplayDevice device) {
        this.device = device;
        dtype = 3;
    }

    /**
     * The resulting order is matched LAN devices in the user list's order, then the phone, then
     * the direct device if it was not already matched.
     */
    public static List<DisplayDevice> getDisplayDevices() {
        List<DisplayDevice> dispDevices = new ArrayList<DisplayDevice>();

        // 获取局域网的device
        List<FplayDevice> fplayList = FplayDeviceMng.getInstance()
                .getDevicesList();
        
        if (fplayList.size() > 0) {
            // 获取用户device list
            List<MusicUserDevice> deviceList = new ArrayList<MusicUserDevice>();
            IHTUserMng.getInstance().getUserDeviceList(deviceList);

            // 匹配id
            if (deviceList.size() > 0) {
                // The outer loop runs over the user's devices, so the order follows that list, and
                // the break below makes each user device produce at most one entry.
                for (int i = 0; i < deviceList.size(); i++) {
                    for (FplayDevice device: fplayList) {
                        if (deviceList.get(i).devid.equals(device.getDevid())) {
                            // 过滤从设备
                            if((device.getGid() > 0) && (!((device.getGid() > 0) && device.isMasterDevice()))){
                                LogUtils.d(DisplayDevice.class,"filter this slave device:"+device.getDid());
                            }else{
                                dispDevices.add(new DisplayDevice(device));
                            }
                            break;
                        }
                    }
                }
            } else {
                Log.d("ActivityMusicPlayer", "用户设备为空");
            }
        } else {
            Log.d("ActivityMusicPlayer", "局域网的设备为空");
        }

        // local device
        DisplayDevice deviceLocal = new DisplayDevice();
        // The phone entry is added even when both lookups come back empty, so the returned list
        // always has at least one element.
        dispDevices.add(deviceLocal);

        // direct device
        FplayDevice directDevice = FplayDeviceMng.getInstance()
                .getDirectDevice();

        if (directDevice != null) {
            int count = 0;
            // Duplicates are detected by did, not by devid or object identity.
            for (DisplayDevice device : dispDevices) {
                if (device.getDevice() != null) {
                    if (device.getDevice().getDid() == directDevice.getDid()) {
                        count++;
                        break;
                    }
                }
            }

            if (count == 0) {
                DisplayDevice dev = new DisplayDevice(directDevice);
                dispDevices.add(dev);
            }
        } else {
            return dispDevices;
        }

        return dispDevices;
    }

    /**
     * Prefers the name the user manager stores for this did and falls back to the device's own
     * name when that is null or empty; an unknown dtype is labelled like the phone.
     */
    public String getDname() {
        String name = null;
        switch (dtype) {
            case 2:
                name = DEFAULT_LOCAL_DEVICE_NAME;
                break;

            case 3:
                name = IHTUserMng.getInstance().getUserDeviceNameById(
                        device.getDid());
                if (name == null || TextUtils.isEmpty(name)) {
                    name = device.getName();
                }
                break;

            default:
                name = DEFAULT_LOCAL_DEVICE_NAME;
                break;
        }

        return name;
    }

    public String getDevid() {
        String devid = null;
        switch (dtype) {
            case 2:
                devid = DEFAULT_LOCAL_DEVICE_DEVID;
                break;

            case 3:
                devid = device.getDevid();
                break;

            default:
                devid = DEFAULT_LOCAL_DEVICE_DEVID;
                break;
        }

        return devid;
    }

    /**
     * Only fplay entries read the wrapped device; the phone and unknown types report -1.
     */
    public long getDid() {
        long did = DEFAULT_LOCAL_DEVICE_ID;
        switch (dtype) {
            case 3:
                did = device.getDid();
                break;

            default:
                break;
        }

        return did;
    }

    public int getDtype() {
        return dtype;
    }

    public FplayDevice getDevice() {
        return device;
    }
}
