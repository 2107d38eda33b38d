/*
 * Turns device JSON into a flat bean with nested type and config records. One constructor takes a
 * whole response string and picks one entry from its devices array by id. The other maps a single
 * device object. Both read the same keys into the same fields. With an empty devices array or a
 * null object, both set type and configs to empty default records rather than leaving them null.
 */
package com.ixbelia.soundbox.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceBean {

    /**
     * id : 1
     * dname : Null
     * devid : xxxxxxxxxxxx
     * onlinetime : 2016-12-06 17:22:00
     * type : {"tid":1,"tname":"智能家居","clsname":"家居","clsimg":"api/assets/images/class/terminal002.png","cname":"ixbelia"}
     * configs : {"dname":"null","soundquality":"单声道","onbootplay":1,"relation":"独立","songlist":"Null","devicemode":"Null","volume":"30","hversion":"0.9.0","sversion":"0.9.0","channel":"Null"}
     * status : 0
     * lasttime : 2017-08-20 15:02:18
     * bindtime : 2017-08-20 15:02:09
     */
    public int id = 0;
    public String dname = "";
    public String devid = "";
    public String onlinetime = "";
    public DeviceType type;
    public DeviceConfigs configs;
    public int status = 0;
    public String lasttime = "";
    public String bindtime = "";

    /**
     * 列表项
     */
    public DeviceBean(String json, int index) {

        // Precondition: json must parse and hold a devices array. An invalid string is caught and
        // printed, leaving type and configs null.
        try {
            JSONObject object = new JSONObject(json);
            JSONArray array = object.optJSONArray("devices");
            // An empty array returns early with id 0, empty strings and empty type and configs
            // records.
            if (array.length() == 0) {
                type = new DeviceType();
                configs = new DeviceConfigs();
                return;
            }
            // stops at the device matching index, otherwise the last one is used
            JSONObject subObjec = null;
            for (int i = 0; i < array.length(); i++) {
                subObjec = array.optJSONObject(i);
                // id is overwritten on every pass. With ids 4, 7 and 9, index 7 stops on the
                // second entry, while index 5 ends on the entry with id 9.
                id = subObjec.optInt("id");
                if (index == id) {
                    break;
                }
            }
            if (subObjec == null) {
                type = new DeviceType();
                configs = new DeviceConfigs();
            } else {
                id = subObjec.optInt("id");
                dname = subObjec.optString("dname");
                devid = subObjec.optString("devid");
                onlinetime = subObjec.optString("onlinetime");
                type = new DeviceType();
                // The type object must be present, because its fields are read without a null
                // check, unlike configs.
                JSONObject typeObj = subObjec.optJSONObject("type");
                type.tid = typeObj.optInt("tid");
                type.tname = typeObj.optString("tname");
                type.clsname = typeObj.optString("clsname");
                type.clsimg = typeObj.optString("clsimg");
                type.cname = typeObj.optString("cname");
                JSONObject configsObj = subObjec.optJSONObject("configs");
                configs = new DeviceConfigs();
                // When configs is absent, every config field keeps its default: empty strings and
                // onbootplay 0.
                if (configsObj != null) {
                    configs.dname = configsObj.optString("dname");
                    configs.soundquality = configsObj.optString("soundquality");
                    configs.onbootplay = configsObj.optInt("onbootplay");
                    configs.relation = configsObj.optString("relation");
                    configs.songlist = configsObj.optString("songlist");
                    configs.devicemode = configsObj.optString("devicemode");
                    // volume is kept as the string supplied, for example "30", and is not
                    // converted to a number.
                    configs.volume = configsObj.optString("volume");
                    configs.hversion = configsObj.optString("hversion");
                    configs.sversion = configsObj.optString("sversion");
                    configs.channel = configsObj.optString("channel");
                }

                status = subObjec.optInt("status");
                lasttime = subObjec.optString("lasttime");
                bindtime = subObjec.optString("bindtime");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a single device object directly. A null object yields id 0, empty strings and empty
     * type and configs records, the same result as an empty devices list.
     */
    public DeviceBean(JSONObject object) {
        if (object == null) {
            type = new DeviceType();
            configs = new DeviceConfigs();
        } else {
            id = object.optInt("id");
            dname = object.optString("dname");
            devid = object.optString("devid");
            onlinetime = object.optString("onlinetime");
            type = new DeviceType();
            // As in the list constructor, a non-null object needs a type object.
            JSONObject typeObj = object.optJSONObject("type");
            type.tid = typeObj.optInt("tid");
            type.tname = typeObj.optString("tname");
            type.clsname = typeObj.optString("clsname");
            type.clsimg = typeObj.optString("clsimg");
            type.cname = typeObj.optString("cname");
            JSONObject configsObj = object.optJSONObject("configs");
            configs = new DeviceConfigs();
            if (configsObj != null) {
                configs.dname = configsObj.optString("dname");
                configs.soundquality = configsObj.optString("soundquality");
                configs.onbootplay = configsObj.optInt("onbootplay");
                configs.relation = configsObj.optString("relation");
                configs.songlist = configsObj.optString("songlist");
                configs.devicemode = configsObj.optString("devicemode");
                configs.volume = configsObj.optString("volume");
                configs.hversion = configsObj.optString("hversion");
                configs.sversion = configsObj.optString("sversion");
                configs.channel = configsObj.optString("channel");
            }

            status = object.optInt("status");
            lasttime = object.optString("lasttime");
            bindtime = object.optString("bindtime");
        }

    }

    /**
     * Each field of the type record defaults to "" or 0, so a bean built from missing data still
     * prints without nulls.
     */
    public class DeviceType {
        public int tid = 0;
        public String tname = "";
        public String clsname = "";
        public String clsimg = "";
        public String cname = "";

        @Override
        public String toString() {
            return "DeviceType [tid=" + tid + ", tname=" + tname + ", clsname="
                    + clsname + ", clsimg=" + clsimg + ", cname=" + cname + "]";
        }

    }

    /**
     * Holds every config value as the string supplied, except onbootplay, which is an int.
     */
    public class DeviceConfigs {
        public String dname = "";
        public String soundquality = "";
        public int onbootplay;
        public String relation = "";
        public String songlist = "";
        public String devicemode = "";
        public String volume = "";
        public String hversion = "";
        public String sversion = "";
        public String channel = "";

        @Override
        public String toString() {
            return "DeviceConfigs [dname=" + dname + ", soundquality="
                    + soundquality + ", onbootplay=" + onbootplay
                    + ", relation=" + relation + ", songlist=" + songlist
                    + ", devicemode=" + devicemode + ", volume=" + volume
                    + ", hversion=" + hversion + ", sversion=" + sversion
                    + ", channel=" + channel + "]";
        }

    }

    /**
     * The nested records print through their own toString, so a type or configs left null by a
     * parse failure appears as null.
     */
    @Override
    public String toString() {
        return "DeviceBean [id=" + id + ", dname=" + dname + ", devid=" + devid
                + ", onlinetime=" + onlinetime + ", type=" + type
                + ", configs=" + configs + ", status=" + status
                + ", lasttime=" + lasttime + ", bindtime=" + bindtime + "]";
    }
}
