// Stand-in for the OmniConfig SmartLink library's com.seltalin.omnicfgprivatelib.contants.OmniSetting.
package com.seltalin.omnicfgprivatelib.contants;

/**
 * The provisioning solution and device mode the app picks before it starts a sender.
 */
public class OmniSetting {
    private static int selectedSolution;
    private static int deviceMode;
    // set by no caller here: speakers also take the network from the phone, not only through their own access point
    private static boolean onlySupportApMode = false;

    public static void setSelectedSolution(int solution) {
        selectedSolution = solution;
    }

    public static void setDeviceMode(int mode) {
        deviceMode = mode;
    }

    public static boolean isOnlySupportApMode() {
        return onlySupportApMode;
    }
}
