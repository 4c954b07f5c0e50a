/*
 * Stands in for the microphone under Robolectric's AudioRecord shadow. get() rewinds to the first
 * sample only when it is handed a different AudioRecord than last time, so a single position
 * serves whichever record was opened last. readInShortArray copies the next chunk and sleeps about
 * as long as capturing it would take, and counts a finished pass in ended.
 */
package com.cynora.recorder;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.locks.LockSupport;

/**
 * The microphone, through Robolectric's AudioRecord shadow: each AudioRecord opened plays the
 * samples once from their start, samplesPerSecond a second (0: at once), then gives nothing.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSourceProvider,
		ShadowAudioRecord.AudioRecordSource {

	private final short[] mSamples;
	private final int mSamplesPerSecond;
	/**
	 * Shared by all AudioRecords and reset only by get(), so a new record restarts the samples.
	 */
	private int mPosition = 0;

	// The AudioRecord opened last, and how many have played all the samples
	public volatile AudioRecord opened = null;
	public volatile int ended = 0;

	public Microphone(short[] samples, int samplesPerSecond) {
		mSamples = samples;
		mSamplesPerSecond = samplesPerSecond;
	}

	@Override
	public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
		if (audioRecord != opened) {
			opened = audioRecord;
			mPosition = 0;
		}
		return this;
	}

	@Override
	public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
		int n = Math.min(size, mSamples.length - mPosition);
		// At 8000 samples a second, a read of 800 samples parks 100 ms; an empty read or a rate of
		// 0 parks 1 ms so pollers don't spin.
		LockSupport.parkNanos(n == 0 || mSamplesPerSecond == 0 ? 1000000
				: n * 1000000000L / mSamplesPerSecond);
		System.arraycopy(mSamples, mPosition, audioData, offset, n);
		mPosition += n;
		// The n > 0 check keeps the empty reads after the end from counting the same pass again.
		if (n > 0 && mPosition == mSamples.length) {
			ended++;
		}
		return n;
	}
}
