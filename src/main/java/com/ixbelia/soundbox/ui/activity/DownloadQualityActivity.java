/*
 * Shows the download quality choices as radio buttons and saves the tapped one at once. A button's
 * index in IDS is the value stored, so the order of IDS matters. onCreate checks the stored index
 * (0 when none is saved), and all buttons share one click handler.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;

import com.ixbelia.soundbox.ui.R;

/**
 * 下载音质选择: as PlayQualityActivity, kept in the "download_quality" prefs under "position"
 * (0 auto, 1 128k, 2 192k, 3 320k, 4 lossless).
 */
public class DownloadQualityActivity extends HTBaseActivity implements View.OnClickListener {

    private static final String POSITION = "position";
    private static final String DOWNLOAD_QUALITY = "download_quality";
    /**
     * The order here defines the stored numbers; reordering it would change what values saved
     * earlier mean.
     */
    private static final int[] IDS = {R.id.rb_auto, R.id.rb_123, R.id.rb_192, R.id.rb_320, R.id.rb_lossless};

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Reuses the play-quality layout, so every id in IDS must exist in that layout.
        setContentView(R.layout.activity_play_quality);
        setTitle(0, R.string.setting_download_quality);
        preferences = getSharedPreferences(DOWNLOAD_QUALITY, Context.MODE_PRIVATE);
        // A stored value outside 0..4 leaves every button unchecked.
        int position = preferences.getInt(POSITION, 0);
        for (int i = 0; i < IDS.length; i++) {
            RadioButton rb = (RadioButton) findViewById(IDS[i]);
            rb.setChecked(i == position);
            rb.setOnClickListener(this);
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
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i] == v.getId()) {
                // commit writes synchronously, so the choice is stored before the screen can be
                // left. A click on a view that is not in IDS stores nothing.
                preferences.edit().putInt(POSITION, i).commit();
            }
        }
    }
}
