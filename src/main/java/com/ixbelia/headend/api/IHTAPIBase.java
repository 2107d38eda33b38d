/*
 * Runs one HTTP request per instance on its own thread, retrying up to a set number of attempts
 * and handing the first response body to parse, which subclasses override to read the JSON reply
 * into mRet, mMsg and their own fields. Callers set listeners and then call one startSearch
 * overload, which sets mIsRun and starts the thread. run calls onIHTCallBegin, loops over postLink
 * or downLoadLink as mHttpMethod selects, then calls onIHTCallEnd on the worker thread and posts a
 * message so that onIHTCallEndInMain fires on the main looper. A reply whose ret is -101 starts a
 * fresh login and reruns the same request with the new session id.
 */
package com.ixbelia.headend.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.utils.ErrHandler;
import com.ixbelia.soundbox.utils.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a Thread, each instance can be started only once; a second startSearch throws
 * IllegalThreadStateException, so every request needs a new object.
 */
public class IHTAPIBase extends Thread {
    protected String mMsg = "mMsg is null";
    /**
     * Holds until a subclass's parse replaces it, so isNotAuthorized is true for any request that
     * never got a parsed reply.
     */
    protected String mRet = "-101";
    protected String mUrl;
    protected String mLocalFile;
    /**
     * Maximum number of attempts in run; hasNext compares mDoneCount against it.
     */
    private int mCount = 3;
    /**
     * Used as both the connect and the read timeout in milliseconds, so 100000 allows 100 s for
     * each.
     */
    private int apiTimeout = 100000;
    protected Context mContext;
    protected OnIHTAPIListener mListener = null;
	protected OnIHTAPIInMainListener mInMainListener = null;
    /**
     * Attempts made so far: raised after each failed attempt, set to mCount on a logout reply and
     * reset to 0 before the rerun after a login.
     */
    protected int mDoneCount = 0;
    protected String mHttpMethod = "GET";
    /**
     * Set by startSearch and cleared by stopSearch or a logout reply; run checks it before each
     * attempt and before the end callbacks, so clearing it suppresses them but does not abort a
     * request already in flight.
     */
    private boolean mIsRun = false;
    private boolean mDownloadFailed = false;
    /**
     * Status message of an HTTP 500 seen by downLoadLink.
     */
    private String mErrResponseMsg = null;
    private List<HttpEntity> entityList;
    private String mSetCookie = null;
    /**
     * Sent as a JSESSIONID Cookie header on every attempt when non-empty.
     */
    private String mJSESSIONID = null;
    /**
     * Bound to the main looper; stays null if its creation throws, and run then skips the
     * main-thread notification.
     */
    private Handler mHandler ;

    @Override
    public synchronized void start() {
        super.start();
    }

    /**
     * localFile is a name inside the app cache directory; passing null leaves mLocalFile null, so
     * saveStringToFile and readStringFromFile must not be used on such an instance.
     */
    public IHTAPIBase(Context context, String url, String localFile) {
        this.mContext = context;
        this.mUrl = url;
        if (localFile != null) {
            this.mLocalFile = mContext.getCacheDir().getAbsolutePath() + "/" + localFile;
        } else {
            this.mLocalFile = null;
        }
        LogUtils.d(IHTAPIBase.class, "cmd url is :" + url);
        // The session id is captured here, so a later login reaches this request only through
        // setJSESSIONID or the relogin in isLogout.
        setJSESSIONID(IHTUserMng.getInstance().getJSessionID());
        this.setUncaughtExceptionHandler(new ErrHandler());

		try {
			// Runs on the main thread after run sends its empty message; mIsRun is read again at
			// that point, so a stopSearch before then drops the in-main callback.
			mHandler = new Handler(mContext.getMainLooper()){
				@Override
				public void handleMessage(Message msg) {
					if(mIsRun && mInMainListener != null){
						try {
							mInMainListener.onIHTCallEndInMain(IHTAPIBase.this);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			};
		} catch (Exception e) {

		}
    }

    public String getMsgString() {
        return mMsg;
    }

    public boolean isSuccess() {
        return "0".equals(mRet);
    }
    public boolean isNotAuthorized() {
        return "-101".equals(mRet);
    }
    
    public void setOnIHTAPIListener(OnIHTAPIListener l) {
        mListener = l;
    }

	public void setOnIHTAPIInMainListener(OnIHTAPIInMainListener l){
		this.mInMainListener = l;
	}
	
    /**
     * Runs with the default 100000 ms timeout and 3 attempts.
     */
    public void startSearch() {
        mIsRun = true;
        start();
    }
    /**
     * Resets the attempt count to 3 alongside the new timeout.
     */
    public void startSearch(int timeout) {
        mIsRun = true;
        apiTimeout = timeout;
        mCount = 3;
        start();
    }
    
    /**
     * A downCount of 0 or less makes the loop send no request and go straight to the end
     * callbacks.
     */
    public void startSearch(int timeout, int downCount) {
        mIsRun = true;
        apiTimeout = timeout;
        mCount = downCount;
        start();
    }
    
    /**
     * Clearing the listener and mIsRun stops further attempts and the end callbacks, but a request
     * in progress still completes and is parsed.
     */
    public void stopSearch() {
        setOnIHTAPIListener(null);
        mIsRun = false;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * The base version only logs; subclasses override it to fill mRet and their own results.
     */
    protected void parse(String text) {
        Log.d("IHTAPIBase"," text = "+text);
    }
    /**
     * Called before every attempt; the base version returns mUrl.
     */
    protected String checkUrl(String url) {
        return mUrl;
    }

    protected boolean hasNext() {
    	return mDoneCount < mCount;
    }

    /**
     * Request body hook: null or empty means no body is sent.
     */
    protected String getWriteString() {
        return null;
    }

    @Override
    public void run() {
        // Called on the worker thread; an exception thrown by the listener is swallowed so the
        // request still runs.
        if (mIsRun && null != mListener) {
        		try {
					mListener.onIHTCallBegin(this);
				} catch (Exception e) {
				}
        }
        // Retry until one response is parsed or the attempts are used up
        for (;;) {
            try {
                if(!mIsRun || !hasNext()) {
                    break;
                }
                String text = null;
                String downUrl = checkUrl(mUrl);
                Log.d("IHTAPI", mHttpMethod + " : " + downUrl);
                
                // Only POST goes through the Apache client; any other method string is passed to
                // HttpURLConnection as the request method.
                if("POST".equalsIgnoreCase(mHttpMethod)){
                	text = postLink(downUrl, apiTimeout);
                 
                }else{
                	text = downLoadLink(downUrl, apiTimeout, "UTF-8");
                }
               
                // null comes from a bad status or an exception inside the fetch, and counts as one
                // failed attempt.
                if (null == text) {
                    mDownloadFailed = true;
                } else {
                    // Returns without the end callback or the main-thread message; the rerun
                    // started by the login delivers them, after a second onIHTCallBegin.
                    if (isLogout(text)) {
                        mIsRun = false;
                        mDoneCount = mCount;
                        return;
                    } else {
                        mDownloadFailed = false;
                        // An exception thrown by parse lands in the catch below, so the attempt
                        // counts as failed and the request is retried.
                        parse(text);
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e("IHTAPI", "---> error : "+ e.toString());
            }
            // Example: with mCount 3 and every fetch returning null, attempts run at mDoneCount 0,
            // 1 and 2, the loop stops at 3, and mDownloadFailed stays true.
            mDoneCount++;
        }
        // Fires whether the request succeeded or ran out of attempts; listeners tell the two apart
        // with isSuccess and getDownFailed.
        if (mIsRun && null != mListener) {
        	try {
				mListener.onIHTCallEnd(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
		if(mHandler != null){
			mHandler.sendEmptyMessage(0);
		}

    }

	/**
	 * Same object as this; the anonymous login listener reaches this request's fields through it.
	 */
	private IHTAPIBase base = this;
	/**
	 * Per-request flag that keeps a second login from starting while one is still pending.
	 */
	private boolean isRestartLogin;
	// On a "ret" of -101 logs in again and reruns this request afterwards
	private synchronized boolean isLogout(String text) {
        // The login request never counts as logged out, so a -101 from the login itself reaches
        // its own parse instead of starting another login.
        if(base instanceof IHTAPIUserLogin){
            return false;
        }
        LogUtils.i(IHTAPIBase.class,"isLogout???" + text);
        try {
            JSONObject json = new JSONObject(text);
            // optInt gives 0 when ret is missing, so such replies are treated as normal.
            if(json.optInt("ret") == -101){
               if(!isRestartLogin){
			       isRestartLogin = true;
			       LogUtils.i(IHTAPIBase.class,"用户掉线了");
			       IHTAPIUserLogin login = new IHTAPIUserLogin(mContext);
			       login.setOnIHTAPIListener(new OnIHTAPIListener() {
				       @Override
				       public void onIHTCallBegin(IHTAPIBase searcher) {

				       }

				       @Override
				       public void onIHTCallEnd(IHTAPIBase searcher) {
					       // Runs on the login's thread whatever the login result, so base.run()
					       // reruns this whole request, callbacks included, on that thread rather
					       // than this one.
					       isRestartLogin = false;
					       LogUtils.i(IHTAPIBase.class,"thread " + Thread.currentThread().getName());
					       base.mDoneCount = 0;
					       base.mIsRun = true;
					       // Takes the session id the login just stored, so the rerun sends the
					       // new cookie.
					       base.mJSESSIONID = IHTUserMng.getInstance().getJSessionID();
					       base.run();
				       }
			       });
			       login.startSearch();
			       LogUtils.i(IHTAPIBase.class,"return true");
		       }
               // Also true while a login is already pending, so run stops either way and waits for
               // the rerun.
               return true;
            }
        } catch (JSONException e1) {
            // Non-JSON text ends up here and returns false, so such bodies still go to parse.
            LogUtils.i(IHTAPIBase.class,"return error");
            e1.printStackTrace();
        }
        LogUtils.i(IHTAPIBase.class,"return false");
        return false;
    }

    public boolean getDownFailed() {
        return mDownloadFailed;
    }

    public String getErrorResponseMessage() {
        return mErrResponseMsg;
    }
    /**
     * Returns the body only for status 200; any other status or exception gives null, which run
     * counts as a failed attempt.
     */
    public String downLoadLink(String addr, int timeout, String Charset) {
        try {
            URL url = new URL(addr);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

            httpConnection.setConnectTimeout(timeout);
            httpConnection.setReadTimeout(timeout);
            httpConnection.setDoInput(true);

            if (mHttpMethod != null) {
                httpConnection.setRequestMethod(mHttpMethod);
            }

            if (mJSESSIONID != null && mJSESSIONID.length() > 0) {
				httpConnection.addRequestProperty("Cookie", "JSESSIONID=" + mJSESSIONID + ";");
            }
            String writeStr = getWriteString();
            if (null != writeStr && writeStr.length() > 0) {
                // The body is written before getResponseCode, which is the call that sends the
                // request and waits for the reply.
                httpConnection.setDoOutput(true);
                httpConnection.addRequestProperty("Content-Type", "application/json; charset=UTF-8");
                httpConnection.getOutputStream().write(writeStr.getBytes());
            }

            // Get Response
            Log.d("test", "down:" + addr + "  -> " + httpConnection.getResponseCode());
            // A 500 keeps its status message for getErrorResponseMessage, but the attempt still
            // fails.
            if(200 != httpConnection.getResponseCode()) {
                if(500 == httpConnection.getResponseCode()) {
                    mErrResponseMsg = httpConnection.getResponseMessage();
                    Log.e("test", "err res msg : " + mErrResponseMsg);
                }
                return null;
            }

            // mSetCookie is replaced only when the header is present, so an earlier value survives
            // replies without it.
            String cookie = httpConnection.getHeaderField("Set-Cookie");
            if(cookie != null) {
                mSetCookie = cookie;
            }

            // A null or empty charset falls back to UTF-8.
            if (Charset == null || Charset.length() <= 0) {
                Charset = "UTF-8";
            }

            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream(), Charset));

            // readLine drops line breaks, so a multi-line body is joined into one line.
            String line = reader.readLine();
            while (null != line) {
                builder.append(line);
                line = reader.readLine();
            }
            reader.close();
            httpConnection.disconnect();
            return builder.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
	/**
	 * Returns the body for status 200 or 500 and null for any other status or an exception; the
	 * connection manager is shut down on every path.
	 */
	private String postLink(String url, int timeout) {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		HttpClient client = new DefaultHttpClient(httpParameters);

		StringBuilder builder ;
		HttpPost postcfg = new HttpPost(url);

		try {

            if (mJSESSIONID != null && mJSESSIONID.length() > 0) {
				postcfg.addHeader("Cookie", "JSESSIONID=" + mJSESSIONID + ";");
            }

            String writeStr = getWriteString();
            if (null != writeStr && writeStr.length() > 0) {
                StringEntity stringEntity = new StringEntity(writeStr, "utf-8");
                stringEntity.setContentEncoding("UTF-8");
                stringEntity.setContentType("application/json; charset=UTF-8");
                postcfg.setEntity(stringEntity);
            }

            if (null != entityList && entityList.size() > 0) {
                Iterator<HttpEntity> itor = entityList.iterator();
                while (itor.hasNext()) {
                    postcfg.setEntity(itor.next());
                }
            }

            HttpResponse resp = client.execute(postcfg);
			Log.d("IHTAPI", "post:" +url+ "  -> " + resp.getStatusLine().getStatusCode());
			
			// Rebuilt from every Set-Cookie header, each value followed by ";", e.g. headers "a=1"
			// and "b=2" give "a=1;b=2;".
			Header[] cookie = resp.getHeaders("Set-Cookie");
			if(cookie!=null){
				mSetCookie = "";
				for(Header item : cookie){
					mSetCookie+=item.getValue()+";";
				}
			}

			
			// A 500 body is also returned, so parse sees the server's error JSON and can read its
			// ret.
			if ((HttpStatus.SC_OK == resp.getStatusLine().getStatusCode())||(500 == resp.getStatusLine().getStatusCode())) {

                builder = new StringBuilder();
				// No charset is given, so the body is decoded with the default charset.
				BufferedReader rd = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					builder.append(line);
					line = rd.readLine();
				}
                
	            try {
	                client.getConnectionManager().shutdown();
	                client = null;
	            } catch (Exception ex) {
	            }
	            return builder.toString();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
            if (null != client) {
                try {
                    client.getConnectionManager().shutdown();
                } catch (Exception ex) {
                }
            }
			return null;
		}
		
		// Reached for statuses other than 200 and 500.
		try {
            client.getConnectionManager().shutdown();
        } catch (Exception ex) {
        }
		return null;
	}
    /**
     * Overwrites the whole file; any write error is ignored.
     */
    protected void saveStringToFile(String str) {
        File file = new File(mLocalFile);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            out.write(str);
            out.flush();
            out.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Joins lines without separators; returns null when the file is missing or cannot be read.
     */
    protected String readStringFromFile() {
        File file = new File(mLocalFile);
        if (file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String str = "";
                String line = reader.readLine();
                while (null != line) {
                    str += line;
                    line = reader.readLine();
                }
                reader.close();
                return str;
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        return null;
    }

    /**
     * Last Set-Cookie value seen by a fetch; IHTAPIQQRegister reads JSESSIONID out of it.
     */
    public String getCookie(){
    	return mSetCookie;
    }
    
    /**
     * Takes effect on the next attempt, since both fetch methods read mJSESSIONID each time.
     */
    public void setJSESSIONID(String id){
    	mJSESSIONID = id;
    }
    /**
     * Both methods run on the thread doing the request, which is the login's thread when a relogin
     * reruns it.
     */
    public interface OnIHTAPIListener {
        public void onIHTCallBegin(IHTAPIBase searcher);

        public void onIHTCallEnd(IHTAPIBase searcher);
    }

	/**
	 * Delivered through the main-looper handler after onIHTCallEnd.
	 */
	public interface OnIHTAPIInMainListener{
		public void onIHTCallEndInMain(IHTAPIBase searcher);
	}
}
