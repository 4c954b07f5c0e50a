/*
 * Records microphone audio on a background thread into the file at mFilePath, optionally running
 * samples through the native voice-change routines and/or the native encoder before writing. start
 * spawns the thread, which sets up native state, opens an AudioRecord and loops reading buffers
 * while mIsStop is false. stop sets the flag, joins the thread, releases the recorder and destroys
 * the encoder. init must run before start to change the sample rate, channels or bit depth. The
 * loop keeps the peak magnitude of each buffer in mAmplitude, and deletes the file afterwards if
 * no buffer ever exceeded magnitude 1.
 */
package com.cynora.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录音类
 */
public class xzAudioRecorder {
	
	private Context mContext;
	public static final String TAG = "xzAudioRecorder";

	public static final String sdcardPath = Environment
			.getExternalStorageDirectory().toString();
	public static final String recordingPath = sdcardPath + "/";
	
	// 文件路径
	private final String mFilePath;

	private boolean mIsChangeVoice = false;
	private boolean mIsCompress = false;
	
	private AudioRecord mAudioRecord = null;

	private Thread mRecordThread = null;

	/**
	 * Volatile because stop writes it on the caller's thread while the recording loop reads it on
	 * each pass; it starts true so a new object counts as stopped.
	 */
	private volatile boolean mIsStop = true;

	/**
	 * Peak magnitude of the latest buffer read by the loop, 0 until the first one.
	 */
	private int mAmplitude = 0;

	// 录音参数

	// 默认采样率
	private int m_iSampleRate = 8000;

	// 默认录制声道数，1 对应 CHANNEL_IN_MONO
	private int m_iChannel = 1;
	// 默认位深度为16
	private int m_iBitRate = 16;

	static {
		// Loads the library behind every native_ method when the class is first initialized; if it
		// is not found, an UnsatisfiedLinkError is thrown here.
		System.loadLibrary("audio");
	}
	
	/**
	 * 整体录制参数：1个声道位深度16，采样率8k
	 * 
	 * @param
	 * path 保存文件路径
	 */
	public xzAudioRecorder(Context context,String path){
		this(context,path, false);
	}
	
	/**
	 * @param
	 * path 保存文件路径
	 * isCompress 文件是否压缩
	 */
	public xzAudioRecorder(Context context,String path,boolean isCompress){
		this(context,path, isCompress,false);
	}
	/**
	 * @param
	 * path 保存文件路径
	 * isCompress 文件是否压缩
	 * isChangeVoice 是否变声
	 */
	public xzAudioRecorder(Context context,String path,
			boolean isCompress, boolean isChangeVoice) {
		mFilePath = path;
		this.mIsChangeVoice = isChangeVoice;
		mContext = context;
		mIsCompress = isCompress;
		
	}
	
	/**
	 * Affects only a later start, since the record thread reads these fields when it begins;
	 * hasRecordAuth uses only the sample rate.
	 */
	public void init(int sampleRate,int channel, int bitRate){
		m_iSampleRate = sampleRate;
		m_iChannel = channel;
		m_iBitRate = bitRate;
	}

	private void showTip(final String str) {
		Log.i(TAG, str);
	}

	/**
	 * 检查用户录音权限
	 * 
	 * @return true 有权限 false 无权限
	 */
	public  boolean hasRecordAuth() {
		boolean bSuccess = false;
		int nBuffLen = AudioRecord.getMinBufferSize(m_iSampleRate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// Probe recorder, always mono 16-bit, with twice the minimum buffer; permission counts as
		// granted only if a single read returns more than one sample.
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, m_iSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 2*nBuffLen);
		int record_state = audioRecord.getState();
		if (record_state == AudioRecord.STATE_INITIALIZED) {
            audioRecord.startRecording();
            short[] audioData = new short[nBuffLen];
            int read_size = audioRecord.read(audioData, 0, audioData.length);
            if(read_size > 1){ //判断录音是否有数据
            	bSuccess = true;
            }
            audioRecord.stop();
		}
		// Released whether or not initialization succeeded, so the probe never holds the
		// microphone.
		audioRecord.release();
		return bSuccess;
	}

	/**
	 * 开始录音
	 */
	public void start() throws IOException {
		// 以免没有调用stop停止正在录音的录音机
		if(!mIsStop){
			// Joins any previous thread first, so two loops never share mAudioRecord or the native
			// state.
			stop();
		}
		
		mRecordThread = new Thread(new Runnable() {// 开启线程录音

					public void run() {
						if (mIsCompress) {
							// The encoder is set up on each start; stop pairs this with
							// native_Destroy under the same flag.
							native_Init(m_iSampleRate, m_iChannel, m_iBitRate);
						}
						if (mIsChangeVoice) {
							native_s_setSampleRate(m_iSampleRate);
							native_s_setChannels(m_iChannel);
							// Fixed voice settings: pitch lowered four semitones, with the given
							// rate and tempo changes.
							native_s_setPitchSemiTones(-4);
							native_s_setRateChange(-0.7f);
							native_s_setTempoChange(0.5f);
						}
						try {
							// Only channel 2 selects stereo and only bit depth 8 selects 8-bit;
							// any other value falls back to mono or 16-bit.
							int nChannelMode = (m_iChannel == 2) ? AudioFormat.CHANNEL_IN_STEREO
									: AudioFormat.CHANNEL_IN_MONO;
							int nBitMode = (m_iBitRate == 8) ? AudioFormat.ENCODING_PCM_8BIT
									: AudioFormat.ENCODING_PCM_16BIT;
							
							int nBuffLen = AudioRecord.getMinBufferSize(m_iSampleRate,
									nChannelMode, nBitMode);
							// getMinBufferSize counts bytes, so nBuffLen shorts fill the
							// 2*nBuffLen-byte recorder buffer: a 640-byte minimum gives 640
							// shorts, which is 1280 bytes.
							short[] audioData = new short[nBuffLen];
							mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, m_iSampleRate, nChannelMode, nBitMode, 2*nBuffLen);
							int record_state = mAudioRecord.getState();
							if (record_state == AudioRecord.STATE_INITIALIZED) {
								
								mAudioRecord.startRecording();
								FileOutputStream ofsPcm = null;
								// If stop has already been called, no file is opened and the loop
								// below is skipped.
								if (!mIsStop) {
									try {
										ofsPcm = new FileOutputStream(
												mFilePath);
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									}
								}

								int read_size = 0;
								boolean bHasRecorded = false;
								while (!mIsStop) {

									read_size = mAudioRecord
											.read(audioData, 0, audioData.length);
									// Once any buffer peaks above 1, the flag stays set for the
									// rest of the session.
									if(!bHasRecorded){
										if(read_size > 1){ //判断录音是否有数据
									    	if (GetWaveVolume(audioData, read_size) > 1){
												bHasRecorded = true;
											}
										}
									}
									if (mIsChangeVoice&& read_size > 0) {
										
										native_s_putSamples(audioData,read_size);
										// The processed output may be longer or shorter than
										// read_size, so its own length is used.
										short[] changedData = native_s_receiveSamples();
										if (mIsCompress) {
											byte[] mp3buffer = native_Encode(changedData, changedData.length);
											// An empty result means the encoder returned no bytes
											// for this buffer, so nothing is written.
											if (ofsPcm != null && mp3buffer.length > 0){
												ofsPcm.write(mp3buffer);
											}
										} else {
											byte[] bytes = shortToByteSmall(
													changedData, changedData.length);
											ofsPcm.write(bytes);
										}
									} else if (read_size > 0) {
										if (mIsCompress) {
											byte[] mp3buffer = native_Encode(audioData, read_size);
											if (ofsPcm != null && mp3buffer.length > 0){
												ofsPcm.write(mp3buffer);
											}
										} else {
											byte[] bytes = shortToByteSmall(
													audioData, read_size);
											ofsPcm.write(bytes);
										}
									}
									// Measured on the raw buffer, even when voice change is on.
									mAmplitude = GetWaveVolume(audioData,
											read_size);
								}
								mAudioRecord.stop();
								if (ofsPcm != null) {
									ofsPcm.close();
								}
								
								// A session with no buffer peaking above 1 leaves no file behind.
								if(!bHasRecorded){ //未录到声音 删除此文件
									
									File file = new File(mFilePath);
									if(file.exists()){
										file.delete();
									}
								}
							
							}
						} catch (Exception e) {
							// Any failure ends the thread; the error is only printed.
							e.printStackTrace();
						}
					}
				});
		// Set before the thread starts so that the loop's first check sees recording as active.
		mIsStop = false;
		mRecordThread.start();

	}

	/**
	 * 停止录音
	 */

	public void stop() throws IOException {

		// The loop notices the flag after its current read returns; join then waits for the file
		// to be closed.
		mIsStop = true;
		
		try {
			if (mRecordThread != null) {
				mRecordThread.join();
				mRecordThread = null;
			}
			if (mAudioRecord != null) {
				mAudioRecord.release();
				mAudioRecord = null;
			}
			if (mIsCompress) {
				native_Destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 释放
	 */
	public void destroy() {
		try {
			stop();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取音量标识
	 * 
	 * @return
	 */
	public double getAmplitude() {
		// The int peak is widened to double.
		return mAmplitude;
	}
	
	/***
	 * 低8位在前，高8位在后，即小端
	 * @param buf
	 * @param len
	 * @return
	 */
	private byte[] shortToByteSmall(short[] buf, int len){
		// Two bytes per sample, low byte first: 0x1234 becomes 0x34, 0x12, and -1 becomes 0xFF,
		// 0xFF.
		byte[] bytes = new byte[len * 2];
		
		int indexByte = 0;
		for (int i = 0; i < len; i++, indexByte += 2) {
			byte bLow = (byte)(buf[i] & 0xff);
			byte bHigh = (byte)((buf[i] >> 8) & 0xff);
			bytes[indexByte] = bLow;
			bytes[indexByte + 1] = bHigh;
		}
		return bytes;
	}

	/**
	 * 获取音量大小
	 * 
	 * @param audioData
	 * @param len
	 * @return
	 */
	private int GetWaveVolume(short[] audioData, int len) {
		// Both start at 0, so the result is the larger magnitude, never negative.
		// For example, max 100 and min -300 give 300, and a tie returns the max.
		short sMaxVolume = 0;
		short sMinVolume = 0;
		// Only the first len entries are scanned, so stale data past a short read is ignored.
		for (int i = 0; i < len; i++) {
			if (audioData[i] > sMaxVolume) {
				sMaxVolume = audioData[i];
			}
			if (audioData[i] < sMinVolume) {
				sMinVolume = audioData[i];
			}
		}

		if (sMinVolume >= 0) {
			return sMaxVolume;
		} else {
			if (sMaxVolume > -sMinVolume) {
				return sMaxVolume;
			} else if (sMaxVolume < -sMinVolume) {
				return -sMinVolume;
			} else {
				return sMaxVolume;
			}
		}
	}

	private native String native_GetVersion();

	/**
	 * 音频文件转换
	 * 
	 * @param wavPath
	 * @param mp3Path
	 */
	private native void native_Convert(String wavPath, String mp3Path);

	/**
	 * 设置进度提示
	 * 
	 * @param iProgress
	 *            0-100 -1:整个进程结束（包括失败）
	 */
	private void setPDProgress(final int iProgress) {
	}

	// 编码
	private native void native_Init(int iAudioSamples, int iChannels, int iBitRate);

	/**
	 * Called from stop to end the encoder state that native_Init set up for the session.
	 */
	private native void native_Destroy();

	private native byte[] native_Encode(short[] pAudioBuffer, int iAudioSamples);

	// 变声操作
	// 设置采样率
	private native void native_s_setSampleRate(int sampleRate);

	// 设置声道数
	private native void native_s_setChannels(int numChannels);

	// 速度变化
	private native void native_s_setTempoChange(float newTempo);

	// 发声变化
	private native void native_s_setPitchSemiTones(int newPitch);

	// 播放频率变化
	private native void native_s_setRateChange(float newRate);

	// 输入采样数据
	private native void native_s_putSamples(short[] p,int len);

	// 取出处理后的采样数据
	private native short[] native_s_receiveSamples();
}
