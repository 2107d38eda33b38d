/*
 * Runs the sound-wave encoder under Robolectric and checks the PCM it makes. The length must
 * follow from a fixed start tone plus a fixed span for each encoded byte, and tone frequencies are
 * measured by counting zero crossings. The first test also counts the bytes written to the shadow
 * AudioTrack, to confirm that the clip is played over and over.
 */
package com.example.hellojni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Sound-wave provisioning: the native encoder hello-jni (loaded by HelloJni as on a phone) and AudioPlayer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HelloJniTest {
	// src/main/jni/hello-jni.c at 16 kHz, 16 bit: start tone 150 ms + 50 ms gap, then per byte two 20 ms symbols + 5 ms gaps
	private static final int START = 200 * 32;
	/**
	 * 32 bytes per ms comes from 16 samples of 2 bytes each, so START is 6400 bytes and PER_BYTE
	 * is 1600.
	 */
	private static final int PER_BYTE = 50 * 32;

	@Test
	public void soundConfigEncodesTheNetworkAndPlaysIt() throws Exception {
		final AtomicLong played = new AtomicLong();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			HelloJni jni = new HelloJni(RuntimeEnvironment.getApplication(), "NETCONFIG_PCM");
			jni.prepare();
			assertTrue(jni.startSoundNetConfig("Home@1234", 20 * 1000));

			byte[] pcm = jni.getPCMData("Home@1234");
			// For the 9 characters plus the check byte, the length is 6400 + 10 × 1600 = 22400
			// bytes.
			assertEquals(START + 10 * PER_BYTE, pcm.length); // 9 bytes and the check byte
			assertEquals(4600, frequency(pcm, 0, 2400), 100); // start tone
			assertEquals(1800, frequency(pcm, START, 320), 100); // 'H' = 0x48: 1000 + 200 * 4
			// The second symbol starts 25 ms (800 bytes) in, after the 20 ms first symbol and its
			// 5 ms gap.
			assertEquals(2600, frequency(pcm, START + PER_BYTE / 2, 320), 100); // ... 1000 + 200 * 8
			assertTrue(peak(pcm) > 10000);

			// Polls for up to 10 s of real time, because playback writes its audio from another
			// thread.
			for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); played.get() < 14L * pcm.length
					&& System.nanoTime() < end; )
				Thread.sleep(20);
			assertEquals(14L * pcm.length, played.get()); // the clip 14 times over
			// Advances the main looper by 20 s, the time given to startSoundNetConfig, so that
			// delayed messages posted during playback run before the player is released.
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
			jni.releasePlayer();
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void emptyTextStillGivesTheStartToneAndCheckByte() {
		HelloJni jni = new HelloJni(RuntimeEnvironment.getApplication(), "EMPTY");
		jni.transPCM("");
		byte[] pcm = jni.getPCMData("");
		assertEquals(START + PER_BYTE, pcm.length);
		assertEquals(4600, frequency(pcm, 0, 2400), 100);
		assertEquals(1000, frequency(pcm, START, 320), 100); // check byte 0: symbol 0 twice
		assertTrue(peak(pcm) > 10000);
	}

	/** Hz from the zero crossings of n samples at byte offset from. */
	private static double frequency(byte[] pcm, int from, int n) {
		int crossings = 0;
		for (int i = 1; i < n; i++)
			if ((sample(pcm, from + 2 * i) >= 0) != (sample(pcm, from + 2 * i - 2) >= 0))
				crossings++;
		// Each cycle crosses zero twice, and n samples last n / 16000 s. Example: 4600 Hz over
		// 2400 samples (0.15 s) is 690 cycles and 1380 crossings, and 1380 × 16000 / 4800 = 4600.
		return crossings * 16000.0 / (2.0 * n);
	}

	private static int peak(byte[] pcm) {
		int max = 0;
		for (int i = 0; i < pcm.length; i += 2)
			max = Math.max(max, Math.abs(sample(pcm, i)));
		return max;
	}

	private static int sample(byte[] pcm, int at) {
		// Reads little-endian signed 16-bit audio. The high byte keeps its sign through the shift,
		// and the cast to short drops the extra bits.
		return (short) ((pcm[at] & 0xff) | (pcm[at + 1] << 8));
	}
}
