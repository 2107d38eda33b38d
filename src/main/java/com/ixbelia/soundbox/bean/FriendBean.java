/*
 * Parses friend records from JSON into beans and removes duplicates by username. fromJson chooses
 * the layout by the type argument: a bare array for requests, or an object with a lists array for
 * searches, while other type values add nothing. FilterFriendBean rebuilds an output list that
 * keeps the first bean seen for each username. Parsing never sets a bean's own type field.
 */
package com.ixbelia.soundbox.bean;

import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.utils.LogUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendBean {
    public static final int TYPE_REQUEST = 0;
    public static final int TYPE_FRIEND = 1;
    public static final int TYPE_TAKE_IN = 2;
    public static final int TYPE_SEARCH = 3;
    public int type;
    public int id = 0;
    public String username;
    public String name;
    public String icon;
    public String time;

    public void parse(JSONObject object) {
        int fuserid = object.optInt("fuserid");
        LogUtils.i(FriendBean.class, "fid == " + fuserid);
        // Falls back to sysid when fuserid is missing or 0, so id prefers fuserid and otherwise
        // takes sysid.
        if (fuserid == 0) {
            fuserid = object.optInt("sysid");
        }
        id = fuserid;
        username = object.optString("username");
        // An empty or missing nickname falls back to username, since optString yields an empty
        // string for a missing key.
        name = object.optString("nickname").isEmpty() ? username : object.optString("nickname");
        time = object.optString("time");
        // icon is the API prefix joined with headimg, so a missing headimg still yields the bare
        // prefix.
        icon = ApiUtils.HITINGA_API_PREFIX + object.optString("headimg");
    }

    @Override
    public String toString() {
        return "FriendBean [type=" + type + ", id=" + id + ", username="
                + username + ", name=" + name + ", icon=" + icon + "]";
    }

    public static final void fromJson(int type, String json, List<FriendBean> list) {
        switch (type) {
            case TYPE_REQUEST:
                try {
                    // Request data is a top-level array. Any failure stops silently and keeps the
                    // beans already added.
                    JSONArray array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        FriendBean bean = new FriendBean();
                        bean.parse(object);
                        list.add(bean);
                    }
                } catch (Exception e) {
                }
                break;
            case TYPE_SEARCH:
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // A missing lists key adds nothing to the list.
                    JSONArray array = jsonObject.optJSONArray("lists");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);
                            FriendBean friend = new FriendBean();
                            friend.parse(object);
                            list.add(friend);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public static final void FilterFriendBean(List<FriendBean> in, List<FriendBean> out) {
        int flag = 0;
        // out is cleared first, so it must be a different list from in. Passing the same list
        // leaves it empty.
        out.clear();
        FriendBean bean;
        for (int i = 0; i < in.size(); i++) {
            bean = in.get(i);
            flag = 0;
            for (int j = 0; j < out.size(); j++) {
                // The duplicate check scans out linearly, so usernames a, b, a yield a and b, and
                // the first a is kept.
                if (out.get(j).username.equals(bean.username)) {
                    flag++;
                    break;
                }
            }
            if (flag == 0) {
                LogUtils.d(FriendBean.class, "Filter add :" + bean.username);
                out.add(bean);
            }
        }
    }
}
