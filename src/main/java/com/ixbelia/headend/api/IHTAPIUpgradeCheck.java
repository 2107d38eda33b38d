/*
 * Asks the server for upgrade details and decides whether the installed app should update. parse
 * hands the body to UpgradeIntro.parseUpgradeIntro, which fills mUpgradeIntro. Only when that call
 * returns true does checkUpgrade compare versions, and its result is kept in mNeedUpgrade for
 * needUpgrade.
 */
package com.ixbelia.headend.api;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixbelia.headend.api.parser.UpgradeIntro;
import com.ixbelia.soundbox.app.ApiUtils;

public class IHTAPIUpgradeCheck extends IHTAPIBase {
    private UpgradeIntro mUpgradeIntro = new UpgradeIntro();
    private boolean mNeedUpgrade = false;
    public IHTAPIUpgradeCheck(Context context, String path) {
        super(context, ApiUtils.getApiUpgradeCheck(), path);
    }

    @Override
    protected void parse(String data) {
        try {
            parseUpgradeIntro(data);
        } catch (Exception e) {
        }
    }

    private void parseUpgradeIntro(String data) {
        if (UpgradeIntro.parseUpgradeIntro(mUpgradeIntro, data)) {
            mNeedUpgrade = checkUpgrade(mUpgradeIntro);
        }else{
            mNeedUpgrade = false;
        }
    }

    public boolean needUpgrade() {
        return mNeedUpgrade;
    }

    public UpgradeIntro getUpgradeIntro() {
        return mUpgradeIntro;
    }

    /**
     * Only an intro naming this app's package, ignoring case, can ask for an upgrade. With
     * installed code 12, server code 15 gives true. Server code 10 gives false unless enforce is
     * "true", where any difference counts. A non-numeric versionCode throws out to parse, leaving
     * mNeedUpgrade unchanged.
     */
    private boolean checkUpgrade(UpgradeIntro data) {
        String packageName = getContext().getPackageName();
        if (data.packageName != null &&
                data.packageName.equalsIgnoreCase(packageName)) {
            try {
                int versionCode = getContext().getPackageManager().
                        getPackageInfo(packageName, 0).versionCode;
                int checkVerCode = Integer.parseInt(data.versionCode);
                if ("true".equals(data.enforce)) {
                    if (versionCode != checkVerCode) {
                        return true;
                    }
                }
                if (versionCode < checkVerCode) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
