/*
 * Default configuration values layered on AppSetting and read through getters. The fields are
 * protected, so a subclass changes a default by assigning the inherited field. loginName is the
 * only value with a setter, and it stays null until setLoginName is called.
 */
package com.seltalin.omisupport.contants;

import com.seltalin.omisupport.virtual.AppSetting;

public class DefaultSetting extends AppSetting {
    /**
     * 0xFFFF equals VendorId.VENDOR_ID_VANE (65535), so VendorPhase.getVendorPhase maps this
     * default to the bytes of "VANE".
     */
    protected int vendorId = 0xFFFF;
    // 设备默认登录密码
    protected String defaultPass = "vane";
    // 默认登录用户名
    protected String loginName;

    // 保持屏幕处于持续亮屏状态，不设置自动锁屏功能
    protected boolean bKeepScreenOn = false;

    // 是否允许修改配网设置，true一切按默认设置各项数值，false允许部分数值的修改
    protected boolean bPermitChangeSetting = true;

    // 是否进行数据加密传输
    protected boolean bDataEncrypt = true;

    // 何时后受限连接AP模式
    protected boolean bOnlySupportApMode = false;
    // 是否需要鉴权
    protected boolean bDeviceNeedAuth = false;
    //是否支持密码修改
    protected boolean bSupportPassChange = false;

    //是否设备可当中继器配网回去联网密码
    protected  boolean bWispCanApply = true;

    //是否显示调试信息
    protected boolean bShowDebugInfo = true;

    // 设备模式
    protected int deviceMode = 3;

    /**
     * The getters read this class's fields directly, so a subclass that redeclares a field with
     * the same name hides it without changing what the getter returns.
     */
    public int getVendorId() {
        return vendorId;
    }

    public boolean isbKeepScreenOn() {
        return bKeepScreenOn;
    }

    public boolean isbPermitChangeSetting() {
        return bPermitChangeSetting;
    }

    public boolean isbDataEncrypt() {
        return bDataEncrypt;
    }

    public boolean isbOnlySupportApMode() {
        return bOnlySupportApMode;
    }

    public boolean isbDeviceNeedAuth() {
        return bDeviceNeedAuth;
    }

    public boolean isbSupportPassChange(){
        return bSupportPassChange;
    }

    public boolean isbShowDebugInfo(){return bShowDebugInfo;}

    public int getDeviceMode() {
        return deviceMode;
    }

    public String getDefaultPass() {
        return defaultPass;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public boolean isbWispCanApply(){
        return bWispCanApply;
    }

}
