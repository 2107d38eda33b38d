/*
 * Lets the user choose where in a song an alarm should start playing. The song arrives through
 * onEnter, and mSongInfo must be set before onViewCreated runs, because that method reads its name
 * and first resource URL. onViewCreated builds a MediaVisulaizer for that URL, which reports back
 * through three callbacks: onDuration supplies the length, onStatus signals readiness, and
 * onWaveDataCaptured sends waveform bytes. The play toggle starts playback at the seek bar's
 * percentage of the duration and starts a once-per-second loop that refreshes the time label.
 * Confirm converts the same percentage to milliseconds, gives the song and offset to
 * ClockAddFragment, then navigates back.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.view.WaveformView;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.MediaVisulaizer;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ClockSelectorFragment extends BaseFragment implements View.OnClickListener, MediaVisulaizer.OnWaveCapture, SeekBar.OnSeekBarChangeListener {

    private static final int MESSAGE_GET_POSITION = 1;

    /**
     * Each MESSAGE_GET_POSITION message refreshes the label and re-posts itself 1000 ms later. The
     * loop therefore runs until pause or onDestroy removes it, and onStopTrackingTouch treats a
     * pending message as meaning playback is running.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_GET_POSITION:
                    updateUI(mediaVisulaizer.getPosition());
                    mHandler.sendEmptyMessageDelayed(MESSAGE_GET_POSITION, 1000);
                    break;
            }
        }
    };

    /**
     * Song length in milliseconds as reported by onDuration. Until that callback arrives it stays
     * 0, which makes getMs return 0 and makes confirm show the error toast.
     */
    private int duration;

    private MediaVisulaizer mediaVisulaizer;

    private SeekBar seekSeletor;

    private TextView tvTime;

    private WaveformView waveformView;

    private int startTime;


    private MusicSongInfo mSongInfo;

    private String playUrl;

    /**
     * Set only by onStatus on INIT_FINISH and never cleared. Until then the play button only shows
     * a wait toast.
     */
    private boolean hasInited;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.clock_selector_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(view, MODE_TEXT, mSongInfo.name);

        //先保存下音乐
        playUrl = mSongInfo.reses.get(0).url;
        LogUtils.d(ClockSelectorFragment.class, "play url is :" + playUrl);

        mediaVisulaizer = new MediaVisulaizer(getActivity(), playUrl, this);

        Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        seekSeletor = (SeekBar) view.findViewById(R.id.sb_seek);
        ImageView ivPlay = (ImageView) view.findViewById(R.id.iv_play);
        tvTime = (TextView) view.findViewById(R.id.tv_time);
        waveformView = (WaveformView) view.findViewById(R.id.v_wave);

        ivPlay.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);

        seekSeletor.setOnSeekBarChangeListener(this);

    }

    @Override
    public void onEnter(Object data) {
        super.onEnter(data);
        mSongInfo = (MusicSongInfo) data;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_play:
                if (hasInited) {
                    // The offset is read before toggling, so every resume calls play with the seek
                    // bar's current position.
                    startTime = getMs();
                    // The icon's selected state doubles as the play/pause state that decides which
                    // branch runs.
                    v.setSelected(!v.isSelected());
                    if (v.isSelected()) {
                        mediaVisulaizer.play(startTime);
                        mHandler.sendEmptyMessage(MESSAGE_GET_POSITION);
                    } else {
                        mHandler.removeMessages(MESSAGE_GET_POSITION);
                        mediaVisulaizer.pause();
                    }
                } else {
                    ToastSNS.show(getActivity(), getString(R.string.prepearing_wait));
                }
                break;
            case R.id.btn_confirm:
                if (duration > 0) {
                    // Progress is treated as a percentage of duration; for example, progress 25 of
                    // a 200000 ms song gives 50000 ms.
                    startTime = seekSeletor.getProgress() * duration / 100;
                    // If no ClockAddFragment is found, the chosen offset is dropped, but the line
                    // below still navigates back.
                    BaseFragment fragment = getContext().getFragment(ClockAddFragment.class);
                    if (fragment != null) {
                        ((ClockAddFragment) fragment).setSongInfo(mSongInfo, startTime);
                    }
                } else {
                    ToastSNS.show(getActivity(), getString(R.string.song_info_error));
                }
                // This runs on both branches, so a song with an unknown duration also leaves the
                // screen.
                getContext().onBackPressed();
                break;
        }
    }

    private void updateUI(int position) {
        String timeNow = formatTime(position);
        String timeTotal = formatTime(duration);
        tvTime.setText(String.format("%s/%s", timeNow, timeTotal));
    }

    private String formatTime(int time) {
        // The milliseconds are formatted as a date in GMT so that the value reads as elapsed time;
        // 83000 ms prints "01:23". With no hour field, minutes wrap, so 3700000 ms prints "01:40".
        SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return dateFormat.format(Integer.valueOf(time));
    }

    /**
     * This uses the same percentage-to-milliseconds mapping as confirm, and returns 0 while the
     * duration is still unknown.
     */
    private int getMs() {
        if (duration > 0) {
            return seekSeletor.getProgress() * duration / 100;
        } else {
            return 0;
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // play from the selected position once the seek bar is released
        if (hasInited && mHandler.hasMessages(MESSAGE_GET_POSITION)) {
            mediaVisulaizer.play(getMs());
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler is nulled after this cleanup, which is why it is checked first. Removing
        // every message stops the loop from calling updateUI or getPosition after the visualizer
        // is released below.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (mediaVisulaizer != null) {
            mediaVisulaizer.release();
            mediaVisulaizer = null;
        }
    }

    @Override
    public void onWaveDataCaptured(byte[] data) {
        waveformView.updateView(data);
    }

    @Override
    public void onDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void onStatus(MediaVisulaizer.Status status) {
        // Any other status is ignored.
        if (status == MediaVisulaizer.Status.INIT_FINISH) {
            hasInited = true;
        }
    }
}
