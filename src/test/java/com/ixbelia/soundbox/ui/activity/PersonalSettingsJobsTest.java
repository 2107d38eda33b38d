/*
 * Logs test accounts in through StartupActivity and drives the Me tab, the profile editors and the
 * settings screens. It covers friend requests, update install, feedback and language choice,
 * checking both the screens and the back-end's recorded state. loginAs saves credentials, waits
 * for the MainActivity intent and starts a new MainActivity. open clicks a view and starts the
 * activity the app asked for, with that intent. PersonalActivity's editors are fragments pushed on
 * its back stack, so top idles and then re-reads the current fragment's view. Asynchronous answers
 * are awaited by polling lastToast() or backend.state() with waitFor.
 */
package com.ixbelia.soundbox.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.AppTestBase;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.LanguageUtils;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.BackendState;
import standin.download.DownloadServiceStandin;

/** The personal centre and the settings, from the main screen's Me tab and gear. */
public class PersonalSettingsJobsTest extends AppTestBase {

    /**
     * StartupActivity logs in with the saved credentials. Its intent for MainActivity is only
     * consumed here, and MainActivity is then started without it.
     */
    private MainActivity loginAs(String user, String password) throws Exception {
        saveAccount(user, password);
        start(StartupActivity.class);
        waitForStarted(MainActivity.class);
        return start(MainActivity.class);
    }

    /** Clicks the view and starts the activity of cls the app asks for. */
    private <T extends Activity> T open(View clicked, Class<T> cls) throws Exception {
        // The intent the click produced is taken by waitForStarted, and the activity is built from
        // it so its extras arrive.
        clicked.performClick();
        return start(cls, waitForStarted(cls));
    }

    private SettingActivity gear(MainActivity main) throws Exception {
        return open(main.findViewById(R.id.iv_song_box_setting), SettingActivity.class);
    }

    private PersonalActivity profile(MainActivity main) throws Exception {
        // The user icon lives on the Me tab, so that tab is selected and its posted work run
        // before the icon is clicked.
        main.findViewById(R.id.rb_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return open(main.findViewById(R.id.iv_user_icon), PersonalActivity.class);
    }

    /** The view of the screen on top of PersonalActivity's back stack. */
    private static View top(PersonalActivity a) {
        // Fragment transactions are posted, so the looper runs first. The view returned belongs to
        // the fragment that is current after they ran.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getCurrentFragment().getView();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Pushes the editor of row, types text into its field and confirms. */
    private static void edit(PersonalActivity a, int row, int field, String text) {
        // The row click pushes the editor, and the second top() returns that editor's view. A
        // refused confirm leaves the editor on the stack, so callers can retype into top() and
        // confirm again.
        top(a).findViewById(row).performClick();
        View editor = top(a);
        type(editor, field, text);
        editor.findViewById(R.id.tv_sure).performClick();
    }

    private void clickLatestDialog(int id) {
        // Takes the latest dialog recorded and fails if it is no longer showing, rather than
        // clicking a closed one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
    }

    @Test
    public void j7_profileShownEditedAndShownAgain() throws Exception {
        final PersonalActivity personal = profile(loginAs("alice", "alice123"));
        final View p = top(personal);
        // p is the profile view, kept across editor pushes. The waits below read it again after
        // each editor returns.
        assertEquals("Alice", text(p, R.id.tv_name));
        assertEquals("alice@example.com", text(p, R.id.tv_email));
        assertEquals("Music lover", text(p, R.id.tv_info));
        assertEquals("1990-05-07", text(p, R.id.tv_birthday));
        final BackendState.User alice = backend.state().user("alice");

        edit(personal, R.id.rl_name, R.id.et_name, "Alicia");
        waitFor("the new name shown", () -> text(p, R.id.tv_name).equals("Alicia"));
        edit(personal, R.id.rl_introduction, R.id.et_introduction, "Jazz and folk");
        waitFor("the new introduction shown", () -> text(p, R.id.tv_info).equals("Jazz and folk"));

        edit(personal, R.id.rl_email, R.id.et_email, "alice-at-example");
        // A malformed address is refused with a toast that is checked at once. The editor stays
        // open, so the corrected value is typed into it.
        assertEquals(personal.getString(R.string.email_format_error), lastToast());
        type(top(personal), R.id.et_email, "alicia@example.org");
        top(personal).findViewById(R.id.tv_sure).performClick();
        waitFor("the new e-mail shown", () -> text(p, R.id.tv_email).equals("alicia@example.org"));

        edit(personal, R.id.rl_phone, R.id.et_phone, "12ab");
        // This refusal is awaited rather than asserted at once; the editor stays open for the
        // valid number.
        waitFor("the malformed phone refused", () -> personal.getString(R.string.format_error).equals(lastToast()));
        type(top(personal), R.id.et_phone, "13900000009");
        top(personal).findViewById(R.id.tv_sure).performClick();
        waitFor("the new phone shown", () -> text(p, R.id.tv_phone).equals("13900000009"));

        p.findViewById(R.id.rl_birthday).performClick();
        View dates = shadowOf(app).getLatestPopupWindow().getContentView();
        ((DatePicker) dates.findViewById(R.id.dp_date)).updateDate(1992, 10, 3);
        dates.findViewById(R.id.tv_sure).performClick();
        waitFor("the new birthday shown", () -> text(p, R.id.tv_birthday).equals("1992-11-3"));

        // the login answer carries no sex: the screen shows "man" until one is chosen
        for (final int sex : new int[]{2, 1}) {
            p.findViewById(R.id.rl_sex).performClick();
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(sex == 2 ? R.id.rb_woman : R.id.rb_man).performClick();
            final String shown = personal.getString(sex == 2 ? R.string.woman : R.string.man);
            // Waits until the back-end user's sex field and the shown label agree.
            waitFor("the sex kept and shown", () -> alice.sex == sex && text(p, R.id.tv_sex).equals(shown));
        }

        assertEquals("Alicia", alice.nickname);
        assertEquals("Jazz and folk", alice.brief);
        assertEquals("alicia@example.org", alice.mail);
        assertEquals("13900000009", alice.phone);
        // The back-end stores the picked date with a time appended.
        assertEquals("1992-11-3 12:00:00", alice.birthday);
    }

    @Test
    public void j8_passwordChangedAndTheNextLoginNeedsIt() throws Exception {
        PersonalActivity personal = profile(loginAs("alice", "alice123"));
        top(personal).findViewById(R.id.rl_password).performClick();
        View editor = top(personal);
        type(editor, R.id.et_original1, "alice123");
        type(editor, R.id.et_original2, "tune4you");
        type(editor, R.id.et_confirm, "tune5you");
        editor.findViewById(R.id.tv_sure).performClick();
        // A mismatched confirmation is refused with a toast checked at once. Only the confirmation
        // is retyped, and the other fields stay.
        assertEquals(personal.getString(R.string.pwd_dismatch), lastToast());
        type(editor, R.id.et_confirm, "tune4you");
        editor.findViewById(R.id.tv_sure).performClick();
        waitFor("the change", () -> personal.getString(R.string.motify_success).equals(lastToast()));
        assertEquals("tune4you", backend.state().user("alice").password);

        // Saving the old password again makes the next automatic login fail, so StartupActivity
        // opens LoginActivity. loginAs then saves the new password and reaches the main screen.
        saveAccount("alice", "alice123");
        start(StartupActivity.class);
        waitForStarted(LoginActivity.class);
        loginAs("alice", "tune4you");
        assertTrue(IHTUserMng.getInstance().isActiveUser());
    }

    @Test
    public void j9_logOutThenExitFromTheSettingsAndTheNotification() throws Exception {
        MainActivity main = loginAs("alice", "alice123");
        main.findViewById(R.id.rb_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Me tab's exit button asks for confirmation. Yes logs out, finishes the main screen
        // and opens LoginActivity.
        main.findViewById(R.id.btn_exit).performClick();
        clickLatestDialog(R.id.btn_yes);
        waitForStarted(LoginActivity.class);
        assertTrue(main.isFinishing());
        // a session check the speaker layer sent before the logout may answer after it; the next one is refused
        waitFor("the logout", () -> !backend.state().user("alice").loggedIn && !IHTUserMng.getInstance().isActiveUser());

        main = loginAs("alice", "alice123");
        // The gear's exit button shows a dialog too; assertExits confirms it with btn_yes.
        clickLatestDialogAfter(gear(main).findViewById(R.id.btn_exit));
        assertExits(R.id.btn_yes, main);

        // the notification's close button sends the same "close" broadcast
        main = loginAs("alice", "alice123");
        // A "close" broadcast sent to the whole application needs no dialog, so assertExits gets
        // 0.
        app.sendBroadcast(new Intent("close"));
        assertExits(0, main);
    }

    private void clickLatestDialogAfter(View clicked) {
        clicked.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Clicks id in the latest dialog (0: none) and checks the app ends its activities and then the process. */
    private void assertExits(final int id, Activity main) {
        // assertAppExits runs the optional dialog click and checks the app's shutdown. The given
        // main activity must be finishing afterwards.
        assertAppExits(() -> {
            if (id != 0) {
                clickLatestDialog(id);
            }
        });
        assertTrue(main.isFinishing());
    }

    @Test
    public void j22_friendFoundRequestedAcceptedRemovedAndARequestRejected() throws Exception {
        // On a search result, btn_reject sends a friend request once the tv_impower confirmation
        // is clicked. The back-end then holds one request.
        ImpowerActivity impower = open(gear(loginAs("alice", "alice123")).findViewById(R.id.rl_authorize), ImpowerActivity.class);
        ((EditText) impower.findViewById(R.id.et_search)).setText("bob");
        impower.findViewById(R.id.tv_search_txt).performClick();
        ListView found = waitForRows(impower, R.id.lv, "Bob");
        row(found, 0).findViewById(R.id.btn_reject).performClick();
        clickLatestDialog(R.id.tv_impower);
        waitFor("the request", () -> backend.state().friendRequests().size() == 1);

        // A second account logs in within the same test. Its settings show the pending request
        // count on tv_authorize.
        MainActivity bobMain = loginAs("bob", "bob123");
        SettingActivity settings = gear(bobMain);
        waitFor("the request badge", () -> text(settings, R.id.tv_authorize).equals("1"));
        impower = open(settings.findViewById(R.id.rl_authorize), ImpowerActivity.class);
        ListView requests = waitForRows(impower, R.id.lv, "Alice");
        // In the request list, btn_confirm accepts, and the friendship is recorded for both
        // accounts.
        row(requests, 0).findViewById(R.id.btn_confirm).performClick();
        clickLatestDialog(R.id.tv_impower);
        waitFor("the friend", () -> backend.state().friends("bob").contains("alice"));
        assertTrue(backend.state().friends("alice").contains("bob"));
        bobMain.findViewById(R.id.rb_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the friend count on the Me tab", () -> text(bobMain, R.id.tv_request).equals("1"));
        // lv2 is the friend list. Its btn_reject removes the friend after the dialog.
        ListView friends = waitForRows(impower, R.id.lv2, "Alice");
        row(friends, 0).findViewById(R.id.btn_reject).performClick();
        clickLatestDialog(R.id.tv_impower);
        final ListView friendList = friends;
        // the screen's own answer (list refreshed) comes after the back-end's change
        waitFor("the removal", () -> backend.state().friends("bob").isEmpty() && friendList.getAdapter().getCount() == 0);

        ((EditText) impower.findViewById(R.id.et_search)).setText("alice");
        impower.findViewById(R.id.tv_search_txt).performClick();
        // The second account now finds the first and sends a request the same way, leaving one
        // pending.
        row(waitForRows(impower, R.id.lv, "Alice"), 0).findViewById(R.id.btn_reject).performClick();
        clickLatestDialog(R.id.tv_impower);
        waitFor("bob's request", () -> backend.state().friendRequests().size() == 1);

        impower = open(gear(loginAs("alice", "alice123")).findViewById(R.id.rl_authorize), ImpowerActivity.class);
        // Back as the first account, btn_reject on the pending request declines it. No request and
        // no friendship remain.
        row(waitForRows(impower, R.id.lv, "Bob"), 0).findViewById(R.id.btn_reject).performClick();
        clickLatestDialog(R.id.tv_impower);
        waitFor("the rejection", () -> backend.state().friendRequests().isEmpty());
        assertTrue(backend.state().friends("alice").isEmpty());
    }

    /** The list id of the fragment a shows once its rows came in, the first named first. */
    private static ListView waitForRows(final Activity a, final int id, final String first) throws Exception {
        // A one-element array lets the lambda hand the list back. The view is looked up on every
        // poll, not once.
        final ListView[] lv = new ListView[1];
        waitFor("a row " + first, () -> {
            lv[0] = (ListView) a.findViewById(id);
            // Row 0 is built from the adapter, so the name check does not depend on layout.
            return lv[0].getAdapter().getCount() > 0 && text(row(lv[0], 0), R.id.tv_name).equals(first);
        });
        return lv[0];
    }

    private static View row(ListView lv, int position) {
        // With no convertView, getView builds a detached row. Clicks on it reach the listeners the
        // adapter sets, not a laid-out child.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void profileEditorsRefuseWhatTheyCheck() throws Exception {
        final PersonalActivity personal = profile(loginAs("alice", "alice123"));
        // The unchanged name is refused as the same input, and an empty one as empty.
        // onBackPressed pops the editor so the next edit starts from the profile.
        edit(personal, R.id.rl_name, R.id.et_name, "Alice");
        assertEquals(personal.getString(R.string.Input_is_the_same), lastToast());
        type(top(personal), R.id.et_name, "");
        top(personal).findViewById(R.id.tv_sure).performClick();
        assertEquals(personal.getString(R.string.Input_cant_be_null), lastToast());
        personal.onBackPressed();

        // new char[301] holds 301 '\0' characters, each replaced by 'a'. The resulting
        // 301-character introduction is refused as out of range.
        edit(personal, R.id.rl_introduction, R.id.et_introduction, new String(new char[301]).replace('\0', 'a'));
        assertEquals(personal.getString(R.string.out_of_range), lastToast());
        personal.onBackPressed();

        // The account's current phone is refused as not different. An e-mail held by the second
        // account is refused with the back-end's own message.
        edit(personal, R.id.rl_phone, R.id.et_phone, "13800000001");
        waitFor("the same phone refused", () -> personal.getString(R.string.input_diff_phone).equals(lastToast()));
        personal.onBackPressed();
        edit(personal, R.id.rl_email, R.id.et_email, "bob@example.com");
        waitFor("bob's e-mail refused", () -> "mail already used".equals(lastToast()));
        personal.onBackPressed();

        top(personal).findViewById(R.id.rl_password).performClick();
        View editor = top(personal);
        type(editor, R.id.et_original1, "wrong");
        type(editor, R.id.et_original2, "tune4you");
        type(editor, R.id.et_confirm, "tune4you");
        editor.findViewById(R.id.tv_sure).performClick();
        waitFor("the wrong old password refused", () -> "Old password error".equals(lastToast()));

        BackendState.User alice = backend.state().user("alice");
        // None of the refused edits reached the back-end: every field keeps its starting value.
        assertEquals("Alice|Music lover|13800000001|alice@example.com|alice123",
                alice.nickname + "|" + alice.brief + "|" + alice.phone + "|" + alice.mail + "|" + alice.password);
    }

    @Test
    public void j46_playAndDownloadQualityAndNetworkUseKept() throws Exception {
        MainActivity main = loginAs("alice", "alice123");
        SettingActivity settings = gear(main);
        // A radio-button click alone stores the choice; the quality screens are never closed.
        open(settings.findViewById(R.id.rl_play_the_sound_quality_choice), PlayQualityActivity.class)
                .findViewById(R.id.rb_320).performClick();
        open(settings.findViewById(R.id.rl_download_quality_selection), DownloadQualityActivity.class)
                .findViewById(R.id.rb_lossless).performClick();
        // The network checkbox is read, then its row clicked to toggle it, so the later screen
        // must show the opposite.
        boolean use = ((CheckBox) settings.findViewById(R.id.cb_network)).isChecked();
        settings.findViewById(R.id.rl_network).performClick();

        // A new SettingActivity and new quality screens read the stored choices back.
        settings = gear(main);
        assertTrue(((RadioButton) open(settings.findViewById(R.id.rl_play_the_sound_quality_choice), PlayQualityActivity.class)
                .findViewById(R.id.rb_320)).isChecked());
        DownloadQualityActivity download = open(settings.findViewById(R.id.rl_download_quality_selection), DownloadQualityActivity.class);
        assertTrue(((RadioButton) download.findViewById(R.id.rb_lossless)).isChecked());
        // Only one download quality is checked at a time: auto is off once lossless is chosen.
        assertFalse(((RadioButton) download.findViewById(R.id.rb_auto)).isChecked());
        assertEquals(!use, ((CheckBox) settings.findViewById(R.id.cb_network)).isChecked());
    }

    @Test
    @Config(shadows = DownloadServiceStandin.class)
    public void j47_updateFoundDownloadedAndHandedToTheInstaller() throws Exception {
        SettingActivity settings = gear(loginAs("alice", "alice123"));
        // the package the stand-in serves, as the package manager would read it: this app, signed as the app
        Signature sig = new Signature("0102030405");
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{sig};
        File apk = new File(app.getCacheDir(), "soundbox-2.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{sig};
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive);

        // The version row asks the back-end for the newest version. A dialog with btn_update
        // appears when it is newer.
        settings.findViewById(R.id.rl_version).performClick();
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_update) != null);
        clickLatestDialog(R.id.btn_update);
        final Intent[] install = new Intent[1];
        // Polls until the installer intent is started, which follows the download's completion.
        waitFor("the installer", () -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The installer is pointed at the downloaded file, which must not be empty.
        assertEquals(apk.getPath(), install[0].getData().getPath());
        assertTrue(apk.length() > 0);

        // With the back-end's version set to 1, the same row answers with the latest-version toast
        // instead of a dialog.
        backend.state().setAppVersion(1);
        settings.findViewById(R.id.rl_version).performClick();
        waitFor("no newer version", () -> settings.getString(R.string.lastest_version).equals(lastToast()));
    }

    @Test
    @Config(shadows = DownloadServiceStandin.class)
    public void updateNotSignedAsTheAppAndOtherDownloadsAreNotInstalled() throws Exception {
        SettingActivity settings = gear(loginAs("alice", "alice123"));
        PackageManager pm = app.getPackageManager();
        // The installed package and the archive carry different signatures, so the download must
        // not go to the installer.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0102")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature("0a0b")};
        shadowOf(pm).setPackageArchiveInfo(new File(app.getCacheDir(), "soundbox-2.apk").getPath(), archive);

        settings.findViewById(R.id.rl_version).performClick();
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_update) != null);
        clickLatestDialog(R.id.btn_update);
        // Waits until the download service has broadcast its completion.
        waitFor("the download", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(i.getAction())));
        // A completion for an unknown download id follows. After idling, no activity was started
        // for either broadcast.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 999L));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void j48_feedbackSentAndReceived() throws Exception {
        OpinionActivity opinion = open(gear(loginAs("alice", "alice123")).findViewById(R.id.rl_feedback), OpinionActivity.class);
        // Empty feedback is refused with a toast.
        opinion.findViewById(R.id.tv_sure).performClick();
        assertEquals(opinion.getString(R.string.no_suggestion), lastToast());
        ((EditText) opinion.findViewById(R.id.et_feedback)).setText("Great app, but the volume jumps: 50% -> 80%");
        ((EditText) opinion.findViewById(R.id.et_phone)).setText("alice@example.com");
        // The counter shows the typed length over the limit. The message is 43 characters, each %
        // counting as one.
        assertEquals("43/300", text(opinion, R.id.tv_count));
        opinion.findViewById(R.id.tv_sure).performClick();
        // One note reaches the back-end with the message, the contact field and the logged-in
        // account's name. The screen then finishes.
        waitFor("the note", () -> backend.state().notes().size() == 1);
        BackendState.Note note = backend.state().notes().get(0);
        assertEquals("Great app, but the volume jumps: 50% -> 80%", note.message);
        assertEquals("alice@example.com", note.mail);
        assertEquals("alice", note.name);
        waitFor("the thanks", () -> opinion.isFinishing());
    }

    @Test
    public void j49_languageChosenKeptAndApplied() throws Exception {
        MainActivity main = loginAs("alice", "alice123");
        // nothing chosen: Chinese, the main screen's and the settings' text too
        assertEquals("音箱", text(main.findViewById(R.id.rb_speaker)));
        SettingActivity settings = gear(main);
        // All shown text and hints of the settings screen, with the account name removed, must
        // contain no Latin letter.
        String words = shown(settings.getWindow().getDecorView()).replace("alice", "");
        assertFalse(words, words.matches("(?s).*[A-Za-z].*"));
        assertEquals("语言", text(((ViewGroup) settings.findViewById(R.id.rl_language)).getChildAt(0)));
        LanguageActivity language = open(settings.findViewById(R.id.rl_language), LanguageActivity.class);
        assertTrue(((CheckBox) language.findViewById(R.id.cb_chinese)).isChecked());
        // The language screen checks cb_chinese and runs with the Simplified Chinese locale.
        assertEquals(Locale.SIMPLIFIED_CHINESE, language.getResources().getConfiguration().locale);
        // Choosing English stores the choice at once, and isZh then returns 1.
        language.findViewById(R.id.rl_english).performClick();
        assertEquals(1, LanguageUtils.isZh(app));

        settings = gear(main);
        words = shown(settings.getWindow().getDecorView());
        // \p{IsHan} matches any Han character, so no Chinese may remain on the new settings
        // screen.
        assertFalse(words, words.matches("(?s).*\\p{IsHan}.*"));
        assertEquals("Language", text(((ViewGroup) settings.findViewById(R.id.rl_language)).getChildAt(0)));
        language = open(settings.findViewById(R.id.rl_language), LanguageActivity.class);
        assertTrue(((CheckBox) language.findViewById(R.id.cb_english)).isChecked());
        assertFalse(((CheckBox) language.findViewById(R.id.cb_chinese)).isChecked());
        assertEquals(Locale.ENGLISH, language.getResources().getConfiguration().locale);
        // Screens started after the change come up in English too.
        assertEquals("Speakers", text(start(MainActivity.class).findViewById(R.id.rb_speaker)));
        assertEquals("Log in", text(start(LoginActivity.class).findViewById(R.id.btn_login)));

        // Choosing Chinese again switches newly started screens back.
        language.findViewById(R.id.rl_chinese).performClick(); // 中文 again
        assertEquals("登录", text(start(LoginActivity.class).findViewById(R.id.btn_login)));
    }

    /** The text and hints of the shown views under v. */
    private static String shown(View v) {
        // Depth first, gathers the text and then the hint of every shown TextView, including
        // subclasses such as buttons and edit texts. A null hint adds an empty string.
        StringBuilder words = new StringBuilder();
        if (v instanceof TextView && v.isShown()) {
            TextView t = (TextView) v;
            words.append(t.getText()).append(' ').append(t.getHint() == null ? "" : t.getHint()).append(' ');
        }
        // The instanceof test is part of the loop condition, so views that are not groups skip the
        // loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            words.append(shown(((ViewGroup) v).getChildAt(i)));
        }
        return words.toString();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
