/*
 * Keeps one shared instance that uses HTConfig flags to decide whether pictures may be downloaded
 * and videos played. Both are allowed freely unless the matching Wi-Fi-only flag is set. In that
 * case the answer comes from a Wi-Fi check that is cached for 3 seconds.
 */
package com.ixbelia.soundbox.utils;

import android.content.Context;
import android.os.SystemClock;

import com.ixbelia.soundbox.app.HTConfig;

/**
 * 无线网络检测
 */
public class WifiStatCheck
{

	private static WifiStatCheck mInstance = null;
	private Context mContext = null;
	private long mWifiCheckTm = 0;
	private boolean mWifiStat = false;

	private WifiStatCheck(Context context)
	{
		mContext = context;
	}

	public static WifiStatCheck getInstance(Context context)
	{
		if( mInstance==null ){
			mInstance = new WifiStatCheck( context );
		}
		return mInstance;
	}

	/**
	 * Returns null until getInstance(Context) has run once.
	 */
	public static WifiStatCheck getInstance()
	{
		return mInstance;
	}

	/**
	 * 是否能下载图片
	 */
	public boolean canDownloadPicture()
	{
		if( HTConfig.getOnlyWifiDownPic() == true ) {
			return isWifiEnable(mContext);
		}else {
			return true;
		}

	}

	/**
	 * 是否能播放视频
	 */
	public boolean canPlayVideo() {
		if( HTConfig.getOnlyWifiPlayVideo() == true ) {
			return isWifiEnable(mContext);
		}else {
			return true;
		}
	}

	/**
	 * Wifi是否可用，结果缓存3秒
	 */
	public boolean isWifiEnable(Context context)
	{
		boolean bRet = false;
		if( mContext == null ){
			bRet = false;
		}else {
			long cTm = SystemClock.uptimeMillis();
			// mWifiCheckTm starts at 0, so the first call checks. After a check at 10000 ms, calls
			// up to 13000 reuse the cached result, and a call at 13001 checks again.
			if( (mWifiCheckTm+3000) < cTm ) {
				bRet = XLanvitiaCom.detectWifiNetwork( context );
				mWifiCheckTm = cTm;
				mWifiStat = bRet;
			}else {
				bRet = mWifiStat;
			}
		}
		return bRet;
	}

}
