/*
 * Reads the app upgrade check answer into a caller-supplied UpgradeIntro. The static parser fills
 * the fields and reports with a boolean whether the required ones were present.
 */
package com.ixbelia.headend.api.parser;

import org.json.JSONObject;

/**
 * The answer of the app upgrade check: {"packageName","versionCode","enforce":"true"|"false"}.
 */
public class UpgradeIntro {
    public String packageName;
    public String versionCode;
    public String enforce;

    /** False when text is not such an object or lacks packageName or versionCode. */
    public static boolean parseUpgradeIntro(UpgradeIntro intro, String text) {
        try {
            JSONObject json = new JSONObject(text);
            // getString throws when a key is missing, so the catch returns false; fields set
            // before the throw stay set, e.g. a missing versionCode leaves packageName filled.
            intro.packageName = json.getString("packageName");
            intro.versionCode = json.getString("versionCode");
            // enforce is optional and kept as text; when it is absent it reads as empty text.
            intro.enforce = json.optString("enforce");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
