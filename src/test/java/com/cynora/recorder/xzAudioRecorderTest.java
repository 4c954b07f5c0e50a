/*
 * Drives xzAudioRecorder against the Microphone fake and checks what ends up in the output file in
 * a temporary folder. Most tests feed samples with no delay through record(), wait until they have
 * been read, call stop() or destroy(), and then compare the file. A raw file must hold the exact
 * samples as little-endian shorts, while a compressed one is checked only by its first MP3 header
 * bytes. The amplitude test instead paces the microphone in real time so that it can sample
 * getAmplitude() while recording is still running.
 */
package com.cynora.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class xzAudioRecorderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File out() {
		return new File(folder.getRoot(), "out");
	}

	private xzAudioRecorder recorder(boolean isCompress, boolean isChangeVoice) {
		return new xzAudioRecorder(RuntimeEnvironment.getApplication(), out().getPath(),
				isCompress, isChangeVoice);
	}

	// A sine of freq Hz at 8000 samples a second
	private static short[] tone(int freq, int count, int amplitude) {
		short[] samples = new short[count];
		for (int i = 0; i < count; i++) {
			// Here i / 8000 is the time in seconds, so 8000 samples make one second; the amplitude
			// must stay at or below 32767 to fit a short.
			samples[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * freq * i / 8000));
		}
		return samples;
	}

	private static ByteBuffer littleEndian(byte[] bytes) {
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	private void assertRecorded(short[] samples) throws IOException {
		byte[] bytes = new byte[samples.length * 2];
		littleEndian(bytes).asShortBuffer().put(samples);
		// The file must be these bytes exactly, with no header before them.
		assertArrayEquals(bytes, Files.readAllBytes(out().toPath()));
	}

	// An MPEG 2.5 layer III frame header at 8000 Hz
	private void assertMp3() throws IOException {
		byte[] mp3 = Files.readAllBytes(out().toPath());
		assertEquals((byte) 0xFF, mp3[0]);
		// Masking off the lowest bit accepts the header whether or not its protection bit is set.
		assertEquals(0xE2, mp3[1] & 0xFE);
		// Bits 2 and 3 of the third byte hold the sample-rate index.
		assertEquals(2, (mp3[2] >> 2) & 3);
	}

	private static void awaitEnded(Microphone mic, int count) throws InterruptedException {
		// This gives up after 2000 × 5 ms = 10 s without failing, so a timeout shows up as a
		// failed assertion later.
		for (int i = 0; i < 2000 && mic.ended < count; i++) {
			Thread.sleep(5);
		}
	}

	// Starts recording the samples, fed at once, and waits until they are read
	private static Microphone record(xzAudioRecorder recorder, short[] samples) throws Exception {
		// A rate of 0 feeds every chunk without delay.
		Microphone mic = new Microphone(samples, 0);
		ShadowAudioRecord.setSourceProvider(mic);
		recorder.start();
		awaitEnded(mic, 1);
		return mic;
	}

	@Test
	public void rawRecordingHoldsTheSamplesAsLittleEndian() throws Exception {
		short[] samples = tone(440, 8000, 8000);
		xzAudioRecorder recorder = recorder(false, false);
		record(recorder, samples);
		recorder.stop();
		assertRecorded(samples);
	}

	@Test
	public void compressedRecordingIsMp3() throws Exception {
		xzAudioRecorder recorder = recorder(true, false);
		record(recorder, tone(440, 8000, 8000));
		recorder.stop();
		assertMp3();
	}

	@Test
	public void voiceChangerLowersThePitchFourSemitones() throws Exception {
		xzAudioRecorder recorder = recorder(false, true);
		record(recorder, tone(440, 16000, 8000));
		recorder.stop();
		short[] changed = new short[(int) out().length() / 2];
		littleEndian(Files.readAllBytes(out().toPath())).asShortBuffer().get(changed);
		int crossings = 0;
		for (int i = 1; i < changed.length; i++) {
			// Each period has one upward zero crossing, so crossings × 8000 / samples gives the
			// pitch in Hz; 440 Hz lowered four semitones is about 349, which falls within 5 of
			// 347.
			if (changed[i - 1] < 0 && changed[i] >= 0) {
				crossings++;
			}
		}
		assertEquals(347, crossings * 8000.0 / changed.length, 5);

		// Voice change combined with compression must still produce MP3.
		recorder = recorder(true, true);
		record(recorder, tone(440, 16000, 8000));
		recorder.stop();
		assertMp3();
	}

	@Test
	public void initOpensTheMicrophoneAtItsParameters() throws Exception {
		short[] samples = tone(440, 16000, 8000);
		xzAudioRecorder recorder = recorder(false, false);
		// init is called before start(), and the recorder must open the next AudioRecord with
		// these parameters.
		recorder.init(16000, 2, 16);
		Microphone mic = record(recorder, samples);
		recorder.stop();
		assertEquals(16000, mic.opened.getSampleRate());
		assertEquals(2, mic.opened.getChannelCount());
		assertRecorded(samples);
	}

	@Test
	public void hasRecordAuthTellsWhetherTheMicrophoneGivesData() {
		xzAudioRecorder recorder = recorder(false, false);
		ShadowAudioRecord.setSourceProvider(new Microphone(tone(440, 8000, 8000), 0));
		// An empty source makes every read return 0, which must read as having no permission.
		assertTrue(recorder.hasRecordAuth());
		ShadowAudioRecord.setSourceProvider(new Microphone(new short[0], 0));
		assertFalse(recorder.hasRecordAuth());
	}

	@Test
	public void amplitudeIsThePeakOfTheLatestRead() throws Exception {
		short[] samples = new short[8000];
		// A full-scale negative read peaks at 32768
		Arrays.fill(samples, Short.MIN_VALUE);
		// Pacing at 8000 a second keeps the recording going while getAmplitude() is polled, for up
		// to 200 × 5 ms.
		ShadowAudioRecord.setSourceProvider(new Microphone(samples, 8000));
		xzAudioRecorder recorder = recorder(false, false);
		recorder.start();
		for (int i = 0; i < 200 && recorder.getAmplitude() == 0; i++) {
			Thread.sleep(5);
		}
		// The peak is expected as 32768, the magnitude of Short.MIN_VALUE, which does not fit in a
		// short.
		assertEquals(32768, recorder.getAmplitude(), 0);
		recorder.stop();
	}

	@Test
	public void silentRecordingLeavesNoFile() throws Exception {
		xzAudioRecorder recorder = recorder(false, false);
		// With amplitude 1 every sample rounds to -1, 0 or 1, and the test expects such a quiet
		// take to be deleted.
		record(recorder, tone(440, 8000, 1));
		recorder.stop();
		assertFalse(out().exists());
	}

	@Test
	public void startWhileRecordingEndsItAndRecordsAnew() throws Exception {
		short[] samples = tone(440, 8000, 8000);
		xzAudioRecorder recorder = recorder(false, false);
		Microphone mic = record(recorder, samples);
		AudioRecord first = mic.opened;
		// The second start() must stop the first AudioRecord before it returns; the microphone
		// rewinds for the new record, so ended reaches 2.
		recorder.start();
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, first.getRecordingState());
		awaitEnded(mic, 2);
		recorder.stop();
		// Only one copy of the samples is expected, so the restart replaces the first take instead
		// of appending to it.
		assertRecorded(samples);

		// start() followed at once by stop() returns
		Thread startStop = new Thread(() -> {
			try {
				for (int i = 0; i < 20; i++) {
					recorder.start();
					recorder.stop();
				}
			} catch (IOException e) {
				// The lambda is a Runnable and can't throw IOException, so the exception is
				// wrapped.
				throw new UncheckedIOException(e);
			}
		});
		startStop.start();
		startStop.join(10000);
		// A thread still alive after 10 s means a start/stop pair hung.
		assertFalse(startStop.isAlive());
	}

	@Test
	public void destroyEndsTheRecordingAndKeepsItsFile() throws Exception {
		short[] samples = tone(440, 8000, 8000);
		xzAudioRecorder recorder = recorder(false, false);
		Microphone mic = record(recorder, samples);
		// destroy() alone, with no stop() first, must end the recording and keep what was written.
		recorder.destroy();
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, mic.opened.getRecordingState());
		assertRecorded(samples);
	}
}
