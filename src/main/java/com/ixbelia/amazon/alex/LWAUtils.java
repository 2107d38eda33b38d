/*
 * Runs a Login with Amazon authorization for the "alexa:all" scope, asking for an authorization
 * code protected by an S256 code challenge, and passes the code, redirect URI, client id and code
 * verifier to an onAlexCallBack. All state is static and shared: init must run before
 * loginWithAmazon, because it builds the authorization manager and the listener that
 * loginWithAmazon passes to authorize. The verifier is kept in a static field between the
 * authorize call and AuthListener.onSuccess, so a second login started before the first completes
 * replaces it.
 */
package com.ixbelia.amazon.alex;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.ixbelia.soundbox.ui.activity.LoginWithAmazonActivity;
import com.ixbelia.soundbox.utils.LogUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class LWAUtils {

    public static final String TAG = "LWAUtils";
    private final static String DEVICE_SERIAL_NUMBER = "deviceSerialNumber";
    private final static String PRODUCT_ID = "productID";
    private static final String PRODUCT_DSN = "23456";
    private static final String PRODUCT_INSTANCE_ATTRIBUTES = "productInstanceAttributes";
    private static final String[] APP_SCOPES = {"alexa:all"};
    private final static String ALEXA_ALL_SCOPE = "alexa:all";
    private static final String BUNDLE_KEY_EXCEPTION = "exception";
    private static AuthListener listener;
    private static TokenListener tokenListener;
    private static onAlexCallBack mListener;
    private  static  AmazonAuthorizationManager mAuthManager;
    private static String code_varify;
    private static LWAUtils lwaUtil;

    /**
     * Creates the instance on the first call and returns the same one afterwards; the instance
     * holds no state of its own, since every field is static.
     */
    public static LWAUtils getInstence(){
        if(lwaUtil==null){
            lwaUtil = new LWAUtils();
        }
        return lwaUtil;
    }

    /**
     * If the API key is rejected, the constructor's IllegalArgumentException is only logged and
     * mAuthManager keeps its old value (null on a first call); a later loginWithAmazon then fails
     * inside its try and reaches onExeption.
     */
    public static void init(Context context, Bundle bundle, onAlexCallBack onAlexCallBack){
        try {
            mAuthManager = new AmazonAuthorizationManager(context, bundle);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Unable to use Amazon Authorization Manager. APIKey is incorrect or does not exist.", e);
        }
        listener = new AuthListener();
        tokenListener = new TokenListener();
        mListener = onAlexCallBack;
    }

    public static void loginWithAmazon(){
        Bundle options = new Bundle();
        JSONObject scopeData = new JSONObject();
        JSONObject productInstanceAttributes = new JSONObject();
        JSONObject productID = new JSONObject();
        try {
            // Scope data nests the product id and the device serial number under the alexa:all
            // scope key.
            String scopeDataStr = "{\"alexa:all\":{\"productID\":\"test\", \"productInstanceAttributes\":{\"deviceSerialNumber\":\"23456\"}}}";
            options.putString(AuthzConstants.BUNDLE_KEY.SCOPE_DATA.val, scopeDataStr);
            String codeChallengeMethod = "S256";
            // The 45-character verifier falls within the 43 to 128 characters PKCE allows; it
            // stays in the static field so onSuccess can return it with the code.
            code_varify = RandomUtils.generateString(45);
            LogUtils.d(LoginWithAmazonActivity.class,"cod_varify generated");
            SHA(code_varify,"SHA-256");
            // The S256 challenge is the URL-safe Base64 of the SHA-256 digest of the verifier's
            // bytes in the platform default charset.
            String codeChallenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(code_varify.getBytes()), Base64.URL_SAFE);
            // A 32-byte digest encodes to 43 characters, then one '=' and, because NO_WRAP is not
            // set, a line break; keeping only the text before the first '=' leaves the bare
            // 43-character challenge.
            codeChallenge = codeChallenge.split("=")[0];
            codeChallenge = (codeChallenge.replace('+', '-').replace('/', '_'));
            LogUtils.d(LoginWithAmazonActivity.class,"codeChallenge is: "+ codeChallenge);
            LogUtils.d(LoginWithAmazonActivity.class, "scopeData is :" + scopeDataStr);
            options.putString(AuthzConstants.BUNDLE_KEY.SCOPE_DATA.val, scopeDataStr);
            // Requests an authorization code rather than an access token, so the success bundle
            // carries a code that must be exchanged together with the verifier.
            options.putBoolean(AuthzConstants.BUNDLE_KEY.GET_AUTH_CODE.val, true);
            options.putString(AuthzConstants.BUNDLE_KEY.CODE_CHALLENGE.val, codeChallenge);
            options.putString(AuthzConstants.BUNDLE_KEY.CODE_CHALLENGE_METHOD.val, codeChallengeMethod);
            // Returns at once; the outcome arrives later through one of the AuthListener methods.
            mAuthManager.authorize(APP_SCOPES, options, listener);
        } catch (Exception e) {
            // Covers a missing digest algorithm and a null manager left by a failed init; nothing
            // is reported if no callback was registered.
            if(mListener!=null) mListener.onExeption(e);
        }
    }

    /**
     * Forwards each authorization outcome to the callback set in init; it calls mListener without
     * a null check.
     */
    private static class AuthListener implements AuthorizationListener {

        @Override
        public void onSuccess(Bundle response) {

            try {
                ResponseContent res = new ResponseContent();
                // 授权码
                res.setAuthorizationCode(response.getString(AuthzConstants.BUNDLE_KEY.AUTHORIZATION_CODE.val));
                // Redirect URI and client id come from the manager; the verifier comes from the
                // static field set during loginWithAmazon.
                res.setRedirectUri(mAuthManager.getRedirectUri());
                res.setClientId(mAuthManager.getClientId());
                res.setCode_verfier(code_varify);
                mListener.onSuccess(res);
                new AsyncTask<Void, Void, Void>() {
                    private Exception errorInBackground;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }
                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void cause) {
                        super.onPostExecute(cause);
                        if (errorInBackground != null) {}
                    }
                }.execute();
            } catch (AuthError authError) {
                // An AuthError thrown while reading the redirect URI or client id lands here
                // before the callback runs, so the caller hears nothing.
                authError.printStackTrace();
            }

        }

        @Override
        public void onError(final AuthError ae) {
            mListener.onFailed();
            Log.e(TAG, "AuthError during authorization", ae);
        }

        @Override
        public void onCancel(final Bundle cause) {
            mListener.onCancel();
            Log.e(TAG,"User cancelled authorization");
        }
    }

    /**
     * Returns the digest as lowercase hex, two characters per byte, or null for null or empty text
     * or an unknown algorithm.
     */
    private static String SHA(final String strText, final String strType) {
        // 返回值
        String strResult = null;
        // 是否是有效字符串
        if (strText != null && strText.length() > 0) {
            try {
                // SHA 加密开始
                // 创建加密对象 并傳入加密類型
                MessageDigest messageDigest = MessageDigest.getInstance(strType);
                // 传入要加密的字符串
                messageDigest.update(strText.getBytes());
                // 得到 byte 類型结果
                byte byteBuffer[] = messageDigest.digest();

                // 將 byte 轉換爲 string
                StringBuffer strHexString = new StringBuffer();
                // 遍歷 byte buffer
                for (int i = 0; i < byteBuffer.length; i++) {
                    // Masking with 0xff turns a negative byte into 0 to 255, so the byte -1
                    // becomes "ff" rather than a sign-extended int.
                    String hex = Integer.toHexString(0xff & byteBuffer[i]);
                    // Single-digit values get a leading zero; for example, the byte 0x0a gives "a"
                    // and is written as "0a".
                    if (hex.length() == 1) {
                        strHexString.append('0');
                    }
                    strHexString.append(hex);
                }
                // 得到返回結果
                strResult = strHexString.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

        }

        return strResult;
    }
}
