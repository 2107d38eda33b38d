/*
 * Builds the user's view of one speaker from a device JSON object. parse lets DeviceBean read the
 * shared device fields, then copies them here; only the friend flag is read directly from the
 * JSON.
 */
package com.ixbelia.headend.api.parser;

import com.ixbelia.soundbox.bean.DeviceBean;

import org.json.JSONObject;

/**
 * A speaker of the user's device list (/api/userdeviceget "devices"). The device fields are read by
 * bean.DeviceBean (so "type" must be an object); isfriend (1 = shared by a friend) is read here.
 */
public class MusicUserDevice {
    public long id;
    public String devid;
    public String dname;
    public String bindtime;
    public String onlinetime;
    /** configs.relation: the group id text of the speaker. */
    public String relation;
    public boolean isFriend;

    public void parse(JSONObject json) {
        // The same object is given to DeviceBean, so its layout must suit that bean as well as the
        // isfriend read below.
        DeviceBean bean = new DeviceBean(json);
        id = bean.id;
        devid = bean.devid;
        dname = bean.dname;
        bindtime = bean.bindtime;
        onlinetime = bean.onlinetime;
        relation = bean.configs.relation;
        // Any value but 1 leaves isFriend false; a missing key reads as 0, so it does too.
        isFriend = json.optInt("isfriend") == 1;
    }
}
