/*
 * Runs a Login with Amazon sign-in and then exchanges the authorization code for a token. onCreate
 * registers a callback with LWAUtils, and the button starts the login. Each callback outcome is
 * posted to mHandler, which shows a toast. On success, the handler also calls getToken with a
 * prepared JSON body. getToken posts that body to the Amazon token endpoint on a new thread and
 * reads the whole response into memory, logging only its length. The screen also shows an animated
 * GIF through Glide.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ixbelia.amazon.alex.LWAUtils;
import com.ixbelia.amazon.alex.ResponseContent;
import com.ixbelia.amazon.alex.onAlexCallBack;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginWithAmazonActivity extends Activity {

    private static final int MESSAGE_LOGIN_SUCCESS = 0x111;
    private static final int MESSAGE_LOGIN_FAILED = 0x112;
    private static final int MESSAGE_LOGIN_CANCEL = 0x113;
    private static final int MESSAGE_LOGIN_EXCEPTION = 0x114;

    private static final String TAG = LoginWithAmazonActivity.class.getName();
    private static final String ALEXA_ALL_SCOPE = "alexa:all";
    /**
     * The no-argument Handler binds to the thread that constructs the activity, the main thread.
     * Toasts and the start of getToken therefore run there, whichever thread the login callbacks
     * come from.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LOGIN_CANCEL: {
                    ToastSNS.show(LoginWithAmazonActivity.this, "Cancel!!!");
                    break;
                }
                case MESSAGE_LOGIN_FAILED: {
                    ToastSNS.show(LoginWithAmazonActivity.this, "failed !!!");
                    break;
                }
                case MESSAGE_LOGIN_SUCCESS: {
                    ToastSNS.show(LoginWithAmazonActivity.this, "success!!!");
                    // msg.obj holds the JSON request body built in onSuccess.
                    getToken((String) msg.obj);
                    break;
                }
                case MESSAGE_LOGIN_EXCEPTION: {
                    Exception e = (Exception) msg.obj;
                    ToastSNS.show(LoginWithAmazonActivity.this, "Exeption :" + e.getMessage());
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lwa_activity);

        Button btnLogin = (Button) findViewById(R.id.btn_lwalogin);
        ImageView ivGif = (ImageView) findViewById(R.id.iv_gif);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LWAUtils.getInstence().loginWithAmazon();
            }
        });
        // The callback is registered before any button tap, so it is in place before
        // loginWithAmazon can report a result.
        LWAUtils.getInstence().init(this, Bundle.EMPTY, new onAlexCallBack() {
            @Override
            public void onSuccess(ResponseContent response) {
                LogUtils.d(LoginWithAmazonActivity.class, "ClientId :" + response.getClientId());
                LogUtils.d(LoginWithAmazonActivity.class, "redireUri :" + response.getRedirectUri());
                JSONObject obj = new JSONObject();
                try {
                    // These fields make up an OAuth 2.0 authorization-code grant with a PKCE
                    // code_verifier. If any put call throws JSONException, nothing is posted and
                    // no token request is made.
                    obj.put("grant_type", "authorization_code");
                    obj.put("code", response.getAuthorizationCode());
                    obj.put("redirect_uri", response.getRedirectUri());
                    obj.put("client_id", response.getClientId());
                    obj.put("code_verifier", response.getCode_verfier());
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = MESSAGE_LOGIN_SUCCESS;
                        msg.obj = obj.toString();
                        mHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed() {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MESSAGE_LOGIN_FAILED);
                }
            }

            @Override
            public void onCancel() {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MESSAGE_LOGIN_CANCEL);
                }
            }

            @Override
            public void onExeption(Exception e) {
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = MESSAGE_LOGIN_EXCEPTION;
                    msg.obj = e;
                    mHandler.sendMessage(msg);
                }
            }
        });
        Glide.with(this).load(R.drawable.test).asGif().into(ivGif);

    }

    /**
     * Looks up this package's ApplicationInfo together with its manifest meta-data. A missing
     * package is only printed, and the result stays in a local variable.
     */
    private void setMetaData() {
        PackageManager pkgmgr =  getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pkgmgr.getApplicationInfo(getPackageName(), 
        			PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    private void getToken(String data) {
        final String rawdata = data;

        // The HTTP exchange runs on its own thread because Android does not allow network calls on
        // the main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection conn = null;
                try {
                    URL url = new URL("https://api.amazon.com/auth/O2/token");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);

                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    dos.write(rawdata.getBytes("utf-8"));
                    dos.flush();
                    dos.close();


                    int responseCode = conn.getResponseCode();
                    // A non-200 status is only logged. For error statuses, HttpURLConnection's
                    // getInputStream then throws an IOException, which lands in the catch below.
                    if (responseCode != 200) {
                        LogUtils.d(LoginWithAmazonActivity.class, "Return message :" + conn.getResponseMessage());
                    }
                    LogUtils.d(LoginWithAmazonActivity.class, "responseCode :" + responseCode);

                    InputStream inputStream = conn.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    // Reads in 1024-byte chunks until read returns -1, so a response of any size
                    // ends up whole in bos.
                    while ((len = inputStream.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    byte[] responseData = bos.toByteArray();
                    LogUtils.d(LoginWithAmazonActivity.class, "response length:" + responseData.length);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();
    }
}
