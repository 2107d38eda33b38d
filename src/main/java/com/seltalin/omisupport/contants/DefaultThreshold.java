/*
 * Default timing and count limits for the network configuration flow, layered on Threshold and
 * exposed through plain getters. Most times are milliseconds written as seconds times 1000. For
 * example, 120 * 1000 gives a 120000 ms total apply time. A subclass can assign the protected
 * fields to change a limit.
 */
package com.seltalin.omisupport.contants;

import com.seltalin.omisupport.virtual.Threshold;

public class DefaultThreshold extends Threshold {
    // 用于确保ip即获取到后，分阶段（include 120s）的超时
    // 搜索设备超时
    protected int SEARCH_DEVICE_TIME = 20 * 1000;
    // 在ip获取成功，UDP探测设备超时
    protected int GET_DEVICE_IP_TIME = 30 * 1000;
    // 配网总超时
    protected int TOTAL_APPLY_TIME = 120 * 1000;
    // 配网页面屏幕自动关闭
    protected int SCREEN_OFF_TIMEOUT = 180 * 1000;
    // -------------------------
    // 配网指令包数据总长度为7(60byte)+5(40byte)+6(48byte)=18
    protected int CMD_DATA_LENGTH = 18;

    // 配网重试次数
    protected int APPLY_RETRY_COUNT = 2;

    // UDP探测最小间隔
    protected int PROBE_MIN_INTERVAL_TIME = 1000;

    // UDP配网最小间隔
    protected int APPLY_MIN_INTERVAL_TIME = 10 * 1000;

    // 探测UDP发包周期
    protected int PROBE_DEVICE_PERIOD = 2000;

    // 网络服务探测周期
    protected int SERVICE_DISCOVER_PERIOD = 1000;

    // 更新超时检测周期
    protected int UPDATE_TIMEOUT_PERIOD = 1000;

    /**
     * 120 * 1000 = 120000 ms, the same span as TOTAL_APPLY_TIME.
     */
    protected int WAIT_DEVICE_RESPONSE = 120 * 1000;

    // 仅受限的AP模式的连接时间
    protected int CONNECT_ONLY_AP_MODE_TIME = 40 * 1000;

    // 设备连接AP获取ip的最大等待时间
    protected int OBTAIN_IP_WAIT_TIME = 12 * 1000;

    // hibird lock时间
    protected int HIBIRD_TIME = 50;

    /**
     * Each getter returns this class's field as is, so a redeclared field of the same name in a
     * subclass is not seen here; assign the inherited field instead.
     */
    public int getSearchDeviceTime() {
        return SEARCH_DEVICE_TIME;
    }

    public int getGetDeviceIpTime() {
        return GET_DEVICE_IP_TIME;
    }

    public int getTotalApplyTime() {
        return TOTAL_APPLY_TIME;
    }

    public int getScreenOffTimeout() {
        return SCREEN_OFF_TIMEOUT;
    }

    public int getCmdDataLength() {
        return CMD_DATA_LENGTH;
    }

    public int getApplyRetryCount() {
        return APPLY_RETRY_COUNT;
    }

    public int getProbeMinIntervalTime() {
        return PROBE_MIN_INTERVAL_TIME;
    }

    public int getApplyMinIntervalTime() {
        return APPLY_MIN_INTERVAL_TIME;
    }

    public int getProbeDevicePeriod() {
        return PROBE_DEVICE_PERIOD;
    }

    public int getServiceDiscoverPeriod() {
        return SERVICE_DISCOVER_PERIOD;
    }

    public int getUpdateTimeoutPeriod() {
        return UPDATE_TIMEOUT_PERIOD;
    }

    public int getWaitDeviceResponse() {
        return WAIT_DEVICE_RESPONSE;
    }

    public int getConnectOnlyApModeTime() {
        return CONNECT_ONLY_AP_MODE_TIME;
    }

    public int getObtainIpWaitTime() {
        return OBTAIN_IP_WAIT_TIME;
    }

    /**
     * Returns 50, the only time value here not written as seconds times 1000.
     */
    public int getHIBIRD_TIME() {
        return HIBIRD_TIME;
    }
}
