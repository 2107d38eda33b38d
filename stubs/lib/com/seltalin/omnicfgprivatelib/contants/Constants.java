// Stand-in for the OmniConfig SmartLink library's com.seltalin.omnicfgprivatelib.contants.Constants (its time limits).
package com.seltalin.omnicfgprivatelib.contants;

/**
 * The library's settings. Threshold holds the time limits (ms) and counts the app copies in before a sender runs.
 */
public class Constants {

    public static class Threshold {
        private static int searchDeviceTime = 20 * 1000;
        private static int getDeviceIpTime = 30 * 1000;
        private static int totalApplyTime = 120 * 1000;
        private static int screenOffTimeout = 180 * 1000;
        private static int cmdDataLength = 18;
        private static int applyRetryCount = 2;
        private static int probeMinIntervalTime = 1000;
        private static int applyMinIntervalTime = 10 * 1000;
        private static int probeDevicePeriod = 2000;
        private static int serviceDiscoverPeriod = 1000;
        private static int updateTimeoutPeriod = 1000;
        private static int waitDeviceResponse = 120 * 1000;
        private static int connectOnlyApModeTime = 40 * 1000;
        private static int obtainIpWaitTime = 12 * 1000;
        private static int hybridDelayTime = 50;

        public static void setSearchDeviceTime(int v) { searchDeviceTime = v; }
        public static void setGetDeviceIpTime(int v) { getDeviceIpTime = v; }
        public static void setTotalApplyTime(int v) { totalApplyTime = v; }
        public static void setScreenOffTimeout(int v) { screenOffTimeout = v; }
        public static void setCmdDataLength(int v) { cmdDataLength = v; }
        public static void setApplyRetryCount(int v) { applyRetryCount = v; }
        public static void setProbeMinIntervalTime(int v) { probeMinIntervalTime = v; }
        public static void setApplyMinIntervalTime(int v) { applyMinIntervalTime = v; }
        public static void setProbeDevicePeriod(int v) { probeDevicePeriod = v; }
        public static void setServiceDiscoverPeriod(int v) { serviceDiscoverPeriod = v; }
        public static void setUpdateTimeoutPeriod(int v) { updateTimeoutPeriod = v; }
        public static void setWaitDeviceResponse(int v) { waitDeviceResponse = v; }
        public static void setConnectOnlyApModeTime(int v) { connectOnlyApModeTime = v; }
        public static void setObtainIpWaitTime(int v) { obtainIpWaitTime = v; }
        public static void setHybridDelayTime(int v) { hybridDelayTime = v; }

        /** How long one configuration may take before it fails. */
        public static int getTotalApplyTime() { return totalApplyTime; }

        /** How many more times the network is sent to a speaker that did not confirm it. */
        public static int getApplyRetryCount() { return applyRetryCount; }

        /** The longest wait for a speaker's answer (capped at the whole configuration's time). */
        public static int getWaitDeviceResponse() { return waitDeviceResponse; }
    }
}
