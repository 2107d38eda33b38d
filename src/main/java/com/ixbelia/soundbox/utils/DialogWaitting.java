/*
 * The message defaults to the waiting string. show(int) swaps in another string resource before
 * showing, and that text stays for later plain show() calls.
 */
package com.ixbelia.soundbox.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.ixbelia.soundbox.ui.R;

/**
 * A spinner with a message, shown while a request runs: "Loading…" or the text show(int) names.
 */
public class DialogWaitting extends ProgressDialog {

    public DialogWaitting(Context context) {
        super(context);
        setMessage(context.getString(R.string.waiting));
    }

    public void show(int resId) {
        setMessage(getContext().getString(resId));
        show();
    }
}
