/*
 * One instance per process, built from the application context so that it outlives any activity.
 * startRecording starts a reader thread, which loops on AudioRecord.read and passes every
 * non-empty read to AVServer. AVServer drops the data unless its own recording is on.
 * stopRecording clears the flag and waits for that loop to finish.
 */
package com.lorvenia.pencilcamerahd.core;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads the microphone (mono, 16 bit) on its own thread and hands each buffer to AVServer until
 * stopRecording.
 */
public class AudioRecorder {

	/**
	 * AVServer also uses this for the audio stream header, so the recorded rate and the declared
	 * rate always match.
	 */
	public static final int SAMPLE_RATE = 44100;

	private static AudioRecorder instance;

	Context context;
	Thread thread;
	/**
	 * Volatile, so the reader thread sees stopRecording's change on its next loop.
	 */
	volatile boolean running = false;

	private AudioRecorder(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized AudioRecorder getInstance(Context context) {
		if (instance == null) {
			instance = new AudioRecorder(context);
		}
		return instance;
	}

	public synchronized void startRecording() {
		// A second call while the thread exists does nothing.
		if (thread != null) {
			return;
		}
		running = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// At least 4096 bytes, even when the device's minimum is smaller.
				int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT), 4096);
				AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				byte[] buffer = new byte[bufferSize];
				audioRecord.startRecording();
				while (running) {
					int read = audioRecord.read(buffer, 0, buffer.length);
					// Negative values are error codes and are skipped, as are empty reads.
					if (read > 0) {
						// Only the first read bytes are valid. AVServer writes them to the file
						// before the call returns, so the buffer can be refilled on the next loop.
						AVServer.getInstance(context).addAudioData(buffer, read);
					}
				}
				audioRecord.stop();
				audioRecord.release();
			}
		}, "AudioRecorder");
		thread.start();
	}

	/**
	 * Ends the reading thread, which releases the microphone.
	 */
	public synchronized void stopRecording() {
		if (thread == null) {
			return;
		}
		running = false;
		try {
			// Waits for the loop to end, so the microphone is stopped and released before this
			// returns.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		thread = null;
	}
}
