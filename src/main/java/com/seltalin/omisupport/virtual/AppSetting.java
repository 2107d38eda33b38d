/*
 * Declares, as abstract getters, the provisioning flags, modes, default password and login name
 * that an app must supply; a subclass gives every value, and the login name is the only one that
 * can also be set.
 */
package com.seltalin.omisupport.virtual;

/**
 * The provisioning settings an app hands the OmniConfig library; DefaultSetting gives the values.
 */
public abstract class AppSetting {

    public abstract int getVendorId();

    public abstract boolean isbKeepScreenOn();

    public abstract boolean isbPermitChangeSetting();

    public abstract boolean isbDataEncrypt();

    public abstract boolean isbOnlySupportApMode();

    public abstract boolean isbDeviceNeedAuth();

    public abstract boolean isbSupportPassChange();

    public abstract boolean isbShowDebugInfo();

    public abstract int getDeviceMode();

    public abstract String getDefaultPass();

    public abstract String getLoginName();

    public abstract void setLoginName(String loginName);

    public abstract boolean isbWispCanApply();
}
