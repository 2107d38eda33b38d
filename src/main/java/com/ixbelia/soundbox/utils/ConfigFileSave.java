/*
 * Resolves filename against the context's files directory once, at construction. Subclasses
 * implement save, load and clear, and read or write the whole file as one string through the two
 * protected helpers, which delegate to XLanvitiaCom.
 */
package com.ixbelia.soundbox.utils;

import android.content.Context;

import java.io.File;

/**
 * A small state file of the app (in its files directory) that a subclass saves and loads as text.
 */
public abstract class ConfigFileSave {
    private String mFilePath;

    public ConfigFileSave(Context context, String filename) {
        mFilePath = new File(context.getFilesDir(), filename).getAbsolutePath();
    }

    public abstract void save();

    public abstract void load();

    public abstract void clear();

    protected void saveStringToFile(String str) {
        XLanvitiaCom.saveStringToFile(mFilePath, str);
    }

    /** null when the file does not exist or cannot be read. */
    protected String readStringFromFile() {
        return XLanvitiaCom.readStringFromFile(mFilePath);
    }
}
