/*
 * Keeps an in-memory play history list, newest first and capped at 50 entries, loaded from a JSON
 * array file when the single instance is built. putHistory and removeHistory change the list, mark
 * it changed, schedule a save and notify registered listeners. The Handler runs save only after
 * one second passes without further changes, so a burst of edits produces one write. save turns
 * each entry into JSON with toJsonObject, and load rebuilds entries with parse.
 */
package com.ixbelia.headend.preferences;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ixbelia.headend.api.parser.MusicHistoryInfo;
import com.ixbelia.soundbox.utils.ConfigFileSave;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class IHTSavelocalHistory extends ConfigFileSave {
	
	/**
	 * putHistory drops the oldest, last entry when a new one pushes the size past this limit.
	 */
	private final int MAX_NUM = 50;
	
	private final int MESSAGE_SAVE_LIST = 0x100;

	/**
	 * Set by getInstance(Context); the no-argument getInstance returns null until that has run
	 * once.
	 */
	private static IHTSavelocalHistory mInstance = null;
	
	private List<MusicHistoryInfo> mHistoryInfos = new ArrayList<MusicHistoryInfo>();
	
	/**
	 * Set by each change and cleared by save, so save skips the write when nothing has changed
	 * since the last one.
	 */
	private boolean mChanged = false;
	
	public interface OnMusicPlayHistoryListener {
		
		public void OnMusicPlayHistoryChanged();
		
	}
	
	private List<OnMusicPlayHistoryListener> mListeners = new ArrayList<IHTSavelocalHistory.OnMusicPlayHistoryListener>();
	
	/**
	 * Delayed save messages are handled here, and save runs when one fires.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_SAVE_LIST:
				save();
				break;
			}
		}
	};
	
	private IHTSavelocalHistory(Context context, String filename) {
		super(context, filename);
		// Reads the file at once, so the list is filled by the time getInstance(Context) returns.
		load();
	}
	
	public static IHTSavelocalHistory getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new IHTSavelocalHistory(context, "play_history");
		}
		return mInstance;
	}
	
	public static IHTSavelocalHistory getInstance() {
		return mInstance;
	}
	
	public void registerOnMusicPlayHistoryListener(OnMusicPlayHistoryListener l) {
		if (!mListeners.contains(l)) {
			mListeners.add(l);
		}
	}
	
	public void removeOnMusicPlayHistoryListener(OnMusicPlayHistoryListener l) {
		if (mListeners.contains(l)) {
			mListeners.remove(l);
		}
	}

	@Override
	public void save() {
		if (mChanged) {
			try {
				JSONArray jsonArray = new JSONArray();
				for (MusicHistoryInfo history : mHistoryInfos) {
					jsonArray.put(history.toJsonObject());
				}
				String jsonStr = jsonArray.toString();
				saveStringToFile(jsonStr);
			} catch (Exception e) {
			}
			// The flag is reset even when building or writing the JSON threw, so a failed write is
			// not retried until the next change.
			mChanged = false;
		}
	}

	@Override
	public void load() {
		try {
			// Cleared first so a reload replaces the list instead of appending; on a read or parse
			// error, entries parsed before the failure stay.
			mHistoryInfos.clear();
			String fileStr = readStringFromFile();
			JSONArray jsonArray = new JSONArray(fileStr);
			for (int i = 0; i < jsonArray.length(); i++) {
				MusicHistoryInfo history = new MusicHistoryInfo();
				history.parse(jsonArray.getJSONObject(i));
				mHistoryInfos.add(history);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void clear() {
		mChanged = true;
		mHistoryInfos.clear();
		// Schedules a save but does not notify listeners.
		trySave();
	}
	
	public List<MusicHistoryInfo> getHistoryList() {
		// Returns the live list, not a copy; edits made through it do not set mChanged and are not
		// saved until another change happens.
		return mHistoryInfos;
	}
	
	public MusicHistoryInfo getHistory(int type, long mediaId) {
		for (MusicHistoryInfo info : mHistoryInfos) {
			if (info.type == type && info.mediaId == mediaId) {
				return info;
			}
		}
		return null;
	}
	
	public int getCount() {
		return mHistoryInfos.size();
	}
	
	public void removeHistory(MusicHistoryInfo history) {
		if (mHistoryInfos.contains(history)) {
			mHistoryInfos.remove(history);
			mChanged = true;
			trySave();
			notifyHistoryChanged();
		}
	}
	
	public void putHistory(MusicHistoryInfo history) {
		mChanged = true;
		// Entries match on type plus mediaId, not on object identity.
		MusicHistoryInfo existInfo = getHistory(history.type, history.mediaId);
		if (existInfo != null) {
			mHistoryInfos.remove(existInfo);
			// The old entry is replaced by the new object at index 0 and the size stays the same,
			// so no trimming is needed.
			mHistoryInfos.add(0, history);
			trySave();
			notifyHistoryChanged();
		} else {
			mHistoryInfos.add(0, history);
			if (mHistoryInfos.size() > MAX_NUM) {
				// Drops the oldest entry: 50 entries plus one new one gives 51, and index 50 is
				// removed.
				mHistoryInfos.remove(mHistoryInfos.size() - 1);
			}
			trySave();
			notifyHistoryChanged();
		}
	}
	
	private void notifyHistoryChanged() {
		for (OnMusicPlayHistoryListener l : mListeners) {
			l.OnMusicPlayHistoryChanged();
		}
	}
	
	/** 延迟1秒保存，期间的多次修改只保存一次 */
	private void trySave() {
		if(mHandler != null) {
			// Cancelling the pending message first restarts the one-second delay on every change.
			mHandler.removeMessages(MESSAGE_SAVE_LIST);
			mHandler.sendEmptyMessageDelayed(MESSAGE_SAVE_LIST, 1000);
		}
	}

}
