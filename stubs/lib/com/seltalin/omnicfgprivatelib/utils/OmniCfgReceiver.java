// Stand-in for the OmniConfig SmartLink library's com.seltalin.omnicfgprivatelib.utils.OmniCfgReceiver.
package com.seltalin.omnicfgprivatelib.utils;

/**
 * A receiving device, as the sender's callbacks name it; the app reads nothing from it.
 */
public class OmniCfgReceiver {
}
