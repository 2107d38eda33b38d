// Stand-in for the WeChat SDK com.tencent.mm.sdk.openapi.IWXAPIEventHandler (what a <package>.wxapi.WXEntryActivity
// hands WeChat's callbacks to, through IWXAPI.handleIntent).
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
