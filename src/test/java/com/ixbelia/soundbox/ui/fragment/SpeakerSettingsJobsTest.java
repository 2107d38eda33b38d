/*
 * Drives a speaker's settings screens end to end under Robolectric: each test opens the main
 * activity, goes to the Kitchen speaker's screen and taps one function, then acts on the
 * fragments, dialogs and popups that open. Results are checked on both sides: the SpeakerServer
 * records the messages and state it receives, and the back-end's device state records names,
 * configs and ownership. Most checks poll through waitFor, because replies arrive off the main
 * thread. The main and speakerScreen fields are set only by openKitchen, so each test calls it
 * before any helper that uses them.
 */
package com.ixbelia.soundbox.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.ChannelSelectActivity;
import com.ixbelia.soundbox.ui.activity.ChannelShowActivity;
import com.ixbelia.soundbox.ui.activity.MainActivity;
import com.ixbelia.soundbox.ui.activity.MusicPlayerActivity;
import com.ixbelia.soundbox.ui.view.ColorView;
import com.ixbelia.soundbox.ui.view.wheelview.WheelView;


import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.speaker.SpeakerServer;

/**
 * A speaker's settings from the launcher with alice's saved account (main screen, Speakers tab, the speaker, its
 * function list), against the stand-in speaker and back-end: attributes, SD card, sleep timer, alarms, light,
 * channels, firmware and factory reset.
 */
public class SpeakerSettingsJobsTest extends SpeakerTestBase {
    /**
     * Set by openKitchen and read by shown, screen, function and back; it is null until
     * openKitchen has run.
     */
    private MainActivity main;
    private SongBoxMainFragment speakerScreen;

    /** Kitchen (alice's) on the LAN, the app started with alice's saved account, Kitchen's screen open. */
    private SpeakerServer openKitchen() throws Exception {
        // The speaker is registered before mainScreen is called, so the app can find it when it
        // starts.
        SpeakerServer kitchen = speaker("5C0000000001", 1, 1, "Kitchen");
        main = mainScreen();
        speakerScreen = openSpeaker(main, "Kitchen");
        return kitchen;
    }

    private TextView shown(String text) {
        return shown(main, text);
    }

    private <T extends Fragment> T screen(Class<T> cls) throws Exception {
        return screen(main, cls);
    }

    /** Taps that function of the speaker's list (scrolled to it). */
    private void function(String name) throws Exception {
        // The click runs without idling the main looper; the later screen or waitFor calls give
        // queued work time to run.
        function(speakerScreen, name).performClick();
    }

    /**
     * Idling the main looper after the click runs the work the click posted, such as fragment
     * transactions and dialogs, so the next lookup finds what it opened.
     */
    private static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only sets the text and does not idle, because typing posts nothing the test needs; the later
     * click does the idling.
     */
    private static void type(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    /**
     * Starts the request and waits at most 20000 ms for its thread, then returns the call either
     * way, so the caller's isSuccess check decides whether it finished well.
     */
    private static <T extends IHTAPIBase> T run(T call) throws InterruptedException {
        call.startSearch();
        call.join(20000);
        return call;
    }

    /**
     * Presses back on the activity and idles, so the fragment pop is complete before the next
     * assertion.
     */
    private void back() {
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void j16_renameBootPlayLanguageAndWifiPasswordOfASpeaker() throws Exception {
        final SpeakerServer kitchen = openKitchen();
        function("Attribute");
        final AttributeFragment attributes = screen(AttributeFragment.class);
        // The name arrives from the back-end, so the test polls until the attributes screen shows
        // it; the MAC check below can be read right away.
        waitFor("its name from the back-end", () -> "Kitchen".equals(text(attributes, R.id.tv_name)));
        assertEquals("5C0000000001", text(attributes, R.id.tv_mac));

        click(attributes, R.id.rl_name);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_name)).setText("Living room");
        // Confirming the rename has three effects, checked in order: the back-end's device name,
        // message 610 reaching the speaker, and the speaker screen's title.
        rename.findViewById(R.id.btn_yes).performClick();
        waitFor("renamed on the back-end", () -> "Living room".equals(backend.state().device("5C0000000001").dname));
        waitFor("told to re-read its config", () -> kitchen.received(610) != null);
        waitFor("its screen's title", () -> "Living room".equals(text(speakerScreen, R.id.tv_title)));
        assertEquals("Living room", text(attributes, R.id.tv_name));

        click(attributes, R.id.opt_boot);
        // Confirming the boot-play dialog's positive button must both show "no" and store 0 under
        // onbootplay on the back-end.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("boot-play off", () -> main.getString(R.string.no).equals(text(attributes, R.id.tv_bootValue)));
        assertEquals(0, backend.state().device("5C0000000001").configs.get("onbootplay"));

        // The language must be read from the speaker before tapping, otherwise the later read-back
        // could match a value that was never refreshed.
        waitFor("its language read", () -> main.getString(R.string.lan_en).equals(text(attributes, R.id.tv_language)));
        click(attributes, R.id.rl_language);
        final LanguageFragment language = screen(LanguageFragment.class);
        click(language, R.id.rl_chinese);
        waitFor("Chinese on the speaker", () -> kitchen.langid() == 1);
        // Both the attributes row and the language screen's Chinese checkbox must show the change,
        // so the screen reflects the speaker's reply and not only the tap.
        waitFor("read back", () -> main.getString(R.string.Lan_Ch).equals(text(attributes, R.id.tv_language))
                && ((CheckBox) language.getView().findViewById(R.id.cb_chinese)).isChecked());
        // Back pops the language screen, leaving the attributes screen on top for the password
        // step.
        back();

        click(attributes, R.id.rl_change_pwd);
        ChangeWifiPwdFragment password = screen(ChangeWifiPwdFragment.class);
        type(password, R.id.et_original2, "new-pass-1");
        type(password, R.id.et_confirm, "new-pass-1");
        click(password, R.id.tv_sure);
        // The new password is matched on the speaker first; the success toast and the screen
        // closing (isAdded false) come after.
        waitFor("set on the speaker", () -> "new-pass-1".equals(kitchen.wifiPassword()));
        waitFor("done", () -> main.getString(R.string.success).equals(lastToast()));
        assertFalse(password.isAdded());
    }

    /** The name of the song the speaker is on, or null. */
    private static String playing(SpeakerServer s) {
        // A negative index means nothing is playing; otherwise the name is read from the playlist
        // entry at that index, for example index 1 of three gives the second song's name.
        return s.index() < 0 ? null : s.playlist().get(s.index()).get("name").getAsString();
    }

    @Test
    public void j17_sdCardSongsListedOnePlayedOneDeleted() throws Exception {
        final SpeakerServer kitchen = openKitchen();
        function("SDcard");
        final SDCardFragment sd = screen(SDCardFragment.class);
        final RecyclerView rows = (RecyclerView) sd.getView().findViewById(R.id.recycle);
        // Polls until the adapter holds exactly three rows and the third song's text is on screen,
        // so the list is both loaded and drawn.
        waitFor("its songs", () -> rows.getAdapter().getItemCount() == 3 && shown("SD song 3") != null);

        // The first tap opens Manage mode and its popup; Play with no song ticked must give the
        // play_select toast, and the second tap leaves Manage so a row tap plays a song.
        click(sd, R.id.btn_manager); // Play with nothing selected, then leave Manage
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_play).performClick();
        assertEquals(main.getString(R.string.play_select), lastToast());
        click(sd, R.id.btn_manager);
        row(shown("SD song 2")).performClick();
        // A row tap starts MusicPlayerActivity through an intent; the test starts that activity
        // itself from the captured intent before checking the speaker.
        start(MusicPlayerActivity.class, waitForStarted(MusicPlayerActivity.class)); // the app opens its player
        waitFor("played on the speaker",
                () -> "SD song 2".equals(playing(kitchen)) && "playing".equals(kitchen.status()));

        row(shown("SD song 1")).findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // The delete is confirmed in the dialog, then the speaker's SD list must drop from 3 to 2
        // before the row is expected to vanish from the adapter.
        waitFor("deleted on the speaker", () -> kitchen.sdcard().size() == 2);
        waitFor("its row gone", () -> rows.getAdapter().getItemCount() == 2 && shown("SD song 1") == null);
    }

    /** The row at that position of the RecyclerView of that id, once laid out. */
    private static View rowAt(Fragment f, int id, final int position) throws Exception {
        final RecyclerView rows = (RecyclerView) f.getView().findViewById(id);
        // A RecyclerView makes holders only after layout, so this polls until the holder at that
        // adapter position exists and returns its item view.
        waitFor("row " + position, () -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The time left the sleep-timer screen shows under the 5-minute row ("" when hidden). */
    private static String timeLeft(Fragment timer) throws Exception {
        // Position 1 is the 5-minute row; returning "" when the label is hidden makes the callers'
        // regex checks fail, so they keep polling.
        TextView left = (TextView) rowAt(timer, R.id.rv_timer, 1).findViewById(R.id.tv_timeleft);
        return left.isShown() ? left.getText().toString() : "";
    }

    @Test
    public void j18_sleepTimerSetShownCountingAndCancelled() throws Exception {
        final SpeakerServer kitchen = openKitchen();
        function("TIMER");
        TimerAddFragment timer = screen(TimerAddFragment.class);
        // Row 1 is chosen and confirmed; the speaker must then hold one timer with alltime 300,
        // which is 5 minutes times 60 seconds.
        rowAt(timer, R.id.rv_timer, 1).performClick(); // 5 minutes
        click(timer, R.id.tv_sure);
        waitFor("set on the speaker", () -> kitchen.timers().size() == 1);
        assertEquals(300, kitchen.timers().get(0).get("alltime").getAsInt());
        assertFalse(timer.isAdded());

        function("TIMER");
        final TimerAddFragment shown = screen(TimerAddFragment.class);
        // Matches any time from 04:00 to 05:00, because the first reading may come before or after
        // the first tick.
        waitFor("time left", () -> timeLeft(shown).matches("0(4:[0-5][0-9]|5:00)"));
        final String first = timeLeft(shown);
        // A second reading must be within 04:00–04:59 and differ from the first, which shows the
        // label is counting down and is not stuck on a fixed value.
        waitFor("counting down", () -> timeLeft(shown).matches("0(4:[0-5][0-9])") && !first.equals(timeLeft(shown)));

        // Row 0 becomes the cancel row once a timer runs; its label must read cancle_sleep before
        // it is confirmed.
        rowAt(shown, R.id.rv_timer, 0).performClick();
        assertEquals(main.getString(R.string.cancle_sleep),
                ((TextView) rowAt(shown, R.id.rv_timer, 0).findViewById(R.id.tv_time)).getText().toString());
        click(shown, R.id.tv_sure);
        waitFor("cancelled on the speaker", () -> kitchen.timers().isEmpty());
        // Message 615 must carry timeIndex [0], the index of the only timer, and the speaker's
        // timer list must be empty.
        assertEquals("[0]", kitchen.received(615).get("timeIndex").getAsString());
    }

    /** A favourite of alice's added and read by the app's own calls (as the favourite buttons do). */
    private void favourite(int type, long id, String title) throws Exception {
        // Both calls must finish with success, so the favourite exists on the back-end and is
        // loaded in the app before any screen lists it.
        assertTrue(run(new IHTAPIUserFavorAdd(app, type, id, title, "", -1, null)).isSuccess());
        assertTrue(run(new IHTAPIUserFavorGet(app)).isSuccess());
    }

    @Test
    public void j19_alarmAddedWithRepeatDaysAndContentShownEditedPreviewedAndDeleted() throws Exception {
        // The preview player needs media info for the song URL; 200000 ms is 200 seconds, which
        // the preview shows as 03:20.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(backend.baseUrl() + "/media/101.mp3"),
                new ShadowMediaPlayer.MediaInfo(200000, 0));
        final SpeakerServer kitchen = openKitchen();
        favourite(1, 101, "Morning Light");
        function("CLOCK");
        final ClockFragment clocks = screen(ClockFragment.class);
        click(clocks, R.id.iv_setting);
        ClockAddFragment add = screen(ClockAddFragment.class);
        ((WheelView) add.getView().findViewById(R.id.wv_hour)).setCurrentItem(7);

        // In the repeat popup, items 1 and 2 are ticked; the summary must show work_day entries 1
        // and 2, and the alarm's repeat array later holds 1 at indexes 1 and 2.
        click(add, R.id.rl_repetition); // Monday and Tuesday
        View days = shadowOf(app).getLatestPopupWindow().getContentView();
        ListView rows = (ListView) days.findViewById(R.id.lv);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        days.findViewById(R.id.btn_confirm).performClick();
        String[] day = main.getResources().getStringArray(R.array.work_day);
        assertEquals("[" + day[1] + ", " + day[2] + "]", text(add, R.id.tv_repetition));

        click(add, R.id.rl_content);
        ClockSimpleContentFragment content = screen(ClockSimpleContentFragment.class);
        // Row 0 of the content list opens the favourite's preview screen, titled with the
        // favourite's name.
        rowAt(content, R.id.simple_recycle, 0).performClick();
        final ClockSelectorFragment preview = screen(ClockSelectorFragment.class);
        assertEquals("Morning Light", text(preview, R.id.tv_title));
        ((SeekBar) preview.getView().findViewById(R.id.sb_seek)).setProgress(25);
        // Play may not be ready when first tapped, so each poll taps again until the play button
        // reports selected.
        waitFor("ready to preview", () -> {
            click(preview, R.id.iv_play);
            return preview.getView().findViewById(R.id.iv_play).isSelected();
        });
        // Seek progress 25 of 200 seconds is 50 seconds, so the preview must show 00:50–00:59 out
        // of 03:20; the alarm's start of 50 below comes from the same value.
        waitFor("previewed from 0:50", () -> text(preview, R.id.tv_time).matches("00:5[0-9]/03:20"));
        click(preview, R.id.btn_confirm);
        waitFor("its content", () -> "Morning Light".equals(text(add, R.id.tv_content)));
        // Confirming the preview returns to the content list, not to the alarm form; back removes
        // that list so the form is on top again.
        back(); // from the list of songs
        assertFalse(content.isAdded());

        click(add, R.id.btn_confirm);
        waitFor("added on the speaker", () -> kitchen.clocks().size() == 1);
        JsonObject alarm = kitchen.clocks().get(0);
        // Hour wheel item 7 gives 07; the minute wheel is not touched and the test expects 30;
        // only the hour and minute are checked.
        assertTrue(alarm.get("time").getAsString().startsWith("07:30:"));
        assertEquals("[0,1,1,0,0,0,0]", alarm.get("repeat").toString());
        assertEquals(backend.baseUrl() + "/media/101.mp3", alarm.get("url").getAsString());
        assertEquals(50, alarm.get("start").getAsInt());
        assertEquals(90, alarm.get("end").getAsInt());
        // After a confirm that succeeds, the add form is removed and the new alarm shows as 07:30
        // in the clock list.
        waitFor("shown", () -> shown("07:30") != null && !add.isAdded());

        row(shown("07:30")).performClick();
        ClockAddFragment edit = screen(ClockAddFragment.class);
        assertEquals("Morning Light", text(edit, R.id.tv_content));
        ((WheelView) edit.getView().findViewById(R.id.wv_hour)).setCurrentItem(8);
        click(edit, R.id.btn_confirm);
        // Editing the same alarm must change its time in place: it still counts as one alarm, now
        // at 08:30.
        waitFor("edited on the speaker", () -> kitchen.clocks().get(0).get("time").getAsString().startsWith("08:30:"));
        waitFor("edit shown", () -> shown("08:30") != null);
        assertEquals(1, kitchen.clocks().size());

        // The row's checkbox switches the alarm off on the speaker (enable 0) without removing it.
        row(shown("08:30")).findViewById(R.id.cb).performClick();
        waitFor("switched off", () -> kitchen.clocks().get(0).get("enable").getAsInt() == 0);

        // A long press opens the delete dialog; confirming it must empty the speaker's alarms and
        // remove the row.
        row(shown("08:30")).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        waitFor("deleted on the speaker", () -> kitchen.clocks().isEmpty());
        waitFor("row gone", () -> shown("08:30") == null);

        // another phone adds an alarm, then deletes it while this one edits it: the refused edit keeps its
        // song and days, so it can be sent again
        FplayDevice other = FplayDeviceMng.getInstance().getDeviceByDid(kitchen.did());
        // A second device object for the same speaker adds an alarm directly, and cmdShowClock
        // makes the app list it.
        other.cmdStartClock("06:15:00", backend.baseUrl() + "/media/101.mp3", "Morning Light", new int[7], 0, 40, true, -1);
        waitFor("added elsewhere", () -> kitchen.clocks().size() == 1);
        other.cmdShowClock();
        waitFor("listed", () -> shown("06:15") != null);
        row(shown("06:15")).performClick();
        ClockAddFragment refused = screen(ClockAddFragment.class);
        other.cmdRemoveClock(new int[] {0});
        waitFor("deleted elsewhere", () -> kitchen.clocks().isEmpty());
        // Two rounds with the toast reset each time show that the form stays open after a refused
        // edit and can send again, getting the same refusal.
        for (int round = 0; round < 2; round++) {
            ShadowToast.reset();
            click(refused, R.id.btn_confirm);
            waitFor("refused", () -> "no such alarm".equals(lastToast()));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the colour wheel's pixels are drawn
    public void j20_lightSwitchedColouredPutInAModeAndACustomColourSaved() throws Exception {
        final SpeakerServer kitchen = openKitchen();
        function("Light");
        final LightFragment light = screen(LightFragment.class);
        // The screen reads the light's state first (message 625); switching before that read could
        // have its result overwritten.
        waitFor("its state read", () -> kitchen.received(625) != null);
        click(light, R.id.cb_light);
        waitFor("switched on", () -> kitchen.light().get("On").getAsInt() == 1);

        click(light, R.id.rl_color);
        // Tile 2 of the colour grid is tapped; the speaker's R, G and B must then equal the
        // channels of that tile's colour value.
        rowAt(screen(ColorLightFragment.class), R.id.recycle, 2).performClick();
        final int colour = -12779971; // the third tile's
        waitFor("coloured", () -> kitchen.light().get("R").getAsInt() == Color.red(colour)
                && kitchen.light().get("G").getAsInt() == Color.green(colour)
                && kitchen.light().get("B").getAsInt() == Color.blue(colour));
        back();
        final View swatch = light.getView().findViewById(R.id.v_color);
        // Back returns to the light screen, whose swatch must show the same colour as read back
        // from the speaker.
        waitFor("its colour read back", () -> ((ColorDrawable) swatch.getBackground()).getColor() == colour);

        RadioGroup modes = (RadioGroup) light.getView().findViewById(R.id.rg_mode);
        // Child 1 of the mode group must set the speaker's light type to 1.
        modes.getChildAt(1).performClick(); // Breathing
        waitFor("a mode", () -> kitchen.light().get("type").getAsInt() == 1);

        click(light, R.id.rl_custom);
        CustomColorFragment custom = screen(CustomColorFragment.class);
        click(custom, R.id.color2);
        View wheel = custom.getView().findViewById(R.id.iv_rgb);
        // A touch-down at 80% of the wheel's width and half its height picks a colour into the
        // selected color2 view; the view must be laid out, with a nonzero size.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() * 0.8f,
                wheel.getHeight() / 2f, 0));
        final int picked = ((ColorView) custom.getView().findViewById(R.id.color2)).getCircleColor();
        // The picked colour must differ from -1, which shows the touch changed the view's colour.
        assertTrue(picked != -1);
        click(custom, R.id.btn_confirm);
        assertFalse(custom.isAdded());

        LinearLayout saved = (LinearLayout) light.getView().findViewById(R.id.ll_user_color);
        // Confirming adds exactly one swatch to the saved colours row; tapping it sends message
        // 627, whose first rgbs entry must rebuild the picked colour.
        assertEquals(1, saved.getChildCount());
        saved.getChildAt(0).performClick();
        waitFor("the custom colour on the speaker", () -> kitchen.received(627) != null);
        JsonObject rgb = kitchen.light().getAsJsonArray("rgbs").get(0).getAsJsonObject();
        assertEquals(Color.rgb(rgb.get("R").getAsInt(), rgb.get("G").getAsInt(), rgb.get("B").getAsInt()), picked);
        assertEquals(250, kitchen.light().get("time").getAsInt());
    }

    /** The "more" sheet of the channel row showing that title, and its button of that id tapped. */
    private void channelMore(String title, int button) {
        // Opens that row's more popup and taps the button of that id in the popup's content.
        row2(shown(title)).findViewById(R.id.iv_more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(button).performClick();
    }

    /** The ListView row holding v. */
    private static View row2(View v) {
        // Walks up the parents until the direct child of a ListView is reached; the view must lie
        // inside a ListView.
        while (!(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void j15_channelPresetPlayedEditedWithASongListAndShown() throws Exception {
        // Encodes HTTP requests the way Android does, so the quoted preset string reaches the
        // back-end as the app sends it.
        encodeHttpAsAndroid(); // the presets go to the back-end quoted
        final SpeakerServer kitchen = openKitchen();
        favourite(2, 1, "Top Hits"); // a song list of the catalogue
        function("Channel");
        ChannelFragment channels = screen(ChannelFragment.class);
        // no presets yet: the hot list's sections (the app's language is Chinese until set)
        waitFor("the presets", () -> shown("Hot 20") != null && shown("New songs chart") != null);
        final View first = row2(shown("Hot 20"));
        ((ListView) channels.getView().findViewById(R.id.lv)).performItemClick(first, 1, 1);
        waitFor("played on the speaker", () -> kitchen.channel() == 1);
        waitFor("shown playing", () -> first.findViewById(R.id.iv_play).isShown());

        channelMore("Hot 20", R.id.btn_select);
        ChannelSelectActivity select = start(ChannelSelectActivity.class, waitForStarted(ChannelSelectActivity.class));
        final ViewPager pages = (ViewPager) select.findViewById(R.id.viewpage);
        // Polls until the pager has its adapter with five pages; page 2 holds the song lists.
        waitFor("the content pages", () -> pages.getAdapter() != null && pages.getAdapter().getCount() == 5);
        pages.setCurrentItem(2); // song lists
        shadowOf(Looper.getMainLooper()).idle();
        View topHits = row2(findText(select.getWindow().getDecorView(), "Top Hits"));
        ListView lists = (ListView) topHits.getParent();
        // Selecting the list item finishes the select activity and changes the back-end's
        // songlist; its first entry, 2:1, matches the favourite's type 2 and id 1.
        lists.performItemClick(topHits, lists.getPositionForView(topHits), 0);
        assertTrue(select.isFinishing());
        waitFor("changed on the back-end",
                () -> "2:1;10:32;10:33".equals(backend.state().device("5C0000000001").configs.get("songlist")));
        // Messages 11 and 610 must both reach the speaker, and the preset list must refresh before
        // leaving the screen.
        waitFor("the speaker told", () -> kitchen.received(11) != null && kitchen.received(610) != null);
        waitFor("the presets read again", () -> shown("Top Hits") != null); // before leaving, as a user sees it

        // Reopening the channel screen reads the presets again, now with Top Hits in place of Hot
        // 20.
        back(); // the presets again, as the back-end has them now
        function("Channel");
        screen(ChannelFragment.class);
        waitFor("the new preset", () -> shown("Top Hits") != null && shown("New songs chart") != null);
        channelMore("Top Hits", R.id.btn_show);
        Intent show = waitForStarted(ChannelShowActivity.class);
        // The show action starts ChannelShowActivity with channel_show_type 2; the test starts it
        // from that intent.
        assertEquals(2, show.getIntExtra("channel_show_type", 0));
        final ChannelShowActivity songs = start(ChannelShowActivity.class, show);
        waitFor("its songs", () -> findText(songs.getWindow().getDecorView(), "Paper Moon") != null);
        Button manage = (Button) songs.findViewById(R.id.btn_manager);
        // Two taps go into manage mode and out again; the button must then show its Management
        // label.
        manage.performClick(); // into manage mode and out again
        manage.performClick();
        assertEquals(songs.getString(R.string.Management), manage.getText().toString());
    }

    /** A dialog shown (now or before) whose content holds a view of that id, or null. */
    private static Dialog dialogWith(int id) {
        // Takes the first match in ShadowDialog's list, which also keeps dismissed dialogs, so
        // callers check isShowing themselves.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void j21_firmwareUpdateFoundAndStartedWithItsProgressThenFactoryReset() throws Exception {
        final SpeakerServer kitchen = openKitchen();
        function("Upgrade");
        // The offer dialog is found by its btn_up view; tapping it must send the speaker the
        // firmware URL.
        waitFor("an update offered", () -> dialogWith(R.id.btn_up) != null && dialogWith(R.id.btn_up).isShowing());
        dialogWith(R.id.btn_up).findViewById(R.id.btn_up).performClick();
        waitFor("started on the speaker",
                () -> kitchen.firmwareUrl().equals(backend.baseUrl() + "/firmware/1.0.0.bin"));
        waitFor("its progress", () -> dialogWith(R.id.numberbar) != null && dialogWith(R.id.numberbar).isShowing());
        final TextView phase = (TextView) dialogWith(R.id.numberbar).findViewById(R.id.tv_title);
        waitFor("updated", () -> dialogWith(R.id.tv_msg) != null
                && main.getString(R.string.DONE_UPDATE_SUCCESS_JUST_INJOY)
                .equals(((TextView) dialogWith(R.id.tv_msg).findViewById(R.id.tv_msg)).getText().toString()));
        // The progress dialog's title must end on tips_updating, and it must be closed once the
        // success message shows.
        assertEquals(main.getString(R.string.tips_updating), phase.getText().toString()); // downloaded, then installed
        assertFalse(dialogWith(R.id.numberbar).isShowing());

        function("Restire factory settings");
        // Cancel first: after running 1000 ms the owner is still 1 and message 619 was never
        // received; confirm then sends 619 and clears the owner to 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        runFor(1000);
        assertEquals(1, backend.state().device("5C0000000001").owner);
        assertNull(kitchen.received(619));
        function("Restire factory settings");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        waitFor("reset and unbound", () -> kitchen.received(619) != null
                && backend.state().device("5C0000000001").owner == 0);
        // After the reset, the speaker's screen is removed and the app goes back to the speakers
        // list.
        waitFor("back to the speakers", () -> !speakerScreen.isAdded());
    }

    @Test
    public void settingsRefuseAnEmptyNameUnmatchedOrShortPasswordsAndAnAlarmWithoutASong() throws Exception {
        final SpeakerServer kitchen = openKitchen();
        function("Attribute");
        final AttributeFragment attributes = screen(AttributeFragment.class);
        waitFor("its name", () -> "Kitchen".equals(text(attributes, R.id.tv_name)));
        click(attributes, R.id.rl_name);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_name)).setText("");
        // An empty name gives format_error and is never sent, so the back-end still has Kitchen.
        rename.findViewById(R.id.btn_yes).performClick();
        assertEquals(main.getString(R.string.format_error), lastToast());
        assertEquals("Kitchen", backend.state().device("5C0000000001").dname);

        click(attributes, R.id.rl_change_pwd);
        ChangeWifiPwdFragment password = screen(ChangeWifiPwdFragment.class);
        type(password, R.id.et_original2, "new-pass-1");
        type(password, R.id.et_confirm, "new-pass-2");
        // Different entries are refused in the app with pwd_dismatch; a matching short password is
        // refused by the speaker, so the old 12345678 stays and the screen stays open.
        click(password, R.id.tv_sure);
        assertEquals(main.getString(R.string.pwd_dismatch), lastToast());
        type(password, R.id.et_original2, "short");
        type(password, R.id.et_confirm, "short");
        click(password, R.id.tv_sure);
        waitFor("refused by the speaker",
                () -> main.getString(R.string.Password_length_should_lager_than_eight).equals(lastToast()));
        assertEquals("12345678", kitchen.wifiPassword());
        assertTrue(password.isAdded());
        // Two backs pop the password and attribute screens, leaving the function list for the
        // clock step.
        back();
        back();

        function("CLOCK");
        click(screen(ClockFragment.class), R.id.iv_setting);
        // Confirming a new alarm with no song gives Pleaseselectasong, and message 603 never
        // reaches the speaker.
        click(screen(ClockAddFragment.class), R.id.btn_confirm);
        assertEquals(main.getString(R.string.Pleaseselectasong), lastToast());
        assertNull(kitchen.received(603));
    }

    @Test
    public void aSpeakerOnTheLatestFirmwareIsToldItNeedsNoUpdate() throws Exception {
        // The back-end's firmware version is set to 0.9.0 before the app starts, so the upgrade
        // check expects to find nothing newer.
        backend.state().setFirmwareVersion("0.9.0");
        final SpeakerServer kitchen = openKitchen();
        function("Upgrade");
        waitFor("no update needed",
                () -> dialogWith(R.id.btn_confirm) != null && dialogWith(R.id.btn_confirm).isShowing());
        // Only the confirm dialog shows; no offer dialog with btn_up exists and message 601 never
        // reaches the speaker.
        assertNull(dialogWith(R.id.btn_up));
        assertNull(kitchen.received(601));
    }
}
