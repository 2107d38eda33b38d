/*
 * Player screen bound to the player service through mBinder, which comes from HTBaseActivity. The
 * launch intent is stored in mPending, and applyPending hands it to the service only once the
 * binding exists: the first MESSAGE_GET_POSITION poll triggers it, and a new intent triggers it
 * directly when the screen is already bound. For a speaker that is already the service's device,
 * applyPending first asks for the speaker's list and goes on when message 2058 arrives. From then
 * on PlayerHandler follows the service's reports of progress, state, volume and song changes,
 * while the buttons, seek bars and lyric view send commands back through mBinder.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.lyric.LyricObject;
import com.ixbelia.soundbox.player.IfLrcView;
import com.ixbelia.soundbox.player.PlayerStatus;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.PlayerSongMenulWindow;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.XSharedParamManager;

import org.json.JSONArray;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 播放界面: plays what the intent brings (a song, or a list from an index) on the phone (PLAY_TYPE 2)
 * or a speaker (3, DEVICE_ID), and controls the player: play/pause, previous/next, seek, play mode,
 * volume, lyrics and the queue. Without a song in the intent it shows what is playing.
 */
public class MusicPlayerActivity extends HTBaseActivity implements View.OnClickListener {
    /**
     * Codes for queue row actions handled in PlayerHandler, with the row index in arg1; they are
     * kept apart from the service's numeric codes.
     */
    private static final int MESSAGE_QUEUE_PLAY = 0x1003;
    private static final int MESSAGE_QUEUE_DELETE = 0x1004;
    /**
     * Indexed by the play mode 0..2; MODE_NAMES follows the same order.
     */
    private static final int[] MODE_ICONS = {R.drawable.icon_box_single, R.drawable.icon_box_loop,
            R.drawable.icon_box_random};
    private static final int[] MODE_NAMES = {R.string.single_loop, R.string.all_loop, R.string.all_random};

    private TextView tvTitle, tvSinger, tvCurrent, tvTotal;
    private ImageView ivPoster, ivPlay, ivPlayMode;
    private SeekBar sbProgress, sbVolume;
    private LrcView lrcView;
    private PlayerSongMenulWindow menuWindow;
    private Handler mPlayerHandler;
    /**
     * True while the user drags the progress bar, so position reports do not move it under the
     * finger.
     */
    private boolean isSeeking;
    /**
     * Set by the first applyPending after binding, so later polls apply only an intent that is
     * newly pending.
     */
    private boolean mApplied;

    /**
     * The intent still to be given to the service, or null when there is nothing to apply.
     */
    private Intent mPending;
    /** The intent whose songs wait for the speaker's list. */
    private Intent mListWait;
    /**
     * Taken from the current intent; -1 means none was given, and then playSong uses the service's
     * own play type and device.
     */
    private int mPlayType = -1;
    private long mDeviceId = -1;
    /**
     * Index into MODE_ICONS and MODE_NAMES, also saved as the loop type.
     */
    private int mPlayMode;
    /**
     * The lyric source last loaded. It stops the same lyrics from being parsed or fetched twice
     * and lets late downloads for older songs be dropped.
     */
    private String mLrcSource;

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
        setContentView(R.layout.activity_music_player);
        setTitle(MODE_TEXT, "");
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvSinger = (TextView) findViewById(R.id.tv_singer);
        ivPoster = (ImageView) findViewById(R.id.iv_poster);
        tvCurrent = (TextView) findViewById(R.id.tv_current_time);
        tvTotal = (TextView) findViewById(R.id.tv_total_time);
        ivPlay = (ImageView) findViewById(R.id.iv_play);
        ivPlayMode = (ImageView) findViewById(R.id.iv_playmode);
        sbProgress = (SeekBar) findViewById(R.id.sb_progress);
        sbVolume = (SeekBar) findViewById(R.id.sb_volume);
        lrcView = new LrcView(this);
        ((FrameLayout) findViewById(R.id.fl_lrc)).addView(lrcView);
        lrcView.setListener(new IfLrcView.OnSeekToListener() {
            @Override
            public void onLrcSeeked(int time) {
                if (mBinder != null) {
                    // Lyric times are in milliseconds and the player's positions are in seconds,
                    // as on the progress bar, so 83500 seeks to 83.
                    mBinder.seekTo(time / 1000);
                }
            }

            @Override
            public void onScrollToX(int actual_x) {
            }
        });

        ivPlay.setOnClickListener(this);
        ivPlayMode.setOnClickListener(this);
        findViewById(R.id.iv_last).setOnClickListener(this);
        findViewById(R.id.iv_next).setOnClickListener(this);
        findViewById(R.id.iv_list).setOnClickListener(this);
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only the time label follows the drag; the player seeks once, when the finger
                    // is lifted.
                    tvCurrent.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeeking = false;
                if (mBinder != null) {
                    mBinder.seekTo(seekBar.getProgress());
                }
            }
        });
        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mBinder != null) {
                    // Play type 2 is the phone, the same value as the intent's PLAY_TYPE.
                    if (mBinder.getPlayType() == 2) {
                        // on the phone the bar is the music stream's volume, as the volume keys
                        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                        // The bar runs 0..100. A bar value of 50 with a stream maximum of 15 gives
                        // 50 * 15 / 100 = 7 in integer division.
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress()
                                * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, 0);
                    }
                    // The service gets the 0..100 value in every case, including a speaker.
                    mBinder.setVolume(seekBar.getProgress());
                }
            }
        });
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The bar starts from the phone's music volume scaled to 0..100, so 7 of 15 gives 46; a
        // volume report (2054) replaces it later.
        sbVolume.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100
                / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mPlayMode = new XSharedParamManager(this).getLoopType();
        // The modulo stops an out-of-range stored mode from indexing past the icons.
        ivPlayMode.setImageResource(MODE_ICONS[mPlayMode % MODE_ICONS.length]);

        mPlayerHandler = new PlayerHandler();
        // Only records the intent; nothing is played until the service is bound.
        readIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new launch.
        setIntent(intent);
        readIntent(intent);
        // When the screen is not bound yet, the first poll after binding applies the intent
        // instead.
        if (mBinder != null) {
            applyPending();
        }
    }

    /** The service reports to this activity's handler, which also runs the position polling. */
    @Override
    protected void startBindPlayerService(Handler handler) {
        // Whatever handler the base passes is replaced with mPlayerHandler.
        super.startBindPlayerService(mPlayerHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // HTBaseActivity binds in onStart and unbinds in onPause: after a pause without a stop
        // (a new intent for this singleTop screen) the binding is made again here.
        if (conn == null) {
            startBindPlayerService(mPlayerHandler);
        }
    }

    private void readIntent(Intent intent) {
        // An intent with songs, or with a positive play type, becomes pending. A bare launch
        // leaves mPending null, so applyPending only shows the current song.
        mPlayType = intent.getIntExtra("PLAY_TYPE", -1);
        mDeviceId = intent.getLongExtra("DEVICE_ID", -1);
        boolean hasSong = intent.hasExtra("SONG_INFO") || intent.hasExtra("SONG_LIST_JSON_STR");
        mPending = hasSong || mPlayType > 0 ? intent : null;
    }

    /** Hands the intent's device, songs and index to the player service and starts the song. */
    private void applyPending() {
        // Cleared before any other work, so a repeated poll cannot apply the same intent twice.
        Intent intent = mPending;
        mPending = null;
        if (intent == null) {
            showSong(mBinder.getCurrentSongInfo());
            return;
        }
        // True when this is the intent that was waiting for the speaker's list; on that pass,
        // clearing and the list query are skipped.
        boolean listed = intent == mListWait;
        mListWait = null;
        if (mPlayType > 0) {
            mBinder.setDevice(mPlayType, mDeviceId);
        }
        if (!intent.hasExtra("IS_CLEAR_SONG_LIST")) {
            // not MusicManager.putSong's: the notification's song is the one the service has
            showSong(mBinder.getCurrentSongInfo());
            return;
        }
        // Clearing happens only on the first pass, so the speaker's list received for the resumed
        // pass stays.
        if (!listed && intent.getBooleanExtra("IS_CLEAR_SONG_LIST", false)) {
            mBinder.clearPlayList();
        }
        // The single song comes first, followed by the list's songs that are not already present
        // by MusicSongInfo.equals. A bad list JSON keeps the songs parsed before the error.
        ArrayList<MusicSongInfo> songs = new ArrayList<MusicSongInfo>();
        MusicSongInfo song = null;
        if (intent.hasExtra("SONG_INFO")) {
            song = new MusicSongInfo();
            song.parse(intent.getStringExtra("SONG_INFO"));
            songs.add(song);
        }
        String listStr = intent.getStringExtra("SONG_LIST_JSON_STR");
        if (listStr != null) {
            try {
                JSONArray array = new JSONArray(listStr);
                for (int i = 0; i < array.length(); i++) {
                    MusicSongInfo info = new MusicSongInfo();
                    info.parse(array.getJSONObject(i));
                    if (!songs.contains(info)) {
                        songs.add(info);
                    }
                }
            } catch (Exception e) {
                LogUtils.d(MusicPlayerActivity.class, "bad song list: " + e);
            }
        }
        if (songs.isEmpty()) {
            showSong(mBinder.getCurrentSongInfo());
            return;
        }
        if (!listed && mPlayType == 3 && mBinder.getDid() == mDeviceId) {
            // The songs join the speaker's own list and are played by their index there, so that
            // list is asked for first; its arrival (2058) goes on here.
            mListWait = intent;
            mBinder.queryPlayList(mPlayType, mDeviceId);
            return;
        }
        mBinder.addPlayList(songs);
        // With no single song, the start is CUR_SONG_INDEX, and an index outside the list falls
        // back to 0; for example, 7 with 3 songs plays the first song.
        if (song == null) {
            int idx = intent.getIntExtra("CUR_SONG_INDEX", 0);
            song = songs.get(idx >= 0 && idx < songs.size() ? idx : 0);
        }
        // RES_INDEX picks which of the song's resources is played.
        playSong(song, intent.getIntExtra("RES_INDEX", 0));
    }

    /**
     * Plays one of the song's resources, falling back to the first when resIndex is out of range.
     * It uses the song's position in the service's list (-1 from indexOf when absent) and the
     * intent's device if one was given, otherwise the service's current one.
     */
    private void playSong(MusicSongInfo song, int resIndex) {
        if (song.reses.isEmpty()) {
            ToastSNS.show(this, R.string.none_song_info);
            return;
        }
        MusicResourceInfo res = song.reses.get(resIndex >= 0 && resIndex < song.reses.size() ? resIndex : 0);
        int index = mBinder.getPlayList().indexOf(song);
        int type = mPlayType > 0 ? mPlayType : mBinder.getPlayType();
        long did = mPlayType > 0 ? mDeviceId : mBinder.getDid();
        mBinder.setPlayIndex(index);
        mBinder.startMedia(res.url, song, res, index, type, did);
        showSong(song);
    }

    /**
     * A null song shows the placeholder texts. Lyrics always come from the first resource,
     * whichever resource is playing.
     */
    private void showSong(MusicSongInfo song) {
        if (song == null) {
            tvTitle.setText(R.string.none_song);
            tvSinger.setText(R.string.none_song_info);
            return;
        }
        tvTitle.setText(song.name);
        tvSinger.setText(song.singer);
        // The poster is replaced only when the song has one, so a song without a poster keeps the
        // previous picture.
        if (song.posters != null && !song.posters.isEmpty()) {
            x.image().bind(ivPoster, song.posters);
        }
        if (!song.reses.isEmpty()) {
            loadLyrics(song.reses.get(0).lrc);
        }
    }

    @Override
    public void onClick(View v) {
        if (mBinder == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_play:
                // Playing pauses and paused resumes; any other state starts the current song again
                // from its first resource.
                if (mBinder.getplaystatus() == PlayerStatus.PLAYER_STAT_PLAYING) {
                    mBinder.pauseMedia();
                } else if (mBinder.getplaystatus() == PlayerStatus.PLAYER_STAT_PAUSED) {
                    mBinder.resumeMedia();
                } else if (mBinder.getCurrentSongInfo() != null) {
                    playSong(mBinder.getCurrentSongInfo(), 0);
                }
                // The selected state follows whether the player is playing; message 2051 updates
                // it too.
                ivPlay.setSelected(mBinder.getplaystatus() == PlayerStatus.PLAYER_STAT_PLAYING);
                break;
            case R.id.iv_last:
                mBinder.getService().playLast();
                break;
            case R.id.iv_next:
                mBinder.getService().playNext();
                break;
            case R.id.iv_playmode:
                // Cycles 0, 1, 2, 0 and saves the mode, so the next time this screen starts it
                // reads the same mode.
                mPlayMode = (mPlayMode + 1) % MODE_ICONS.length;
                new XSharedParamManager(this).setLoopType(mPlayMode);
                mBinder.setPlayMode(mPlayMode);
                ivPlayMode.setImageResource(MODE_ICONS[mPlayMode]);
                ToastSNS.show(this, MODE_NAMES[mPlayMode]);
                break;
            case R.id.iv_list:
                showQueue();
                break;
        }
    }

    private void showQueue() {
        // The queue window is created once and reused. It gets mPlayerHandler, where the queue's
        // row codes are handled.
        if (menuWindow == null) {
            menuWindow = new PlayerSongMenulWindow(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuWindow.dismiss();
                    // Clearing the queue goes through a confirmation first.
                    if (v.getId() == R.id.btn_clear) {
                        showConfirmDialog();
                    }
                }
            }, mPlayerHandler);
        }
        menuWindow.refreshSongList(mBinder.getPlayList(), mBinder.getplayIndex());
        menuWindow.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void loadLyrics(final String lrc) {
        // The same source as last time (both null, or equal strings) means there is nothing to do.
        if (lrc == null ? mLrcSource == null : lrc.equals(mLrcSource)) {
            return;
        }
        mLrcSource = lrc;
        // The old lyrics are dropped at once, so a slow download never leaves the previous song's
        // lines on screen.
        lrcView.setLyrics(null);
        if (lrc == null || lrc.isEmpty()) {
            return;
        }
        // Text that does not start with http is parsed as the LRC itself; anything else is
        // downloaded.
        if (!lrc.startsWith("http")) {
            lrcView.setLyrics(parseLrc(lrc));
            return;
        }
        x.http().get(new RequestParams(lrc), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // A download whose source has since been replaced is dropped; a failed download
                // leaves the no-lyric text showing.
                if (lrc.equals(mLrcSource)) {
                    lrcView.setLyrics(parseLrc(result));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /** The timed lines of an LRC text ("[mm:ss.xx]words"), each ending where the next begins. */
    static List<LyricObject> parseLrc(String text) {
        List<LyricObject> list = new ArrayList<LyricObject>();
        // Matches [mm:ss] and [mm:ss.f] with any number of fraction digits, and also accepts a
        // colon in place of the dot.
        Pattern tag = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");
        for (String line : text.split("\r?\n")) {
            Matcher m = tag.matcher(line);
            List<Integer> times = new ArrayList<Integer>();
            int end = 0;
            // Only tags packed at the start of the line count, and a tag after the words ends the
            // scan. A line with several tags gives one entry per time.
            while (m.find() && m.start() == end) {
                // The fraction is read as milliseconds by padding or cutting it to three digits:
                // .5 gives 500, .45 gives 450 and .1234 gives 123.
                String frac = m.group(3) == null ? "0" : (m.group(3) + "00").substring(0, 3);
                // For example, [01:23.45] gives (60 + 23) * 1000 + 450 = 83450.
                times.add((Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 1000
                        + Integer.parseInt(frac));
                end = m.end();
            }
            for (int time : times) {
                LyricObject obj = new LyricObject();
                obj.begintime = time;
                // The words are the rest of the line after the last tag, trimmed; a line without
                // tags adds no entry.
                obj.lrc = line.substring(end).trim();
                int i = list.size();
                // Each entry is inserted after every entry whose time is not later, which keeps
                // the list sorted and equal times in file order.
                while (i > 0 && list.get(i - 1).begintime > time) {
                    i--;
                }
                list.add(i, obj);
            }
        }
        for (int i = 0; i < list.size(); i++) {
            LyricObject obj = list.get(i);
            // The last line lasts until Integer.MAX_VALUE, so its timeline is large but never
            // negative.
            obj.endtime = i + 1 < list.size() ? list.get(i + 1).begintime : Integer.MAX_VALUE;
            obj.timeline = obj.endtime - obj.begintime;
        }
        return list;
    }

    private static String formatTime(int seconds) {
        // 83 seconds gives 01:23 and 3600 gives 60:00, because hours are not split out.
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /** The service's reports (see PlayerService.sendMessageToActivity) and the queue window's rows. */
    class PlayerHandler extends MyHandler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_GET_POSITION:
                    // the first poll after the service is bound
                    if (mBinder != null && (!mApplied || mPending != null)) {
                        mApplied = true;
                        applyPending();
                    }
                    break;
                case 2049:
                    // arg1 and arg2 are read as the current and total seconds. The report is
                    // ignored while the user drags, or when no total is known yet.
                    if (!isSeeking && msg.arg2 > 0) {
                        sbProgress.setMax(msg.arg2);
                        sbProgress.setProgress(msg.arg1);
                        tvCurrent.setText(formatTime(msg.arg1));
                        tvTotal.setText(formatTime(msg.arg2));
                        lrcView.seekLrcToTime(msg.arg1 * 1000);
                    }
                    break;
                case 2051:
                    // The state is compared by reference with the PLAYING constant.
                    ivPlay.setSelected(msg.obj == PlayerStatus.PLAYER_STAT_PLAYING);
                    break;
                case 2054:
                    sbVolume.setProgress(msg.arg1);
                    break;
                case 2055:
                    if (msg.arg2 > 0) {
                        sbProgress.setMax(msg.arg2);
                        tvTotal.setText(formatTime(msg.arg2));
                    }
                    // a song the service starts by itself (next, previous, the notification)
                    if (mBinder != null) {
                        showSong(mBinder.getCurrentSongInfo());
                    }
                    // The lyric source comes with the message, so lyrics also load for songs this
                    // screen did not start.
                    loadLyrics((String) msg.obj);
                    break;
                case 2058:
                    // Only a waiting intent is resumed; a 2058 without one just redraws the song.
                    if (mBinder != null && mListWait != null) {
                        mPending = mListWait;
                        applyPending();
                    }
                    // fall through: the song may have changed with the list
                case 2057:
                    if (mBinder != null) {
                        showSong(mBinder.getCurrentSongInfo());
                    }
                    break;
                case MESSAGE_QUEUE_PLAY:
                    // The row index is checked against the current list, which may have shrunk
                    // since the window was drawn.
                    if (mBinder != null && msg.arg1 < mBinder.getPlayList().size()) {
                        menuWindow.dismiss();
                        playSong(mBinder.getPlayList().get(msg.arg1), 0);
                    }
                    // Returns here, so the two queue codes never reach MyHandler.
                    return;
                case MESSAGE_QUEUE_DELETE:
                    if (mBinder != null && msg.arg1 < mBinder.getPlayList().size()) {
                        ArrayList<MusicSongInfo> rm = new ArrayList<MusicSongInfo>();
                        rm.add(mBinder.getPlayList().get(msg.arg1));
                        mBinder.remPlayList(rm);
                        // The window is redrawn from the service's list after the removal.
                        menuWindow.refreshSongList(mBinder.getPlayList(), mBinder.getplayIndex());
                    }
                    return;
            }
            // Every other code, including the service's codes after they are handled above, also
            // goes to MyHandler.
            super.handleMessage(msg);
        }
    }

    /**
     * The lyrics around the playing time: the current line in the title colour between its
     * neighbours. A tap above the middle goes back to the previous line, below it on to the next.
     */
    static class LrcView extends TextView implements IfLrcView {
        private List<LyricObject> mLines;
        private int mCurrent = -1;
        private OnSeekToListener mListener;

        LrcView(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setLineSpacing(0, 1.5f);
            setLyrics(null);
        }

        /**
         * Resets mCurrent so the next seek always redraws. Null or empty lyrics show the no-lyric
         * text and make seeks and taps do nothing.
         */
        void setLyrics(List<LyricObject> lines) {
            mLines = lines;
            mCurrent = -1;
            if (lines == null || lines.isEmpty()) {
                setText(R.string.no_lyric);
            } else {
                seekLrcToTime(0);
            }
        }

        @Override
        public void seekLrcToTime(int time) {
            if (mLines == null || mLines.isEmpty()) {
                return;
            }
            int idx = 0;
            // Finds the first line that has not ended at the given time, stopping at the last
            // line. With lines starting at 0, 5000 and 9000, a time of 6000 gives index 1.
            while (idx < mLines.size() - 1 && mLines.get(idx).endtime <= time) {
                idx++;
            }
            // When the line has not changed there is no redraw.
            if (idx == mCurrent) {
                return;
            }
            mCurrent = idx;
            StringBuilder text = new StringBuilder();
            // Shows up to two lines on each side of the current one, fewer at either end.
            for (int i = Math.max(0, idx - 2); i <= Math.min(mLines.size() - 1, idx + 2); i++) {
                // Escaped because the text goes through Html.fromHtml.
                String line = android.text.TextUtils.htmlEncode(mLines.get(i).lrc);
                text.append(i == idx ? "<font color=\"#F54337\">" + line + "</font>" : line).append("<br/>");
            }
            setText(android.text.Html.fromHtml(text.toString()));
            setTextColor(Color.GRAY);
        }

        @Override
        public void setListener(OnSeekToListener listener) {
            mListener = listener;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && mListener != null && mLines != null
                    && mCurrent >= 0) {
                // A tap is judged on release by which half of the view it hits, and jumps to the
                // start of the previous or next line.
                int target = event.getY() < getHeight() / 2 ? mCurrent - 1 : mCurrent + 1;
                if (target >= 0 && target < mLines.size()) {
                    mListener.onLrcSeeked(mLines.get(target).begintime);
                }
            }
            // Always consumes the event, which is what lets the ACTION_UP after the down arrive
            // here.
            return true;
        }
    }
}
