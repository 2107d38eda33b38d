/*
 * Shows short messages in a custom toast layout through one shared static Toast. Each show call
 * inflates a fresh toast_sns layout, writes the text into it, applies gravity and the view again,
 * and shows the same instance. Only the first call creates the instance from its Context and sets
 * the duration to LENGTH_SHORT. Later calls use their Context only for inflating.
 */
package com.ixbelia.soundbox.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbelia.soundbox.ui.R;

public class ToastSNS extends Toast {
    /**
     * Created lazily by whichever show overload runs first, and returned by every overload after
     * that.
     */
    private static ToastSNS instance;

    private ToastSNS(Context context) {
        super(context);
    }

    public static ToastSNS show(Context context, String res) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.toast_sns, null);
        TextView toast_text = (TextView) layout.findViewById(R.id.no_file_id);
        if (instance == null){
            instance = new ToastSNS(context);
            toast_text.setText(res);
            instance.setDuration(Toast.LENGTH_SHORT);
            // Anchored to the bottom centre and lifted 150 pixels along y.
            instance.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 150);
            instance.setView(layout);
            instance.show();
        }else {
            toast_text.setText(res);
            instance.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 150);
            instance.setView(layout);
            instance.show();
        }
        return instance;
    }

    /**
     * Same as the String overload, except that res is a string resource id resolved by
     * TextView.setText.
     */
    public static ToastSNS show(Context context, int res) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.toast_sns, null);
        TextView toast_text = (TextView) layout.findViewById(R.id.no_file_id);
        if (instance == null){
            instance = new ToastSNS(context);
            toast_text.setText(res);
            instance.setDuration(Toast.LENGTH_SHORT);
            instance.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 150);
            instance.setView(layout);
            instance.show();
        }else {
            toast_text.setText(res);
            instance.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 150);
            instance.setView(layout);
            instance.show();
        }
        return instance;
    }

    /**
     * Lets the caller choose the gravity while keeping the 150-pixel y offset. The gravity set
     * here stays on the shared instance until another show call sets it again.
     */
    public static ToastSNS show(Context context, String res, int gravity) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.toast_sns, null);
        TextView toast_text = (TextView) layout.findViewById(R.id.no_file_id);
        if (instance == null){
            instance = new ToastSNS(context);
            toast_text.setText(res);
            instance.setDuration(Toast.LENGTH_SHORT);
            instance.setGravity(gravity, 0, 150);
            instance.setView(layout);
            instance.show();
        }else {
            toast_text.setText(res);
            instance.setGravity(gravity, 0, 150);
            instance.setView(layout);
            instance.show();
        }
        return instance;
    }

}
