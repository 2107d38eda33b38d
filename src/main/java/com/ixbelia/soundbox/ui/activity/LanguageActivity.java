/*
 * Lets the user choose between Chinese and English and saves the choice as an int in a private
 * preferences file: 0 for Chinese, 1 for English. init reads the stored value, defaulting to 0, to
 * tick the matching checkbox. Each tap on a row writes the new value and sets both checkboxes.
 * Nothing in this class applies the language; it only stores it.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.ixbelia.soundbox.ui.R;

public class LanguageActivity extends HTBaseActivity implements View.OnClickListener {
    private RelativeLayout rlChinese;
    private RelativeLayout rlEnglish;
    private CheckBox cbChinese;
    private CheckBox cbEnglish;
    private SharedPreferences preferences;
    /**
     * Used both as the preferences file name and as the key inside that file.
     */
    public static final String LANGUAGE = "language";

    @Override
    protected int getFragmentContainerId() {
        return 0;
    }

    @Override
    protected String getCloseWarning() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setTitle(0, R.string.language);
        init();

    }

    private void init() {
        rlChinese = (RelativeLayout) findViewById(R.id.rl_chinese);
        rlEnglish = (RelativeLayout) findViewById(R.id.rl_english);
        cbChinese = (CheckBox) findViewById(R.id.cb_chinese);
        cbEnglish = (CheckBox) findViewById(R.id.cb_english);
        rlChinese.setOnClickListener(this);
        rlEnglish.setOnClickListener(this);
        preferences = getSharedPreferences(LANGUAGE, MODE_PRIVATE);
        int lan = preferences.getInt(LANGUAGE, 0);
        // Any stored value other than 0 or 1 leaves both boxes unchecked.
        cbChinese.setChecked(lan == 0);
        cbEnglish.setChecked(lan == 1);

    }

    @Override
    public void onClick(View v) {
        SharedPreferences.Editor editor = preferences.edit();
        switch (v.getId()) {
            case R.id.rl_chinese:
                editor.putInt(LANGUAGE, 0);
                cbChinese.setChecked(true);
                cbEnglish.setChecked(false);
                break;
            case R.id.rl_english:
                editor.putInt(LANGUAGE, 1);
                cbChinese.setChecked(false);
                cbEnglish.setChecked(true);
                break;
        }
        // commit writes to storage before returning, so the choice is saved by the time the click
        // handler ends.
        editor.commit();
    }
}
