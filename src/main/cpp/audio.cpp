// libaudio: the natives of com.cynora.recorder.xzAudioRecorder, on LAME (MP3) and SoundTouch (voice changer).
#include <jni.h>
#include <lame/lame.h>
#include <soundtouch/SoundTouch.h>
#include <vector>

#define NATIVE(type, name) extern "C" JNIEXPORT type JNICALL Java_com_cynora_recorder_xzAudioRecorder_##name

// One encoder and one voice changer, for the one recording that runs
static lame_t lame = nullptr;
static soundtouch::SoundTouch changer;

NATIVE(void, native_1Destroy)(JNIEnv *, jobject) {
	if (lame) {
		lame_close(lame);
		lame = nullptr;
	}
}

// iBitRate is the MP3 bit rate in kbps
NATIVE(void, native_1Init)(JNIEnv *env, jobject thiz, jint iSampleRate, jint iChannels, jint iBitRate) {
	Java_com_cynora_recorder_xzAudioRecorder_native_1Destroy(env, thiz);
	lame = lame_init();
	lame_set_in_samplerate(lame, iSampleRate);
	lame_set_out_samplerate(lame, iSampleRate);
	lame_set_num_channels(lame, iChannels == 2 ? 2 : 1);
	lame_set_brate(lame, iBitRate);
	// The stream goes straight to the file, so no tag frame is left to fill in later
	lame_set_bWriteVbrTag(lame, 0);
	lame_init_params(lame);
}

// iAudioSamples shorts, interleaved when stereo; returns the MP3 bytes produced
NATIVE(jbyteArray, native_1Encode)(JNIEnv *env, jobject, jshortArray pAudioBuffer, jint iAudioSamples) {
	std::vector<unsigned char> mp3(iAudioSamples * 5 / 4 + 7200);
	jshort *pcm = env->GetShortArrayElements(pAudioBuffer, nullptr);
	int n = lame_get_num_channels(lame) == 2
		? lame_encode_buffer_interleaved(lame, pcm, iAudioSamples / 2, mp3.data(), mp3.size())
		: lame_encode_buffer(lame, pcm, pcm, iAudioSamples, mp3.data(), mp3.size());
	env->ReleaseShortArrayElements(pAudioBuffer, pcm, JNI_ABORT);
	jbyteArray out = env->NewByteArray(n > 0 ? n : 0);
	if (n > 0) {
		env->SetByteArrayRegion(out, 0, n, (jbyte *) mp3.data());
	}
	return out;
}

// Called first for each recording, so samples left from the last one are dropped
NATIVE(void, native_1s_1setSampleRate)(JNIEnv *, jobject, jint sampleRate) {
	changer.clear();
	changer.setSampleRate(sampleRate);
}

NATIVE(void, native_1s_1setChannels)(JNIEnv *, jobject, jint numChannels) {
	changer.setChannels(numChannels);
}

NATIVE(void, native_1s_1setPitchSemiTones)(JNIEnv *, jobject, jint newPitch) {
	changer.setPitchSemiTones(newPitch);
}

// In percent
NATIVE(void, native_1s_1setRateChange)(JNIEnv *, jobject, jfloat newRate) {
	changer.setRateChange(newRate);
}

// In percent
NATIVE(void, native_1s_1setTempoChange)(JNIEnv *, jobject, jfloat newTempo) {
	changer.setTempoChange(newTempo);
}

// len interleaved shorts in, as floats in [-1, 1)
NATIVE(void, native_1s_1putSamples)(JNIEnv *env, jobject, jshortArray p, jint len) {
	std::vector<jshort> pcm(len);
	env->GetShortArrayRegion(p, 0, len, pcm.data());
	std::vector<float> samples(pcm.begin(), pcm.end());
	for (float &s : samples) {
		s /= 32768.0f;
	}
	changer.putSamples(samples.data(), len / changer.numChannels());
}

// Every processed short ready now, possibly none
NATIVE(jshortArray, native_1s_1receiveSamples)(JNIEnv *env, jobject) {
	std::vector<float> samples(changer.numSamples() * changer.numChannels());
	changer.receiveSamples(samples.data(), changer.numSamples());
	std::vector<jshort> pcm(samples.size());
	for (size_t i = 0; i < samples.size(); i++) {
		float s = samples[i] * 32768.0f;
		pcm[i] = s > 32767 ? 32767 : s < -32768 ? -32768 : (jshort) s;
	}
	jshortArray out = env->NewShortArray(pcm.size());
	env->SetShortArrayRegion(out, 0, pcm.size(), pcm.data());
	return out;
}
