package com.ixbelia.soundbox.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.AppTestBase;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.wxapi.WXEntryActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.backend.BackendState;
import standin.wechat.WechatServer;

/** The account jobs: log in at launch, from the login screen, with QQ or WeChat, register, reset the password. */
public class AccountJobsTest extends AppTestBase {

    /**
     * Replaces the whole text of the EditText with that id. The cast fails if the view is of
     * another kind, and a missing id gives null and so a NullPointerException.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private void logsInAs(String username) {
        assertTrue(IHTUserMng.getInstance().isActiveUser());
        assertEquals(username, IHTUserMng.getInstance().getUserName());
    }

    @Test
    public void j1_launchLogsInWithTheSavedAccountOrShowsTheLoginScreen() throws Exception {
        // With nothing saved yet, launch is expected to open the login screen rather than the main
        // screen.
        start(StartupActivity.class);
        waitForStarted(LoginActivity.class);

        saveAccount("alice", "alice123");
        start(StartupActivity.class);
        waitForStarted(MainActivity.class);
        logsInAs("alice");

        // The same user with a wrong saved password: the login at launch fails and StartupActivity
        // falls back to the login screen.
        saveAccount("alice", "wrong");
        start(StartupActivity.class);
        waitForStarted(LoginActivity.class);
    }

    @Test
    public void j2_loginScreenRefusesAnEmptyFieldAndOpensTheMainScreen() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_account, "alice@example.com");
        type(login, R.id.et_pwd, "");
        login.findViewById(R.id.btn_login).performClick();
        // An empty password is refused with a toast, and getNextStartedActivity returning null
        // shows that no screen was started.
        assertEquals(login.getString(R.string.account_shoulde_not_empty), lastToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        type(login, R.id.et_pwd, "alice123");
        login.findViewById(R.id.btn_login).performClick();
        waitForStarted(MainActivity.class);
        logsInAs("alice");
    }

    @Test
    public void j3_qqAndWechatSignIn() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.iv_qq).performClick();
        waitForStarted(MainActivity.class);
        // The QQ login saves an email of the form QQ:<id>, and the user name is qq_ followed by
        // the same id; substring(3) drops the three characters of QQ:, so QQ:123 would give
        // qq_123.
        String qq = IHTPreferencesUser.getInstance().getLastUserEmail();
        assertTrue(qq, qq.startsWith("QQ:"));
        logsInAs("qq_" + qq.substring(3));
        // at launch the saved QQ account signs in again; its answer may come after the start screen is gone
        Robolectric.buildActivity(StartupActivity.class).setup().pause().stop().destroy();
        // runFor(1500) lets that late answer finish before the WeChat half begins, so it cannot
        // change the logged-in user checked there.
        runFor(1500);

        // Port 0 lets the server take a free port; baseUrl reports it, and routeWechatTo points
        // the app's WeChat requests at it.
        WechatServer wechat = WechatServer.start(0);
        try {
            routeWechatTo(wechat.baseUrl());
            login = start(LoginActivity.class);
            login.findViewById(R.id.iv_wechat).performClick();
            // The click asks for WXEntryActivity; starting it with the intent the click built lets
            // that screen finish the sign-in.
            start(WXEntryActivity.class, waitForStarted(WXEntryActivity.class));
            waitForStarted(MainActivity.class);
            assertEquals("WECHAT:" + wechat.openId(), IHTPreferencesUser.getInstance().getLastUserEmail());
            logsInAs("wx_" + wechat.openId());
        } finally {
            wechat.stop();
        }
    }

    @Test
    public void j4_registerThenUseTheNewAccount() throws Exception {
        RegisterActivity register = start(RegisterActivity.class);
        type(register, R.id.et_username, "dora");
        type(register, R.id.et_mail, "dora@example.com");
        type(register, R.id.et_pwd, "dora1234");
        type(register, R.id.et_pwd_again, "dora1234");
        register.findViewById(R.id.btn_register).performClick();
        waitForStarted(MainActivity.class);
        assertNotNull(backend.state().user("dora"));
        logsInAs("dora");

        // A fresh launch after registering logs in as dora again, which shows that registration
        // saved the new credentials for the next start.
        start(StartupActivity.class);
        waitForStarted(MainActivity.class);
        logsInAs("dora");
    }

    @Test
    public void j5_resetThePasswordThenLogInWithTheMailedOne() throws Exception {
        ForgetPasswordActivity forget = start(ForgetPasswordActivity.class);
        type(forget, R.id.et_account, "alice@example.com");
        forget.findViewById(R.id.btn_reset).performClick();
        // The screen finishes once the reset answer arrives, so waiting on isFinishing makes the
        // outbox check below run after the back-end has handled the request.
        waitFor("the reset", () -> forget.isFinishing());
        List<BackendState.Mail> outbox = backend.state().outbox();
        // Exactly one mail, sent to the address typed; its password field is the new password that
        // the login below types.
        assertEquals(1, outbox.size());
        assertEquals("alice@example.com", outbox.get(0).to);

        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_account, "alice");
        type(login, R.id.et_pwd, outbox.get(0).password);
        login.findViewById(R.id.btn_login).performClick();
        waitForStarted(MainActivity.class);
        logsInAs("alice");
    }
}
