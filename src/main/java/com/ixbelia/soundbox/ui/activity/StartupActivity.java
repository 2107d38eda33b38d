/*
 * Starts the app by logging in with the last saved account and then opening the main screen, or
 * the login screen when no account is saved or the login fails. onCreate sets up the window and
 * the market code and posts MESSAGE_STARTUP_LOGIN, so each step runs as a message on mHandler in
 * the main thread. startLogin picks QQ, WeChat or normal login from the saved account text. A
 * successful answer posts MESSAGE_STARTUP_LOGINOK, which requests the device list and opens
 * MainActivity one second later. For a normal login, a six-second MESSAGE_STARTUP_FINISHED is
 * queued as a fallback; either the OK or the error message cancels it.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserDeviceGet;
import com.ixbelia.headend.api.IHTAPIUserLogin;
import com.ixbelia.headend.api.IHTAPIUserQQLogin;
import com.ixbelia.headend.api.IHTAPIUserWechatLogin;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.app.HTApplication;
import com.ixbelia.soundbox.app.HTConfig;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.UIFactory;
import com.ixbelia.soundbox.utils.XSharedParamManager;
import com.ixbelia.soundbox.utils.XLanvitiaCom;

/**
 * 启动页，用上次的账号自动登录后进入主界面
 */

public class StartupActivity extends BaseActivity 
{
	private static final String TAG = "StartupActivity";
	/**
	 * Message codes handled by mHandler; each startup step is posted as one of these.
	 */
	private final int MESSAGE_STARTUP_FINISHED					= 0x0100;
	private final int MESSAGE_STARTUP_DELAY						= 0x0101;
	private final int MESSAGE_STARTUP_DEVICE_GETTED				= 0x0105;
	private final int MESSAGE_STARTUP_LOGIN						= 0x0106;
	private final int MESSAGE_STARTUP_LOGINERR					= 0x0107;
	private final int MESSAGE_STARTUP_LOGINOK					= 0x0108;
	
	/**
	 * Set to null in onDestroy; login callbacks check it so nothing is posted after the activity
	 * is gone.
	 */
	private Handler mHandler;
	private boolean mStartFlagDelayed 			= false;
	private boolean mStartFlagSongDeviceGetted 	= false;
	/**
	 * Value of start at which MESSAGE_STARTUP_FINISHED is sent.
	 */
	private final int START_COUNT				= 5;
	private int start = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Created without a Looper argument inside onCreate, so it is bound to the main thread's
		// looper and handles messages one at a time in posting order.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				switch(msg.what)
				{
					case MESSAGE_STARTUP_LOGIN:
						startLogin();
						break;
					case MESSAGE_STARTUP_LOGINERR:
						// Cancels the pending six-second fallback so the main screen does not open
						// over the login screen.
						removeMessages(MESSAGE_STARTUP_FINISHED);
						startLoginActivity();
						break;
					case MESSAGE_STARTUP_LOGINOK:
					{
						// The fallback is cancelled and replaced by a one-second delay;
						// MainActivity opens then, whether or not the device request has finished.
						mHandler.removeMessages(MESSAGE_STARTUP_FINISHED);
						IHTAPIUserDeviceGet deviceGet = new IHTAPIUserDeviceGet(StartupActivity.this); 
						deviceGet.startSearch();
						mHandler.sendEmptyMessageDelayed(MESSAGE_STARTUP_FINISHED,1000);
						break;
					}
					case MESSAGE_STARTUP_DELAY:
					{
						start++;
						mStartFlagDelayed = true;
						checkToStartMain();
						break;
					}
					case MESSAGE_STARTUP_DEVICE_GETTED:
					{
						start++;
						mStartFlagSongDeviceGetted = true;
						checkToStartMain();
						break;
					}
					case MESSAGE_STARTUP_FINISHED:
						startMainActivity();
						break;
					default:
						break;
				}
			}
		};
		
		// Must come before setContentView, which fixes the window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.activity_startup);
		
		try 
		{
			// Reads the ANDROID_MARKET meta-data entry from the manifest; if there is no meta-data
			// or anything else fails, the error is printed and startup continues.
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String marketCode = appInfo.metaData.getString("ANDROID_MARKET");
			XLanvitiaCom.setMarketCode(marketCode);
		} 
		catch (Exception e) 
		{	
			e.printStackTrace();
		}
		
		HTConfig.init(this);		
		// Login is posted rather than called, so it starts after onCreate returns and the layout
		// is set.
		mHandler.sendEmptyMessage(MESSAGE_STARTUP_LOGIN);
	}

	@Override
	protected void onDestroy() 
	{
		// Drops every queued message, including a pending fallback, then nulls the handler so late
		// callbacks bail out.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		super.onDestroy();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		
		HTApplication app = (HTApplication) getApplication();
		app.addActivity(this);
	}

	private void checkToStartMain()
	{
		if( mStartFlagDelayed && mStartFlagSongDeviceGetted && mHandler != null )
		{
			mHandler.sendEmptyMessage(MESSAGE_STARTUP_FINISHED);		
		}
		
		// start counts events; reaching exactly START_COUNT (5) also opens the main screen.
		if (start == START_COUNT && mHandler != null)
		{
			mHandler.sendEmptyMessage(MESSAGE_STARTUP_FINISHED);	
		}
	}
	
	private void startLoginActivity()
	{
		Intent intent = new Intent(this,LoginActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void startMainActivity()
	{
		XSharedParamManager paramManager = new XSharedParamManager(this);
		// Stores the logged-in user id as the last did before leaving.
		paramManager.setLastDid(IHTPreferencesUser.getInstance().getUserId());
		Intent intent = new Intent();
		intent.setClass(this,MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 启动登录
	 */
	private void startLogin()
	{
		String lastLoginEmail = IHTPreferencesUser.getInstance().getLastUserEmail();
		String lastLoginPassword = IHTPreferencesUser.getInstance().getLastUserPassword();
		 
		// A null saved email means no account was saved; the error message leads to LoginActivity.
		if(lastLoginEmail!=null){
			lastLoginEmail = lastLoginEmail.trim();
		}else{
			// 没有保存的账号，转到登录页
			mHandler.sendEmptyMessage(MESSAGE_STARTUP_LOGINERR);
			return;
		}

		String account = lastLoginEmail;
		// Third-party accounts are saved with a prefix such as QQ: or WECHAT:; everything after
		// the first colon is passed on, so QQ:abc123 becomes abc123. contains matches the tag
		// anywhere in the text.
		if(lastLoginEmail.contains("QQ")){
			lastLoginEmail = lastLoginEmail.substring(lastLoginEmail.indexOf(":")+1);//"QQ:"
			//qq登陆
			IHTAPIUserQQLogin qqLogin = new IHTAPIUserQQLogin(this, lastLoginPassword, lastLoginEmail, "","",0);
			// onBack posts LOGINOK whatever value it gets, and this path queues no fallback.
			qqLogin.setOnCallBackInMain(new IHTAPIUserQQLogin.OnCallBackInMain() {
				@Override
				public void onBack(String value) {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(MESSAGE_STARTUP_LOGINOK);
					}
				}
			});
			qqLogin.startSearch();

		}else if(lastLoginEmail.contains("WECHAT")){
			lastLoginEmail = lastLoginEmail.substring(lastLoginEmail.indexOf(":")+1);//"WECHAT:"
			//微信登陆
			IHTAPIUserWechatLogin wechatLogin = new IHTAPIUserWechatLogin(this, lastLoginPassword, lastLoginEmail, "","",0);
			wechatLogin.setOnCallBackInMain(new IHTAPIUserWechatLogin.OnCallBackInMain() {
				@Override
				public void onBack(String value) {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(MESSAGE_STARTUP_LOGINOK);
					}
				}
			});
			wechatLogin.startSearch();
		}else {
			// Exactly one of account, email and phone stays non-null: email-shaped text goes in
			// email, a phone number goes in phone, and anything else stays in account.
			String email = null;
			String phone = null;
			if( UIFactory.isEmail(lastLoginEmail) )
			{
				email = lastLoginEmail;
				account = null;
			}
			else if( UIFactory.isPhoneNo(lastLoginEmail) )
			{
				phone = lastLoginEmail;
				account = null;
			}

			//一般登录
			IHTAPIUserLogin searcher = new IHTAPIUserLogin(this, account, email, phone, lastLoginPassword);
			Log.d(TAG,"startLogin---->");
			// Fallback: if no answer arrives within 6000 ms, the main screen opens anyway.
			mHandler.sendEmptyMessageDelayed(MESSAGE_STARTUP_FINISHED, 6000);
			searcher.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener()
			{
				@Override
				public void onIHTCallBegin(IHTAPIBase searcher)
				{
				}

				@Override
				public void onIHTCallEnd(IHTAPIBase searcher)
				{
					// After onDestroy (the fallback already opened the main screen) the answer is
					// dropped.
					if (mHandler == null) {
						return;
					}
					boolean isok = searcher.isSuccess();
					if( isok )
					{
						mHandler.sendEmptyMessage(MESSAGE_STARTUP_LOGINOK);
						Log.d(TAG,"登录成功");
					}
					else
					{
						// A failed login is counted in start before the error message is posted.
						start++;

						if (start == START_COUNT){
							mHandler.sendEmptyMessage(MESSAGE_STARTUP_FINISHED);
						}
						mHandler.sendEmptyMessage(MESSAGE_STARTUP_LOGINERR);
						Log.d(TAG,"登录失败");
					}
				}
			});
			searcher.startSearch();
		}
	}
	
	private void startGetDeviceList()
	{
		if(IHTUserMng.getInstance().isActiveUser())
		{
			IHTAPIUserDeviceGet searcher = new IHTAPIUserDeviceGet(this);
			searcher.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener()
			{
				@Override
				public void onIHTCallBegin(IHTAPIBase searcher)
				{
				}
	
				@Override
				public void onIHTCallEnd(IHTAPIBase searcher) 
				{
					boolean isok = searcher.isSuccess();
					if (isok)
					{
						if (mHandler != null)
						{
							mHandler.sendEmptyMessage(MESSAGE_STARTUP_DEVICE_GETTED);
						}
					}
					else {
						start++;
						if (start == START_COUNT && mHandler != null) {
							mHandler.sendEmptyMessage(MESSAGE_STARTUP_FINISHED);
						}
					}
				}
			});
			searcher.startSearch();
		}
		else
		{
			if (mHandler != null)
			{
				mHandler.sendEmptyMessage(MESSAGE_STARTUP_DEVICE_GETTED);
			}
		}
	}
}
