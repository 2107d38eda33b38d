/*
 * Declares the provisioning timing and count values as abstract int getters, with no defaults and
 * no state. A subclass must supply every one, and each call returns whatever that subclass
 * computes or holds.
 */
package com.seltalin.omisupport.virtual;

/**
 * The provisioning time limits (ms) and counts an app hands the OmniConfig library; DefaultThreshold gives the
 * values.
 */
public abstract class Threshold {

    public abstract int getSearchDeviceTime();

    public abstract int getGetDeviceIpTime();

    public abstract int getTotalApplyTime();

    public abstract int getScreenOffTimeout();

    public abstract int getCmdDataLength();

    public abstract int getApplyRetryCount();

    public abstract int getProbeMinIntervalTime();

    public abstract int getApplyMinIntervalTime();

    public abstract int getProbeDevicePeriod();

    public abstract int getServiceDiscoverPeriod();

    public abstract int getUpdateTimeoutPeriod();

    public abstract int getWaitDeviceResponse();

    public abstract int getConnectOnlyApModeTime();

    public abstract int getObtainIpWaitTime();

    public abstract int getHIBIRD_TIME();
}
