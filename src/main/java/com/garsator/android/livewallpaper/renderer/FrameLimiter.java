/*
 * Computes how long a render loop should sleep to hold a target frame rate, and records the
 * achieved rate of each frame in a static ring of samples.
 */
package com.garsator.android.livewallpaper.renderer;

import java.util.concurrent.TimeUnit;

public class FrameLimiter {
	private final static long secondNanos = TimeUnit.SECONDS.toNanos(1);
	private final static long millisNanos = TimeUnit.MILLISECONDS.toNanos(1);
	private static int sampleCount;
	private static int samples[];
	private int sampleIndex;
	private long lastTickNanos;
	private long frameNanos;
	private long elapsedNanos;
	private long sleepNanos;

	public FrameLimiter(int fps) {
		sampleCount = fps;
		samples = new int[sampleCount];
		sampleIndex = 0;
		lastTickNanos = System.nanoTime();
		// At 30 fps this gives 1e9/30, floored to 33,333,333 ns per frame.
		frameNanos = (long) Math.floor((double) secondNanos / sampleCount);
	}

	public long nextDelay() {
		sampleIndex++;
		if (sampleCount <= sampleIndex) {
			sampleIndex = 0;
		}
		elapsedNanos = System.nanoTime() - lastTickNanos;
		sleepNanos = frameNanos - elapsedNanos;

		// never sleep less than a millisecond
		if (sleepNanos < millisNanos) {
			sleepNanos = millisNanos;
		}
		// Records the resulting rate; at 30 fps with 10 ms of work, the sleep is 23.33 ms and the
		// sample is 1e9 / 33.33 ms = 30.
		samples[sampleIndex] = (int) (secondNanos / (elapsedNanos + sleepNanos));
		// The next tick starts after the sleep the caller is about to take, so that sleep is not
		// counted as work time.
		lastTickNanos = System.nanoTime() + sleepNanos;
		return sleepNanos;
	}
}
