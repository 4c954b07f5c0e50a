/*
 * Turns a raw PCM file into microphone input paced in real time and runs the recorder over it
 * once. The test reads the samples, installs a Microphone as the shadow's source, then starts the
 * recorder and prints its amplitude every 250 ms until one pass has been read. It then stops and
 * destroys the recorder and prints the output size or "no file kept".
 */
package com.cynora.recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The library's example: plays -Dmic, 16-bit little-endian PCM, into the microphone in real time
 * and records it into -Dout.
 * mvn -q test -Dtest=RecorderExample -Dmic=IN.raw -Dout=OUT [-Dcompress=true]
 * [-DchangeVoice=true] [-DsampleRate=N] [-Dchannel=N]
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderExample {

	@Test
	public void record() throws Exception {
		byte[] pcm = Files.readAllBytes(Paths.get(System.getProperty("mic")));
		// A trailing odd byte is dropped.
		short[] samples = new short[pcm.length / 2];
		ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		int sampleRate = Integer.getInteger("sampleRate", 8000);
		int channel = Integer.getInteger("channel", 1);
		// Stereo samples are interleaved, so at 8000 Hz and 2 channels 16000 shorts a second are
		// fed.
		Microphone mic = new Microphone(samples, sampleRate * (channel == 2 ? 2 : 1));
		ShadowAudioRecord.setSourceProvider(mic);

		String out = System.getProperty("out");
		xzAudioRecorder recorder = new xzAudioRecorder(RuntimeEnvironment.getApplication(), out,
				Boolean.getBoolean("compress"), Boolean.getBoolean("changeVoice"));
		// Only an explicit rate or channel count calls init; otherwise the defaults 8000 and 1
		// only pace the microphone.
		if (System.getProperty("sampleRate") != null || System.getProperty("channel") != null) {
			recorder.init(sampleRate, channel, 16);
		}
		System.out.println("hasRecordAuth: " + recorder.hasRecordAuth());
		recorder.start();
		// ended is volatile because it is raised on the recorder's reading thread.
		while (mic.ended == 0) {
			Thread.sleep(250);
			System.out.println("amplitude: " + recorder.getAmplitude());
		}
		recorder.stop();
		recorder.destroy();
		File file = new File(out);
		System.out.println(file.exists() ? out + ": " + file.length() + " bytes" : "no file kept");
	}
}
