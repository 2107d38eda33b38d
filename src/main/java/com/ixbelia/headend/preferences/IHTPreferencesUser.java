/*
 * Keeps the signed-in user's profile, last login email and password, device id, language and a
 * first-login flag in one private SharedPreferences file, reached through a single shared
 * instance. Callers must call init with a non-null Context before any read or write. Until then
 * every setter does nothing and every getter returns its default. The typed getters and setters
 * all pass through the generic get/set*Value methods, which write synchronously with commit. The
 * session id is the exception: it is held only in a field and is lost when the process ends.
 */
package com.ixbelia.headend.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class IHTPreferencesUser {
	
	/**
	 * Name of the SharedPreferences file opened in init; every key below lives in this one file,
	 * so changing the name leaves earlier saved values unreachable.
	 */
	private static final String LAN_PARAM_DB = "hitinga_param_db";
	
	/** 用户id */
	public static final String PKEY_USER_ID = "USER_ID";
	/** 用户昵称 */
	public static final String PKEY_USER_NICK_NAME = "USER_NICK_NAME";
	/** 用户的邮箱 */
	public static final String PKEY_USER_EMAIL = "USER_EMAIL";
	
	public static final String PKEY_USER_INTRO = "USER_INTRO";
	
	public static final String PKEY_USER_PASSWORD = "USER_PASSWORD";
	
	public static final String PKEY_USER_ADDRESS = "USER_ADDRESS";
	
	public static final String PKEY_USER_SEX = "USER_SEX";
	
	public static final String PKEY_USER_NAME = "USER_NAME";
	
	public static final String PKEY_USER_PHONE = "USER_PHONE";
	
	public static final String PKEY_USER_BIRTHDAY = "USER_BIRTHDAY";
	
	public static final String PKEY_USER_HEADIMG = "USER_HEADIMG";
	/** 上次的用户邮箱 */
	public static final String PKEY_LAST_USER_EMAIL = "LAST_USER_EMAIL";
	/** 上次的用户密码 */
	public static final String PKEY_LAST_USER_PASSWORD = "LAST_USER_PASSWORD";
	/** 上次的deviceId */
	public static final String PKEY_LAST_USER_DEVICEID="LAST_USER_DEVID";
	/** 上次会话id */
	public static final String PKEY_LAST_JSESSIONID = "LAST_JSESSIONID";
	
	/** 上次的did */
	public static final String PKEY_LAST_DID = "LAST_DID";
	
	/** 当前语言 */
	private static final String PKEY_CUR_LAN = "CUR_LAN";

	/**
	 * Created lazily by getInstance; it does not open preferences itself, so a fresh instance
	 * stores nothing until init is called.
	 */
	private static IHTPreferencesUser mInstance = null;
	
	private Context mContext = null;
	
	/**
	 * Stays null until init gets a non-null Context; every accessor checks it and falls back to a
	 * no-op or its default value.
	 */
	private SharedPreferences mPreferences = null;

	/**
	 * Session id held only in memory and never written to preferences; before setLastJSessionID is
	 * called it holds the four-letter string "null", not a null reference.
	 */
	String sessionid="null";
	
	/**
	 * 获取实例
	 */
	public static IHTPreferencesUser getInstance() {
		if (mInstance == null) {
			mInstance = new IHTPreferencesUser();
		}
		return mInstance;
	}
	
	/**
	 * Uses the literal key "flaglogin", which is not one of the PKEY constants;
	 * getFirstLoginStatus reads the same key and defaults to false.
	 */
	public void setFirstLoginStatus(boolean flag){
		if(mPreferences==null){
			return;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean("flaglogin" , flag);
		// commit writes to disk synchronously and blocks the calling thread until done; its
		// boolean result is ignored, as in every setter here.
		editor.commit();
	}
	
	public boolean getFirstLoginStatus(){
		if(mPreferences!=null){
			return mPreferences.getBoolean("flaglogin", false);
		}
		return false;
	}
	
	/**
	 * 初始化
	 */
	public void init(Context context) {
		mContext = context;
		// A null context skips the assignment, so calling init(null) after a successful init keeps
		// the preferences opened earlier.
		if (mContext != null) {
			mPreferences = context.getSharedPreferences(LAN_PARAM_DB,
					Context.MODE_PRIVATE);
		}
	}
	
	/**
	 * 设定字符串值
	 */
	public void setStringValue(String key, String value) {
		if (mPreferences == null) {
			return;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 获取字符串值
	 */
	public String getStringValue(String key) {
		if (mPreferences != null) {
			// A missing key and an uninitialised store both give "", so callers cannot tell an
			// empty saved value from an absent one.
			return mPreferences.getString(key, "");
		}
		return "";
	}

	/**
	 * 获取bool值
	 */
	public boolean getBooleanValue(String key, boolean defaultVal) {
		if (mPreferences != null) {
			return mPreferences.getBoolean(key, defaultVal);
		}
		return defaultVal;
	}

	/**
	 * 设定bool值
	 */
	public void setBooleanValue(String key, boolean value) {
		if (mPreferences == null) {
			return;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * 获取int值
	 */
	public int getIntValue(String key, int defaultVal) {
		if (mPreferences != null) {
			return mPreferences.getInt(key, defaultVal);
		}
		return defaultVal;
	}

	/**
	 * 设定int值
	 */
	public void setIntValue(String key, int value) {
		if (mPreferences == null) {
			return;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * 获取long值
	 */
	public long getLongValue(String key, long defaultVal) {
		if (mPreferences != null) {
			return mPreferences.getLong(key, defaultVal);
		}
		return defaultVal;
	}

	/**
	 * 设定long值
	 */
	public void setLongValue(String key, long value) {
		if (mPreferences == null) {
			return;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * 获取user id
	 * 
	 * @return 未保存时返回-1
	 */
	public long getUserId() {
		// -1 means nothing is saved: before setUserId, or before init, this returns -1.
		return getLongValue(PKEY_USER_ID, -1);
	}

	/**
	 * 设定user id
	 */
	public void setUserId(long userId) {
		setLongValue(PKEY_USER_ID, userId);
	}
	
	
	/**
	 * 获取user email
	 * 
	 * @return 未保存时返回""
	 */
	public String getUserEmail() {
		return getStringValue(PKEY_USER_EMAIL);
	}
	
	/**
	 * 设定user email
	 */
	public void setUserEmail(String email) {
		setStringValue(PKEY_USER_EMAIL, email);
	}
	
	
	public void setUserIntro(String Intro){
		setStringValue(PKEY_USER_INTRO, Intro);
	}
	
	
	public String getUserIntro(){
		return getStringValue(PKEY_USER_INTRO);
	}
	
	public String getUserPassword(){
		return getStringValue(PKEY_USER_PASSWORD);
	}
	
	public void setUseraddress(String raddress){
		setStringValue(PKEY_USER_ADDRESS, raddress);
	}
	
	public String getUseraddress(){
		return getStringValue(PKEY_USER_ADDRESS);
	}
	
	public void setUserPassword(String passwd){
		setStringValue(PKEY_USER_PASSWORD, passwd);
	}
	
	public void setUserSex(int Sex){
		setIntValue(PKEY_USER_SEX, Sex);
	}
	
	public int getUserSex(){
		// Returns 1 when no value has been stored.
		return getIntValue(PKEY_USER_SEX, 1);
	}
	
	public String getUserName(){
		return getStringValue(PKEY_USER_NAME);
	}
	
	public void setUserName(String name){
		setStringValue(PKEY_USER_NAME, name);
	}
	public String getUserNickName(){
		return getStringValue(PKEY_USER_NICK_NAME);
	}

	/**
	 * 设定user nick name
	 */
	public void setUserNickName(String nickName) {
		setStringValue(PKEY_USER_NICK_NAME, nickName);
	}
	
	
	public String getUserPhone(){
		 return getStringValue(PKEY_USER_PHONE); 
	}

	/**
	 * 设定user phone
	 */
	public void setUserPhone(String phone) {
		setStringValue(PKEY_USER_PHONE, phone);
	}
	/**
	 * 上次的邮箱 
	 */
	public String getLastUserEmail(){
		return getStringValue(PKEY_LAST_USER_EMAIL);
	}
	/**
	 * 设定lastEmail
	 */
	public void setLastUserEmail(String email) {
		setStringValue(PKEY_LAST_USER_EMAIL, email);
	}

	/**
	 * 上次的密码
	 */
	public String getLastUserPassword(){
		return getStringValue(PKEY_LAST_USER_PASSWORD);
	}
	/**
	 * 设定lastPassword
	 */
	public void setLastUserPassword(String password) {
		setStringValue(PKEY_LAST_USER_PASSWORD, password);
	}
	
	public String getUserBirthday(){
		return getStringValue(PKEY_USER_BIRTHDAY);
	}
	public void setUserBirthday(String birthday){
		setStringValue(PKEY_USER_BIRTHDAY, birthday);
	}
	
	public String getUserHeadImg(){
		return getStringValue(PKEY_USER_HEADIMG);
	}
	public void setUserHeadImg(String headImg){
		setStringValue(PKEY_USER_HEADIMG, headImg);
	}
	
	/**
	 * 设置user device
	 */
	public void setUserDevice(String devid){
		// The device id is stored under the LAST_USER_DEVID key; getUserDevice reads the same key
		// back.
		setStringValue(PKEY_LAST_USER_DEVICEID, devid);
	}
	/**
	 * 获取user device
	 */
	public String getUserDevice(){
		return getStringValue(PKEY_LAST_USER_DEVICEID);
	}
	
	/**
	 * 获取last jsessionid
	 */
	public String getLastJSessionID(){
		// Returns only what setLastJSessionID stored during this process; nothing is read from
		// preferences.
		return sessionid;
	}
	
	/**
	 * 设置last jsessionid（仅保存在内存中）
	 */
	public void setLastJSessionID(String jsessionid){
		sessionid= jsessionid;
	}
	
	/**
	 * 设置last did
	 */
	public void setLastDid(long did){
		setLongValue(PKEY_LAST_DID, did);
	}
	/**
	 * 获取last did
	 */
	public long getLastDid(){
		// Defaults to -2 when no value is stored, which differs from the -1 default of getUserId.
		return getLongValue(PKEY_LAST_DID, -2L);
	}
	/**
	 * 获取设置当前语言
	 */
	public void setCurSysLan(int lan){
		// Stored as an int under a private key; getCurSysLan returns 1 when nothing has been
		// stored.
		setIntValue(PKEY_CUR_LAN, lan);
	}
	public int getCurSysLan(){
		return getIntValue(PKEY_CUR_LAN, 1);
	}
}
