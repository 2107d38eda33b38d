/*
 * Singleton created on first getInstance call that holds localized error strings in a 15-slot
 * array. initMsgs must run with an Activity before getErrorMsg. Only slots 0 to 2 are filled,
 * slots 3 to 14 stay null, and an index outside 0 to 14 throws ArrayIndexOutOfBoundsException.
 */
package com.seltalin.omisupport.contants;

import android.app.Activity;

import com.ixbelia.soundbox.ui.R;

public class ErrorDefine {
    private static ErrorDefine instance = null;
    private String[] errMsgs;

    public static ErrorDefine getInstance() {
        if (instance == null) {
            instance = new ErrorDefine();
        }
        return instance;
    }

    public ErrorDefine() {
        errMsgs = new String[15];
    }

    public void initMsgs(Activity activity) {
        errMsgs[0] = "";
        errMsgs[1] = activity.getResources().getString(R.string.Text_err_msg_1);
        errMsgs[2] = activity.getResources().getString(R.string.Text_err_msg_2);
    }

    public String getErrorMsg(int errIndex) {
        return errMsgs[errIndex];
    }

}
