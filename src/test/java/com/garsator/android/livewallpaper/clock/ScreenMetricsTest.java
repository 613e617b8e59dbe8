/*
 * Switches the Robolectric screen qualifiers, re-initialises ScreenMetrics and checks the scale,
 * the reported size and the centring offset.
 */
package com.garsator.android.livewallpaper.clock;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenMetricsTest {
	/**
	 * ScreenMetrics reads the resources only when it is initialised, so it must be initialised
	 * again after every qualifier change.
	 */
	static void init(String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		ScreenMetrics.init(RuntimeEnvironment.getApplication().getResources());
	}

	@Test
	public void scaleMapsTheShortSideTo480InEitherOrientation() {
		// At 360 dp and xhdpi (2x), the short side is 720 px, and 720 / 480 gives a scale of 1.5.
		init("w360dp-h640dp-port-xhdpi");
		assertEquals(1.5f, ScreenMetrics.getScale(), 0f);
		assertEquals(720, ScreenMetrics.getScreenWidth());
		// In landscape the screen is 1280 px wide, yet width and height still come back as 720 and
		// 1280, the portrait order.
		init("w640dp-h360dp-land-xhdpi");
		assertEquals(1.5f, ScreenMetrics.getScale(), 0f);
		assertEquals(720, ScreenMetrics.getScreenWidth());
		assertEquals(1280, ScreenMetrics.getScreenHeight());
	}

	@Test
	public void xlargeScreenCounts48DpMoreHeight() {
		// At hdpi (1.5x), 800 dp is 1200 px and 1200 dp is 1800 px. The extra 48 dp adds 72 px.
		init("w800dp-h1200dp-xlarge-port-hdpi");
		assertEquals(1200, ScreenMetrics.getScreenWidth());
		assertEquals(1800 + 72, ScreenMetrics.getScreenHeight());
	}

	@Test
	public void portraitOffsetCentresTheLayout() {
		init("w360dp-h600dp-port-xhdpi");
		// 854 units at scale 1.5 are 1281 px, on a 1200 px screen
		assertEquals(40.5f, ScreenMetrics.getOffset(1), 1e-3f);
	}
}
