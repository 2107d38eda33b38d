/*
 * Holds the constants shared across the app: message codes, intent extra keys, media types,
 * activity request codes and player states. Most message codes are offsets from a common base of
 * 0x01000000 + 0x200000 = 0x01200000, so the XML-parse-finished code is 0x01200001. The
 * file-download base instead takes a platform resource identifier and does not derive from the
 * message base. The class has no state and no methods; it only gives each code one shared name.
 */
package com.lanvitia.content;

public final class HomeSharedCommonID
{

    /**
     * Top of the message code space; each code derived from it below sits above 0x01000000.
     */
    public static final int HOMESHARED_MESSAGE_BASE = 0x01000000;

    /**
     * Offset by 0x200000, giving 0x01200000; the codes below add small offsets to this value.
     */
    public static final int HOMESHARED_MESSAGE_COMMON_BASE = HOMESHARED_MESSAGE_BASE + 0x200000;

    public static final int HOMESHARED_XML_PARSE_FINISHED = HOMESHARED_MESSAGE_COMMON_BASE + 1;

    public static final int HOMESHARED_PROGRESSBAR_SHOW = HOMESHARED_MESSAGE_COMMON_BASE + 2;

    public static final int HOMESHARED_TIME_CLOCK_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 3;

    public static final int HOMESHARED_VOLUME_CHANGE_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 4;

    public static final int HOMESHARED_MUTE_CHANGE_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 5;

    public static final int HOMESHARED_SUBSCRIPTION_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 6;

    public static final int HOMESHARED_POSITIONINFO_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 7;

    public static final int HOMESHARED_UPDATE_DEVICE_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 8;

    /**
     * Offsets are not assigned in declaration order: this one is +11 while the delayed-play code
     * below is +10, so check the whole class for clashes before adding a new offset.
     */
    public static final int HOMESHARED_TRANSPORT_STATE_CHANGE_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 11;
    
    public static final int HOMESHARED_DELAY_PLAY_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 10;
    
    public static final int HOMESHARED_DELAY_SHOW_TOAST_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 12;

    public static final int HOMESHARED_DELAY_START_SERVICE = HOMESHARED_MESSAGE_COMMON_BASE + 13;

    public static final int HOMESHARED_DELAY_SHOW_PROGRESSBAR = HOMESHARED_MESSAGE_COMMON_BASE + 14;

    public static final int HOMESHARED_DELAY_PLAY_NEXT_MEDIA_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 15;

    public static final int HOMESHARED_DELAY_PICTURE_CONTROL_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 16;

    public static final int HOMESHARED_IMAGE_ZOOMIN_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 19;

    public static final int HOMESHARED_IMAGE_ZOOMOUT_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 20;

    public static final int HOMESHARED_IMAGE_ROTATE_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 21;

    public static final int HOMESHARED_DELAY_CONNECT_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 23;
    
    /**
     * Offsets 17 and 18 are declared here although the nearby codes use 19 to 24.
     */
    public static final int HOMESHARED_UPDATE_LIST_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 17;
    
    public static final int HOMESHARED_DELAY_DOWNLOAD_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 18;
    
    public static final int HOMESHARED_DELAY_DESPLAY_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 22;    

    public static final int HOMESHARED_DELAY_GET_APP_STATUS_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 24;
    
    /**
     * 应用程序控制层常量
     */
    public static final int HOMESHARED_APPMNG_SENDCMD_MESSAGE = HOMESHARED_MESSAGE_COMMON_BASE + 0x71; 
    
    /**
     * Application-control codes use hexadecimal offsets, so 0x57 gives 0x01200057; these, with the
     * command-send code at 0x71, stay clear of the decimal offsets 1 to 24 above.
     */
    public static final int HOMESHARED_APPMNG_COMMAND_MSG = HOMESHARED_MESSAGE_COMMON_BASE + 0x57;
    public static final int HOMESHARED_APPMNG_COMMAND_GET_APP_LIST = HOMESHARED_MESSAGE_COMMON_BASE + 0x55; 
    public static final int HOMESHARED_APPMNG_COMMAND_GET_APP_ICON = HOMESHARED_MESSAGE_COMMON_BASE + 0x66; 
    public static final int HOMESHARED_APPMNG_RESPONSE = HOMESHARED_MESSAGE_COMMON_BASE + 0x58;

    /**
     * 应用程序类型：*拥有其他值预留其他格式*
     */
    public static final int APP_TYPE_GAME = 0;
    /**
     * App types run 0, 1, 2, and APP_TYPE_NUM equals their count, one past the largest type value.
     */
    public static final int APP_TYPE_SOFTWARE = 1;
    public static final int APP_TYPE_VIDEO = 2;
    public static final int APP_TYPE_NUM =3;

    /**
     * 文件下载相关常量定义
     */

    public static final int HOMESHARED_MESSAGE_FILEDOWNLOAD_BASE = android.R.raw.loaderror;


    /**************************************************************************************************
     * 设置常量
     **************************************************************************************************/

    public static final String INTENT_PARAM_STRING_FROM_SHARED = "FROM_SHARED";
    /**
     * Keys for intent extras; each value is a plain string that the sending and receiving sides
     * must spell alike.
     */
    public static final String INTENT_PARAM_STRING_SELECTD_MEDIA = "SELECTD_MEDIA";
    public static final String INTENT_PARAM_STRING_LINK_NAME = "LINK_NAME";
    public static final String INTENT_PARAM_STRING_MEDIA_TYPE = "MEDIA_TYPE";
    public static final String INTENT_PARAM_STRING_TVLINK = "TV_LINK";
    public static final String INTENT_PARAM_STRING_DEVICE_UUID = "DEVICE_UUID";
    public static final String INTENT_PARAM_STRING_APP_TYPE = "APP_TYPE";
    public static final String INTENT_PARAM_STRING_APPLINK = "APP_LINK";

    /**
     * Same text as the selected-media key above, so the key and its value compare equal.
     */
    public static final String INTENT_VALUE_SELECTD_MEDIA = "SELECTD_MEDIA";

    /**
     * Media kinds are numbered from 1, with 4 for anything that is not image, audio or video.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_AUDIO = 2;
    public static final int MEDIA_TYPE_VIDEO = 3;
    public static final int MEDIA_TYPE_OTHERS = 4;
    
    /**
     * Request codes 0x10 to 0x12 are 16 to 18 and 0x100 to 0x102 are 256 to 258, so the two groups
     * cannot collide.
     */
    public static final int ACTIVITY_RESULT_QR_CAPTURE = 0x100;
    public static final int ACTIVITY_RESULT_DEVICE = 0x10;
    public static final int ACTIVITY_RESULT_MEDIA = 0x11;
    public static final int ACTIVITY_RESULT_DEVICE_CLEAR = 0x12;
    public static final int ACTIVITY_RESULT_ENTER_PINCODE = 0x101;
    public static final int ACTIVITY_RESULT_SWITCH_PINCODE = 0x102;

    /**************************************************************************************************
     * 播放器状态
     **************************************************************************************************/
    public static final String TRANSPORT_STATE_STOPPED = "STOPPED";
    /**
     * Together with STOPPED above, these strings match the UPnP AVTransport TransportState values,
     * so they compare directly with a renderer's reported state.
     */
    public static final String TRANSPORT_STATE_PAUSED = "PAUSED_PLAYBACK";
    public static final String TRANSPORT_STATE_PLAYING = "PLAYING";
    public static final String TRANSPORT_STATE_TRANSITIONING = "TRANSITIONING";

    /**
     * 播放状态标记
     */
    public static final int HOMESHARED_PLAY_MEDIA_SUCCESS = HOMESHARED_MESSAGE_COMMON_BASE + 129;
    /**
     * Playback result codes use offsets 129 and 130, above every other offset in the class.
     */
    public static final int HOMESHARED_PLAY_MEDIA_FAILED = HOMESHARED_MESSAGE_COMMON_BASE + 130;

    /**
     * Control-point states are chained from 1: stopped 1, paused 2, playing 3, transitioning 4,
     * one for each transport-state string above.
     */
    public static final int CONTROLPOINT_STATUS_STOPPED = 1; // 停止
    public static final int CONTROLPOINT_STATUS_PAUSED = CONTROLPOINT_STATUS_STOPPED + 1; // 暂停
    public static final int CONTROLPOINT_STATUS_PLAYING = CONTROLPOINT_STATUS_PAUSED + 1; // 播放中
    public static final int CONTROLPOINT_STATUS_TRANSITIONING = CONTROLPOINT_STATUS_PLAYING + 1; // 准备中

}
