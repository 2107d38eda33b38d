package com.ixbelia.soundbox.bean;

import org.json.JSONObject;

/**
 * Description： 一体机播放通知消息
 */
public class ChannelShowBean {
    /**
     * action : 104    //状态类型
     * status : stop   // 播放状态
     * mute : false        // 是否静音
     * volume : 41     // 音量
     * playmode : list // 播放模式
     * song : 青花朵
     * songid : 3456
     * position : 0    // 播放位置
     * duration : 208 // 时长
     * total : 11  // 播放列表总数
     * idx : 5 // 当前播放第几首
     * wifi : 4    // wifi信号
     * battery : 4 // 电池电量

     */
    public int action = 104;
    public String status;
    public boolean mute;
    public int volume;
    public String playmode;
    public String song;
    public String songid;
    public int position;
    public int duration;
    public int channel = -1;

    public int total;
    public int idx;
    public int wifi;
    public int battery;
    /**
     * Missing keys become 0, false or "" through opt*. channel therefore becomes 0, not -1, when
     * the key is absent.
     */
    public void parse(JSONObject object){
        status = object.optString("status");
        mute = object.optBoolean("mute");
        volume = object.optInt("volume");
        playmode = object.optString("playmode");
        song = object.optString("song");
        songid = object.optString("songid");
        position = object.optInt("position");
        duration = object.optInt("duration");
        channel = object.optInt("channel");
        total = object.optInt("total");
        idx = object.optInt("idx");
        wifi = object.optInt("wifi");
        battery = object.optInt("battery");
    }
}
