package com.ixbelia.soundbox.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.AppTestBase;

import org.junit.Test;

/** The account jobs: log in at launch, from the login screen, with QQ or WeChat, register, reset. */
public class AccountJobsTest extends AppTestBase {

    @Test
    public void j1_launchLogsInWithTheSavedAccountOrShowsTheLoginScreen() throws Exception {
        start(StartupActivity.class);
        waitForStarted(LoginActivity.class);

        saveAccount("alice", "alice123");
        start(StartupActivity.class);
        waitForStarted(MainActivity.class);
        assertTrue(IHTUserMng.getInstance().isActiveUser());
        assertEquals("alice", IHTUserMng.getInstance().getUserName());

        saveAccount("alice", "wrong");
        start(StartupActivity.class);
        waitForStarted(LoginActivity.class);
    }
}
