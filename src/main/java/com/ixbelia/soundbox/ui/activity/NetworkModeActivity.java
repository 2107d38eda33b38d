/*
 * Lets the user pick one of three network configuration modes with radio buttons and stores the
 * choice through XSharedParamManager. onCreate reads the stored mode into position, and checked()
 * marks the matching button. Each click updates position, runs checked() again and writes the new
 * value back, so the screen and the stored setting stay in step. Modes are encoded as 0 for
 * rbDirect, 1 for rbSound and 2 for rbSmart.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;

import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.XSharedParamManager;

/**
 * 网络模式
 */
public class NetworkModeActivity extends HTBaseActivity implements View.OnClickListener {

    private static final String POSITION = "position";
    private static final String LINK_MODE = "link_mode";

    private RadioButton rbDirect;
    private RadioButton rbSound;
    private RadioButton rbSmart;
    private XSharedParamManager params;
    /**
     * Currently selected mode, 0 to 2. It is the one value that both checked() and the stored
     * setting are driven from.
     */
    private int position;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_mode);
        // Translucent status bar is only requested on API 19 (KITKAT) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setTitle(0, R.string.direct_connection);
        rbDirect = (RadioButton) findViewById(R.id.rb_dircet);
        rbSound = (RadioButton) findViewById(R.id.rb_sound);
        rbSmart = (RadioButton) findViewById(R.id.rb_smart);
        params = new XSharedParamManager(this);
        position = params.getNetConigMode();
        // Restores the stored selection after the buttons are looked up, since checked()
        // dereferences them, and before any click listener is attached.
        checked();
        rbDirect.setOnClickListener(this);
        rbSound.setOnClickListener(this);
        rbSmart.setOnClickListener(this);
    }

    /**
     * Checks the button matching position. A value outside 0 to 2 leaves every button as it was.
     */
    private void checked() {
        switch (position) {
            case 0:
                rbDirect.setChecked(true);
                break;
            case 1:
                rbSound.setChecked(true);
                break;
            case 2:
                rbSmart.setChecked(true);
                break;
        }
    }

    @Override
    protected String getCloseWarning() {
        return null;
    }

    @Override
    protected int getFragmentContainerId() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_dircet:
                position = 0;
                break;
            case R.id.rb_sound:
                position = 1;
                break;
            case R.id.rb_smart:
                position = 2;
                break;
        }
        checked();
        // Persists on every click, even when the already selected button is tapped again.
        params.setNetConfigMode(position);
    }

}
