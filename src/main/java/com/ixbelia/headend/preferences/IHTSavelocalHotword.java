/*
 * Keeps up to ten search words, newest first, stored as a JSON string array through the file
 * methods of ConfigFileSave. Unlike the history store, it does not load when constructed and never
 * saves by itself. Callers must call load to read the file and save to write it, and save writes
 * only after a change.
 */
package com.ixbelia.headend.preferences;

import android.content.Context;

import com.ixbelia.soundbox.utils.ConfigFileSave;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class IHTSavelocalHotword extends ConfigFileSave {

	private final int MAX_WORDS = 10;

	private List<String> mSearchWords = new ArrayList<String>();

	private boolean mChanged = false;

	public IHTSavelocalHotword(Context context, String filename) {
		super(context, filename);
	}

	@Override
	public void save() {
		if (mChanged) {
			try {
				JSONArray jsonArray = new JSONArray();
				for (String str : mSearchWords) {
					jsonArray.put(str);
				}
				String jsonStr = jsonArray.toString();
				saveStringToFile(jsonStr);
			} catch (Exception e) {
			}
			mChanged = false;
		}
	}

	@Override
	public void load() {
		try {
			String fileStr = readStringFromFile();
			JSONArray jsonArray = new JSONArray(fileStr);
			for (int i = 0; i < jsonArray.length(); i++) {
				// Words are trimmed and blank ones skipped; load appends to the current list
				// without clearing it first.
				String word = jsonArray.getString(i).trim();
				if (word.length() > 0) {
					mSearchWords.add(word);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void clear() {
		mChanged = true;
		// Only marks the list changed and empties it; nothing is written until save is called.
		mSearchWords.clear();
	}

	public List<String> getSearchWords() {
		return mSearchWords;
	}

	public void putSearchWord(String word) {
		mChanged = true;
		// Matching uses String.equals, so a repeated word moves to the front instead of appearing
		// twice: [b, a] with "a" put becomes [a, b].
		if (mSearchWords.contains(word)) {
			mSearchWords.remove(word);
			mSearchWords.add(0, word);
		} else {
			mSearchWords.add(0, word);
			if (mSearchWords.size() > MAX_WORDS) {
				// An eleventh distinct word pushes out the oldest, last one.
				mSearchWords.remove(mSearchWords.size() - 1);
			}
		}
	}
}
