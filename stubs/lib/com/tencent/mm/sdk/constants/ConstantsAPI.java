// Stand-in for the WeChat SDK com.tencent.mm.sdk.constants.ConstantsAPI (request and response types).
package com.tencent.mm.sdk.constants;

public interface ConstantsAPI {

    int COMMAND_SENDAUTH = 1;
}
