/*
 * Listens to the microphone on its own thread and reports when sound rises above the ambient
 * level. After start, run first averages input for about 250 ms to estimate the background. It
 * then compares each buffer's mean absolute sample against that background plus threshold. Each
 * buffer posts onThreshold through a Handler bound to the constructing thread. The first loud
 * buffer posts onLevel, drops the listener and ends the loop, after which recording stops and is
 * released.
 */
package com.sybevia.android.media;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Process;

@TargetApi(3)
public final class SoundLevelMonitor implements Runnable {

	protected static final String TAG = SoundLevelMonitor.class.getSimpleName();

	private final long intervalMs = 250;

	private final Handler handler = new Handler();

	private short threshold = 3000;

	/**
	 * Volatile so that a stop() call on another thread is seen by the loop in run.
	 */
	private volatile boolean running;

	private SoundLevelListener listener;

	public SoundLevelMonitor setListener(final SoundLevelListener listener) {
		this.listener = listener;
		return this;
	}

	public SoundLevelMonitor setThreshold(final short threshold) {
		this.threshold = threshold;
		return this;
	}

	public void start() {
		synchronized (this) {
			running = true;
			new Thread(this).start();
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void stop() {
		synchronized (this) {
			running = false;
		}
	}

	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		final int frequency = 8000;
		final int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
		final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		final int audioSource = MediaRecorder.AudioSource.MIC;

		final int bufSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);

		final AudioRecord audioRecord = new AudioRecord(audioSource, frequency, channelConfiguration, audioEncoding, bufSize);

		final short[] buffer = new short[bufSize];

		audioRecord.startRecording();

		long time = System.currentTimeMillis();
		float amplitude = 0;

		// 環境音の平均レベルを測定する
		for (;;) {
			final int size = audioRecord.read(buffer, 0, bufSize);
			if (0 < size) {
				long v = 0;
				for (int i = 0; i < bufSize; i++) {
					v += Math.abs(buffer[i]);
				}
				// v / bufSize is long division, so the mean loses its fraction before it becomes a
				// float.
				final float level = v / bufSize;
				amplitude = (amplitude + level) / 2;
			}
			if ((System.currentTimeMillis() - time) >= intervalMs) {
				break;
			}
		}

		while (running) {
			final int size = audioRecord.read(buffer, 0, bufSize);
			if (0 < size) {
				long v = 0;
				for (int i = 0; i < bufSize; i++) {
					v += Math.abs(buffer[i]);
				}
				final float level = v / bufSize;
				// With the default threshold of 3000 and an ambient estimate of 125, a buffer must
				// average above 3125 to trigger.
				final float threshold = amplitude + this.threshold;
				if (listener != null) {
					handler.post(new LevelNotifier(LevelNotifier.THRESHOLD, listener, level, threshold));
					if (level > threshold) {
						handler.post(new LevelNotifier(LevelNotifier.LEVEL, listener, level, 0));
						// Clearing the listener and running makes detection one-shot; a further
						// detection needs setListener and start again.
						listener = null;
						running = false;
						break;
					}
				}
			}
		}

		// stop can throw IllegalStateException if recording never started; it is ignored so that
		// release still runs.
		try {
			audioRecord.stop();
		} catch (final IllegalStateException e) {
		}
		audioRecord.release();
	}

	private static final class LevelNotifier implements Runnable {

		public final static int THRESHOLD = 0;

		public final static int LEVEL = 1;

		private final SoundLevelListener listener;

		private final int type;

		private final float level;

		private final float threshold;

		public LevelNotifier(final int type, final SoundLevelListener listener, final float level, final float threshold) {
			this.listener = listener;
			this.type = type;
			this.level = level;
			this.threshold = threshold;
		}

		@Override
		public void run() {
			switch (type) {
			case THRESHOLD:
				listener.onThreshold(level, threshold);
				break;
			case LEVEL:
				listener.onLevel(level);
				break;
			}
		}

	}

	public interface SoundLevelListener {

		void onThreshold(float level, float threshold);

		void onLevel(float level);

	}

}
