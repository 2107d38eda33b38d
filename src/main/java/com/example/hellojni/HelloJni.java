/*
 * Plays a sound built from a string by the native hello-jni library. The constructors load the
 * library and fix the audio parameters. prepare() then creates a Handler on the calling thread's
 * looper and an AudioPlayer set up with those parameters. startSoundNetConfig() has native code
 * write a PCM file to the external cache directory, reads it back, repeats it 14 times, starts
 * playback and schedules MESSAGE_STOP to stop it after the given period. releasePlayer() releases
 * the player and drops any pending messages.
 */
package com.example.hellojni;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HelloJni {

	protected String TAG = "HelloJni";
	private AudioParam audioParam;
	private String PCM_FILE = "soundPcm";
	private Context mContext;
	private Handler mHandler;
	/**
	 * Milliseconds from play() until the posted MESSAGE_STOP calls stop(); it is overwritten by
	 * each startSoundNetConfig call.
	 */
	private int mPlayPeroid;
	private int mTimeoutCount;
	private AudioPlayer mAudioPlayer;
	
	protected static final int PREPARE2PLAY = 0x0B;
	protected static final int MESSAGE_REPLAY = 0x800;
	protected static final int MESSAGE_STOP = 0x801;
	
	/**
	 * Uses the defaults 16000, 4 and 2 for frequency, channel and sample bits, and a 1000 ms play
	 * period; prepare() must still run before playback.
	 */
	public HelloJni(Context con, String fileName){
		mContext = con;
		PCM_FILE = fileName;
		System.loadLibrary("hello-jni");
		mPlayPeroid = 1000; // ms
	
		audioParam = new AudioParam();
		
		audioParam.mFrequency = 16000;
		audioParam.mChannel = 4;
		audioParam.mSampBit = 2;
		
	}
	
	public HelloJni(Context con, String fileName, int fre, int chanel, int sampleBit){
		mContext = con;
		PCM_FILE = fileName;
		System.loadLibrary("hello-jni");
		mPlayPeroid = 1000; // ms
		audioParam = new AudioParam();
		
		audioParam.mFrequency = fre;
		audioParam.mChannel = chanel;
		audioParam.mSampBit = sampleBit;
	}
	
	public void prepare(){
		initLogic();
	}
	
	/*
	 * peroid: play time in ms before the player is stopped
	 */
	public boolean startSoundNetConfig(String ssid, int peroid){
		// prepare() must run first, because mAudioPlayer and mHandler are created there; the
		// result is false when the PCM file can't be read or the player fails to prepare.
		boolean isSuccess = false;
	
		mPlayPeroid = peroid;
		mTimeoutCount = 0;

		transPCM(ssid);
		byte[] raw = getPCMData(ssid);
		if (raw == null) {
			return false;
		}
		// The clip is copied back to back 14 times, so a 3200-byte PCM file becomes a 44800-byte
		// buffer; stop() is still called after mPlayPeroid ms, whatever the buffer length.
		int num = 14; 
		byte[] data = new byte[raw.length * num];
		
		for (int i = 0; i < num; i++)
		{
			for(int j = 0; j < raw.length; j++){
				data[i*raw.length + j] = raw[j];
			}
		}
		
		Log.d(TAG, "raw lenth:"  +raw.length +"data:"+data.length);
		mAudioPlayer.setDataSource(data);
		
		if(!mAudioPlayer.prepare()){
			isSuccess =	false;
		}else{
			play();
			// The stop is posted only after play() returns, so with the default 1000 ms period
			// handleMessage calls stop() about one second later.
			mHandler.sendEmptyMessageDelayed(MESSAGE_STOP, mPlayPeroid);
			isSuccess = true;
		}
		
		
		return isSuccess;
	}
	
	
	public void releasePlayer(){
		mAudioPlayer .release();
		if(mHandler != null){
			// A null token clears every pending message, including a scheduled MESSAGE_STOP; with
			// mHandler null, prepare() must run again before another startSoundNetConfig().
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
			
	}
	
	public void initLogic(){
		
		// Only MESSAGE_STOP is acted on; other codes fall through and are ignored, and the same
		// handler is passed to the player below.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_STOP:
					stop();
					break;
				default:
					break;
				}
			};
		};
		
		mAudioPlayer = new AudioPlayer(mHandler);

		AudioParam param = getAudioParam();
		mAudioPlayer.setAudioParam(param);
		
		// The completion callback is empty, so the end of playback triggers nothing here.
		mAudioPlayer.registerPlayListener(new OnPlayStatus() {
			
			@Override
			public void onPlayComplete() {
			}
		});
	}
	
	public AudioParam getAudioParam(){
		return audioParam;
	}
	/*
	 * result transfer to pcm
	 */
	public void transPCM (String ssid)
	{
	
		
		// Native code writes the PCM for ssid to externalCacheDir/PCM_FILE.pcm; a non-zero result
		// is only logged, and a missing file is caught later by getPCMData.
		int re = stringFromJNI(ssid, mContext.getExternalCacheDir().getAbsolutePath() + "/" + PCM_FILE + ".pcm");
		if(re == 0)
		{
			Log.e(TAG, "成功");
		}
		else
		{
			Log.e(TAG, "失败");
		}
	}
	
	// call when data is ready
	public void	play()
	{
    	mAudioPlayer.play();
	}
	
	public	native String unimplementedStringFromJNI();
	/**
	 * Takes the text to turn into PCM and the output file path; 0 is treated as success in
	 * transPCM.
	 */
	public	native int stringFromJNI(String result, String outPath);
	
	public void pause() {
		mAudioPlayer.pause();
	}

	public void stop() {
		mAudioPlayer.stop();
	}


	public byte[] getPCMData(String ssid){
		// This path must match the one transPCM hands to native code, or the newly written file is
		// not found.
		String strPath = mContext.getExternalCacheDir().getAbsolutePath() + "/" + PCM_FILE + ".pcm";;
		byte[] data_pack = null;
		Log.e(TAG, "文件目录" + strPath);
		File mfile	= new File(strPath);
		// A missing file leaves data_pack null, which makes startSoundNetConfig return false.
		if(!mfile.exists()){
			Log.e(TAG, "file no exist");

		}else{
			Log.e(TAG, "file  exist");

			try {
				FileInputStream inStream = new FileInputStream(mfile);
				if(inStream != null){
					long len = mfile.length(); //获取文件长度
					// The buffer is sized from the file length cast to int and filled by one read
					// call.
					data_pack = new byte[(int) len];
					
					try {
						inStream.read(data_pack);
					} catch (IOException e) {
					
						e.printStackTrace();
						return null;
					}
					
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		
		}
	
		
		
		return data_pack;
	}
}
