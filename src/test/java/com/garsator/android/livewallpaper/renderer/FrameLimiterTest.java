/*
 * Checks that FrameLimiter(30) returns the rest of the current 1/30 s frame as its next delay, and
 * that an overrun drops the delay to 1 ms.
 */
package com.garsator.android.livewallpaper.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FrameLimiterTest {
	/**
	 * One frame at 30 fps is 1,000,000,000 / 30 = 33,333,333 ns.
	 */
	static final long FRAME = TimeUnit.SECONDS.toNanos(1) / 30;

	@Test
	public void delayIsWhatIsLeftOfTheFrameAndAtLeastOneMillisecond() throws InterruptedException {
		// Starting the clock before the limiter is built gives an upper bound on the time it has
		// counted.
		long start = System.nanoTime();
		FrameLimiter limiter = new FrameLimiter(30);
		TimeUnit.MILLISECONDS.sleep(10);
		long delay = limiter.nextDelay();
		long drawing = System.nanoTime() - start;
		// At least 10 ms have passed, so the delay can be at most about 23.3 ms.
		assertTrue("" + delay, delay <= FRAME - TimeUnit.MILLISECONDS.toNanos(10));
		assertTrue("" + delay, delay >= FRAME - drawing);

		// drawing overran the next frame
		TimeUnit.NANOSECONDS.sleep(delay + FRAME + TimeUnit.MILLISECONDS.toNanos(5));
		assertEquals(TimeUnit.MILLISECONDS.toNanos(1), limiter.nextDelay());
	}
}
