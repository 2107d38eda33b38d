/*
 * Computes a request signature from a parameter map and key material and returns 32 lower-case hex
 * digits. The two-argument form is the three-argument one with no static key. The caller's map is
 * never changed, because the sort works on a TreeMap copy.
 */
package com.ixbelia.ximalaya.api.parser;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The "sig" of a Ximalaya open-API request, by the platform's documented rule: the parameters'
 * raw values sorted by name and joined as k1=v1&k2=v2..., Base64 (UTF-8) of that, HMAC-SHA1 of the
 * Base64 text keyed with the app secret (followed by the server-auth static key when one is
 * given), then MD5 of the raw HMAC bytes as 32 lower-case hex digits.
 * The keys are placeholders; put the app's own in before release.
 */
public class XmlySignatureCaculate {
    public static String XMLY_APP_PUBLIC_KEY = "YOUR_XMLY_APP_KEY";
    public static String XMLY_APP_PRIVATE_KEY = "YOUR_XMLY_APP_SECRET";
    public static String XMLY_SERVER_AUTH_STATIC_KEY = "YOUR_XMLY_SERVER_AUTH_STATIC_KEY";

    public static String caculateSig(Map<String, String> params, String privateKey) throws Exception {
        return caculateSig(params, privateKey, null);
    }

    public static String caculateSig(Map<String, String> params, String privateKey, String staticKey) throws Exception {
        StringBuilder joined = new StringBuilder();
        // TreeMap orders keys by String compareTo, which compares UTF-16 code units, so "Z" sorts
        // before "a". Values go in raw with no URL encoding, and a null value is appended as
        // "null".
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (joined.length() > 0) {
                joined.append('&');
            }
            joined.append(entry.getKey()).append('=').append(entry.getValue());
        }
        String base64 = Base64.encodeToString(joined.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        // With a static key, the HMAC key is the plain concatenation of the two: "abc" and "xyz"
        // give "abcxyz".
        String key = staticKey != null ? privateKey + staticKey : privateKey;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        byte[] hmac = mac.doFinal(base64.getBytes("UTF-8"));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(hmac);
        StringBuilder sig = new StringBuilder();
        for (byte b : md5) {
            // Masking with 0xff keeps a negative byte in 0..255, so -1 prints as "ff" instead of a
            // sign-extended value.
            sig.append(String.format("%02x", b & 0xff));
        }
        return sig.toString();
    }
}
