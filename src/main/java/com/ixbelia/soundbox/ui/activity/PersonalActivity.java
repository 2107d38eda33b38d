/*
 * Shows the profile screen. On creation it pushes PersonalFragment as the first entry of the base
 * activity's back stack, and every later screen stacks in the same R.id.frame container.
 */
package com.ixbelia.soundbox.ui.activity;

import android.os.Bundle;

import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.PersonalFragment;

/**
 * 个人资料: hosts PersonalFragment and the editors it pushes (name, introduction, e-mail, phone,
 * password) in R.id.frame, which its pickers are also shown over.
 */
public class PersonalActivity extends HTBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);
        pushFragmentToBackStack(PersonalFragment.class, null);
    }

    @Override
    protected String getCloseWarning() {
        return null;
    }

    @Override
    protected int getFragmentContainerId() {
        return R.id.frame;
    }
}
