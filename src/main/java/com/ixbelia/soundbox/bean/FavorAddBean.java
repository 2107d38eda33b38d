/*
 * Holds a favourite entry and renders it through pause() as brace-wrapped key=value text.
 */
package com.ixbelia.soundbox.bean;

public class FavorAddBean {

    /**
     * type : 1
     * mid : 21411
     * title : 流光礼物
     * oid : 21371
     * remark : remark
     */
    public int type;
    public long mid;
    public String title;
    public String imgurl;
    public int oid;
    public String remark;

    public FavorAddBean() {
    }

    public FavorAddBean(int type, long mid, String title, String imgurl, int oid, String remark) {
        this.type = type;
        this.mid = mid;
        this.title = title;
        this.imgurl = imgurl;
        this.oid = oid;
        this.remark = remark;
    }

    public String pause() {
        String str = "{type=" + type + "," +
                "mid=" + mid + "," +
                "title=" + title + "," +
                "imgurl=" + imgurl;
        // oid and remark are optional in the output: oid is written only when it is zero or more,
        // and remark only when it is non-null. For example, type 1, mid 5, title a, imgurl b, oid
        // -1 and a null remark give {type=1,mid=5,title=a,imgurl=b}.
        if (oid >= 0)
            str += ",oid=" + oid;
        if (remark != null)
            str += ",remark=" + remark;
        str += "}";
        return str;
    }
}
