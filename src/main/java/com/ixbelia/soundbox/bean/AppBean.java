/*
 * Models a response with ret and cnt counters and a list of app entries, each an inner AppItem.
 * The fields are public and are filled by whatever maps the JSON shown in the comments, while the
 * getters only read them back.
 */
package com.ixbelia.soundbox.bean;

import java.util.List;

public class AppBean {
    /**
     * ret : 0
     * cnt : 0
     * lists : [{"sysid":1,"appname":"西瓜应用","appdesc":"西瓜应用简介","imgurl":"images/20160325/20160325141622_26647.png","orderid":"0","androidpackage":"com.example.android.apis","type":1}]
     */

    public int ret;
    public int cnt;
    /**
     * lists stays null until it is filled, and toString prints it through the list's own toString,
     * which uses AppItem.toString for each element.
     */
    public List<AppItem> lists;

    public int getRet() {
        return ret;
    }

    public int getCnt() {
        return cnt;
    }

    public List<AppItem> getLists() {
        return lists;
    }

    /**
     * AppItem is a non-static inner class, so every instance holds a reference to an enclosing
     * AppBean, and creating one needs an AppBean instance.
     */
    public class AppItem {
        /**
         * sysid : 1
         * appname : 西瓜应用
         * appdesc : 西瓜应用简介
         * imgurl : images/20160325/20160325141622_26647.png
         * orderid : 0
         * androidpackage : com.example.android.apis
         * type : 1
         */
        public int sysid;
        public String appname;
        public String appdesc;
        public String imgurl;
        public String orderid;
        public String androidpackage;
        public int type;

        @Override
        public String toString() {
            return "AppItem{" +
                    "sysid=" + sysid +
                    ", appname='" + appname + '\'' +
                    ", appdesc='" + appdesc + '\'' +
                    ", imgurl='" + imgurl + '\'' +
                    ", orderid='" + orderid + '\'' +
                    ", androidpackage='" + androidpackage + '\'' +
                    ", type=" + type +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "AppBean{" +
                "ret=" + ret +
                ", cnt=" + cnt +
                ", lists=" + lists +
                '}';
    }
}
