package com.seltalin.omisupport.contants;

/**
 * Outcome of provisioning calls; ERROR_NONE means the call succeeded.
 */
public enum ErrorEnum {
    // 配网调用过程中，函数执行的返回
    // 其他调用接口无任何异常
    ERROR_NONE,
    // 鉴权出错
    ERROR_AUTH,
    // 向非法设备加设备
    ERROR_WRONGDEVICE,
    // http网络异常 EXCEPTION 与 IOEXCEPTION
    ERROR_HTTP_EXCEPTION,
    ERROR_HTTP_IOEXCEPTION,

    ERROR_UNKNOWN
}
