/*
 * Adds only SetPlayEnable, a capitalised alias for ManagerWindow's setPlayEnable; the constructor
 * passes straight through to ManagerWindow.
 */
package com.ixbelia.soundbox.utils;

import android.app.Activity;
import android.view.View;

import com.ixbelia.soundbox.ui.window.ManagerWindow;

/**
 * The play / delete bar of the SD-card screen's manager mode: ManagerWindow under the name that
 * screen uses.
 */
public class LocalSongEditAllWindow extends ManagerWindow {

    public LocalSongEditAllWindow(Activity context, View.OnClickListener listener) {
        super(context, listener);
    }

    public void SetPlayEnable(boolean isEnable) {
        setPlayEnable(isEnable);
    }
}
