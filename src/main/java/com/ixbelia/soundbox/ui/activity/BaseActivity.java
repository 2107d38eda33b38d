/*
 * Sets the resource locale before each screen is created, so every screen that extends this class
 * loads its strings in the chosen language.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ixbelia.soundbox.utils.LanguageUtils;

import java.util.Locale;

/**
 * Base of every screen: shows it in the app language chosen in LanguageActivity
 * (0 Chinese, 1 English).
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the configuration is in place before any layout or string
        // is loaded.
        applyLanguage();
        super.onCreate(savedInstanceState);
    }

    private void applyLanguage() {
        Locale locale = LanguageUtils.isZh(this) == 0 ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
        Configuration config = getResources().getConfiguration();
        // The update is skipped when the locale already matches, so the usual case changes
        // nothing. Any value from isZh other than 0 gives English.
        if (!locale.equals(config.locale)) {
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }
}
