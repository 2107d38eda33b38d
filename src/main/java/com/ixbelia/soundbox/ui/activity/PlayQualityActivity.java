/*
 * Lets the user choose a playback quality from five radio buttons. The choice is stored as an int
 * under key "position" in the private SharedPreferences file "play_quality". onCreate reads the
 * stored value, defaulting to 0, and checked() marks the matching button. Each click sets
 * position, runs checked() again and commits the value. Values map 0 to rbAuto, 1 to rb123, 2 to
 * rb192, 3 to rb320 and 4 to rbLossless.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;

import com.ixbelia.soundbox.ui.R;

/**
 * 音质选择
 */
public class PlayQualityActivity extends HTBaseActivity implements View.OnClickListener {

    private static final String POSITION = "position";
    private static final String PLAY_QUALITY = "play_quality";

    private RadioButton rbAuto;
    private RadioButton rb123;
    private RadioButton rb192;
    private RadioButton rb320;
    private RadioButton rbLossless;
    /**
     * Selected quality index, 0 to 4. Both checked() and the stored preference are driven from it.
     */
    private int position;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_play_quality);
        setTitle(0, R.string.setting_play_sound);
        rbAuto = (RadioButton) findViewById(R.id.rb_auto);
        rb123 = (RadioButton) findViewById(R.id.rb_123);
        rb192 = (RadioButton) findViewById(R.id.rb_192);
        rb320 = (RadioButton) findViewById(R.id.rb_320);
        rbLossless = (RadioButton) findViewById(R.id.rb_lossless);
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = getSharedPreferences(PLAY_QUALITY, Context.MODE_PRIVATE);
        // With nothing stored yet, as on first launch, the default 0 selects rbAuto.
        position = preferences.getInt(POSITION, 0);
        // Restores the selection once all five buttons are found and before listeners are
        // attached.
        checked();
        rbAuto.setOnClickListener(this);
        rb123.setOnClickListener(this);
        rb192.setOnClickListener(this);
        rb320.setOnClickListener(this);
        rbLossless.setOnClickListener(this);
    }

    /**
     * Marks the button for position. Values outside 0 to 4 leave all buttons untouched.
     */
    private void checked() {
        switch (position) {
            case 0:
                rbAuto.setChecked(true);
                break;
            case 1:
                rb123.setChecked(true);
                break;
            case 2:
                rb192.setChecked(true);
                break;
            case 3:
                rb320.setChecked(true);
                break;
            case 4:
                rbLossless.setChecked(true);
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
        // Each button id maps to its fixed index. An unknown id keeps the previous position.
        switch (v.getId()) {
            case R.id.rb_auto:
                position = 0;
                break;
            case R.id.rb_123:
                position = 1;
                break;
            case R.id.rb_192:
                position = 2;
                break;
            case R.id.rb_320:
                position = 3;
                break;
            case R.id.rb_lossless:
                position = 4;
                break;
        }
        checked();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(POSITION, position);
        // commit() writes synchronously and returns a success flag that is not checked. Every
        // click writes, even a re-tap of the checked button.
        editor.commit();
    }
}
