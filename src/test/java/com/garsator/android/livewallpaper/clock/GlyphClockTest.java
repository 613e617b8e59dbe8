/*
 * Makes each clock part's spec start with a "/" token, then initialises and draws all five clock
 * parts onto one shadow canvas. It checks that each part still draws its digit glyphs.
 */
package com.garsator.android.livewallpaper.clock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;

import com.garsator.android.livewallpaper.config.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlyphClockTest {
	/** No art ships for "/", so each clock part passes over it and draws the digits after it. */
	@Test
	public void tokenWithoutArtIsPassedOver() {
		// These spec arrays are static, so the prefix must be added before the parts are
		// initialised.
		for (Object[][] spec : new Object[][][] {Settings.yearSpec, Settings.monthSpec, Settings.daySpec,
				Settings.hourSpec, Settings.minuteSpec}) {
			// Only the fourth entry of the first row of each spec gets the "/" prefix.
			spec[0][3] = "/" + spec[0][3];
		}
		Context context = RuntimeEnvironment.getApplication();
		// ScreenMetrics is initialised before the clock parts, which draw in screen units.
		ScreenMetrics.init(context.getResources());
		ClockWidget.init(context);
		MonthClockElement.initAll(context);
		DayClockElement.initAll(context);
		ClockOverlay.init(context);
		MinuteClockOverlay.init(context);
		Canvas canvas = new Canvas();
		ClockWidget.drawAll(canvas);
		MonthClockElement.drawAll(canvas);
		DayClockElement.drawAll(canvas);
		ClockOverlay.drawAll(canvas);
		MinuteClockOverlay.drawAll(canvas);
		// The shadow description lists every bitmap drawn, by its resource name.
		String drawn = shadowOf(canvas).getDescription();
		// The glyph sets follow the spec order: a for year, c for month, e for day, g for hour and
		// i for minute.
		for (String set : new String[] {"a", "c", "e", "g", "i"}) {
			assertTrue(drawn, drawn.contains("drawable/dc_" + set + "_"));
		}
	}
}
