/*
 * Integer codes that fill the "action" field of the JSON commands built by Request. The codes are
 * grouped by hundreds: low numbers for playback, channel and language control, 1xx for position
 * and status, 2xx for the play list, 3xx for downloads, 4xx for the local list, 6xx for firmware,
 * clocks, timers and lights, 7xx for Wi-Fi, sound channel and tracks, 8xx for device id, pairing
 * and groups, and 9xx for network setup. A request code and its RESPONSE or BACK partner usually
 * take consecutive numbers, as 201 and 202 do.
 */
package com.ixbelia.fplay.command;

public class MESSAGE {
	/**
	 * cmdPlayMusic sends this code together with a "songs" array.
	 */
	public static final int ACTION_PLAYMUSIC = 0;     //播放音乐
	public static final int ACTION_PLAY = 1;          //播放
	public static final int ACTION_PAUSE = 2;         //暂停
	public static final int ACTION_STOP = 3;          //停止播放
	public static final int ACTION_NEXT = 4;          //下一曲
	public static final int ACTION_PREV = 5;          //上一曲
	public static final int ACTION_SETVOLUME = 6;     //设置音量
	public static final int ACTION_SEEK = 7;          //定位音乐播放
	public static final int ACTION_SET_PLAYMODE = 8;  //设置播放模式
	public static final int ACTION_PLAYINDEX = 9;        //播放列表中的索引
	
	public static final int ACTION_CHANNEL_PLAY = 10;
	public static final int ACTION_CHANNEL_REFRESH = 11;
	public static final int ACTION_CHANNEL_REFRESH_BACK = 12;
	/**
	 * Shares the value 12 with ACTION_CHANNEL_REFRESH_BACK, so a Java switch cannot list both as
	 * case labels, and a received 12 matches either name.
	 */
	public static final int ACTION_LANGUAGE = 12;
	
	public static final int ACTION_SHOW_LANGUAGE = 13;
	public static final int ACTION_SHOW_LANGUAGE_BACK = 14;

	/**
	 * 103 and 104 are also the values of ACTION_REQUEST_STATUS and ACTION_RESPONSE_STATUS, so the
	 * channel-show codes and the status codes are the same numbers.
	 */
	public static final int ACTION_CHANNEL_SHOW = 103; 
	public static final int ACTION_CHANNEL_SHOW_BACK = 104; 
	
	public static final int ACTION_WAKEUP = 15; 
	
	public static final int ACTION_SOUNDCHANNEL = 703;
	
	public static final int ACTION_REQUEST_POSITION = 101;  //请求播放信息
	public static final int ACTION_RESPONSE_POSITION = 102; //发送播放信息
	public static final int ACTION_REQUEST_STATUS = 103; //请求播放状态
	public static final int ACTION_RESPONSE_STATUS = 104; //发送播放状态
	//播放列表
	public static final int ACTION_REQUEST_PLAYLIST = 201;
	public static final int ACTION_RESPONSE_PLAYLIST = 202;
	public static final int ACTION_REQUEST_ADD_PLAYLIST = 203;
	public static final int ACTION_RESPONSE_ADD_PLAYLIST = 204;
	public static final int ACTION_REQUEST_REM_PLAYLIST = 205;
	public static final int ACTION_RESPONSE_REM_PLAYLIST = 206;
	
	/**
	 * cmdDownloadMedia sends this code with a "songs" array of exactly one entry.
	 */
	public static final int ACTION_REQUEST_ADD_DOWNLOAD = 301;
	public static final int ACTION_RESPONSE_ADD_DOWNLOAD = 302;
	public static final int ACTION_REQUEST_DOWNLOAD_STATUS = 303;//请求Download列表
	public static final int ACTION_RESPONSE_DOWNLOAD_STATUS = 304;
	
	public static final int ACTION_REQUEST_LOCAL_PLAYLIST = 401;
	public static final int ACTION_RESPONSE_LOCAL_PLAYLIST = 402;
	public static final int ACTION_REQUEST_REM_LOCAL_PLAYLIST = 403;
	public static final int ACTION_RESPONSE_REM_LOCAL_PLAYLIST = 404;
	
	public static final int ACTION_UPDATE_FIRMWARE = 601;//升级固件
	public static final int ACTION_RESPONSE_UPDATE = 602; //返回升级版本
	//定时  
	public static final int ACTION_START_CLOCK = 603; //启动闹钟
	public static final int ACTION_RESPONES_CLOCK = 604;//闹钟返回
	public static final int ACTION_SHOW_CLOCK = 605; //显示闹钟
	public static final int ACTION_SHOW_BACK_CLOCK = 606; //显示闹钟返回
	
	public static final int ACTION_DELETE_CLOCK = 607; //删除闹钟
	
	public static final int ACTION_TIMING = 611;//定时关机
	
	public static final int ACTION_UPDATE = 610;//获取关机计时
	
	public static final int ACTION_MOTIFY_CLOCK = 609;
	
	/**
	 * 615 is also the value of ACTION_CANCEL_TIMER, so cmdRemoveTimer and cmdCancleTimer send the
	 * same action number.
	 */
	public static final int ACTION_DELETE_TIMER = 615;
	
	
	public static final int ACTION_RESPONSE_DISCONNECT = 806;//返回连接断开
	///////////////////////led 灯
	public static final int ACTION_LIGHT_SWITCH = 621;//开灯 关灯
	public static final int ACTION_ADJUST_COLOR = 623;//颜色调节
	public static final int ACTION_LIGHT_MODE = 624;
	/**
	 * 614 is also the value of ACTION_REQSONSE_TIMER, and cmdChLightMode sends this code.
	 */
	public static final int ACTION_CH_LIGHT_MODE = 614;
	public static final int ACTION_SEARCH_LIGHT = 625;
	public static final int ACTION_SEARCH_LIGHT_BACK = 626;
	public static final int ACTION_USER_COLOR = 627;
	public static final int ACTION_REQUEST_TIMER = 613;
	public static final int ACTION_REQSONSE_TIMER = 614;
	public static final int ACTION_CANCEL_TIMER = 615;
	public static final int  ACTION_FACTORY_RESET = 619;
	public static final int  ACTION_PLAY_RECORD = 630;
	
	//配网
	public static final int ACTION_NET_CONFIG = 901;//配网
	public static final int ACTION_RESONEPSE_NET_CONFIG = 902;//配网
	
	public static final int ACTION_CHANGE_WIFI_PWD = 701;//修改wifi
	///////分组
	public static final int ACTION_GROUP = 861;//开始分组
	public static final int ACTION_REMOVE_GROUP = 862;//删除分组
	
	
	public static final int ACTION_TRACK_SHOW = 704;
	public static final int ACTION_TRACK_SHOW_BACK = 705;
    public static final int ACTION_REQUEST_DEVICEID = 801;			
    public static final int ACTION_RESPONSE_DEVICEID = 802;
	public static final int MESSAGE_DIRECT_REPSONSE = 903;
	
	/*
	 * 配对
	 */
    public static final int ACTION_REQUEST_PAIRING = 803;			//客户端请求服务端配对
    public static final int ACTION_RESPONSE_PAIRING = 804;			//服务端返回客户端配对	
    public static final int ACTION_REQUEST_DISCONNECT = 805;	//服务端断开连接	
    public static final int ACTION_USER_RELOGIN = 807;
    //wifi password
    public static final int ACTION_RESPONSE_WIFI_PWD = 702;
}
