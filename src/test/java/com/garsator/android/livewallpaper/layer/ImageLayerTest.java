/*
 * Builds ImageLayers by index after ScreenMetrics and a LayerManager are set up, then draws them
 * on a shadow canvas. It checks the bitmap kept once a layer's images are used up, and where a
 * centred layer is placed.
 */
package com.garsator.android.livewallpaper.layer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.garsator.android.livewallpaper.clock.ScreenMetrics;
import com.garsator.android.livewallpaper.config.Settings;
import com.garsator.android.livewallpaper.renderer.LayerManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImageLayerTest {
	final Canvas canvas = new Canvas();

	@Before
	public void resolveDrawables() {
		ScreenMetrics.init(RuntimeEnvironment.getApplication().getResources());
		// The LayerManager is built only for what its constructor sets up for the layers; the
		// object itself is thrown away.
		new LayerManager();
	}

	@Test
	public void spentLayerKeepsItsLastBitmap() {
		ImageLayer background = new ImageLayer(0).setVisible(true);
		// The clock moves 2 ms before each draw, so every draw sees a later time.
		ShadowSystemClock.advanceBy(Duration.ofMillis(2));
		background.draw(canvas, 0);
		Bitmap last = ReflectionHelpers.getField(background, "bitmap");
		for (int i = 0; i < 3; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(2));
			background.draw(canvas, 0);
			// Once layer 0 has nothing more to show, further draws keep the same Bitmap object,
			// and it is not recycled.
			assertSame(last, ReflectionHelpers.getField(background, "bitmap"));
		}
		assertFalse(last.isRecycled());
	}

	@Test
	public void centredLayerTakesHalfTheSpareWidth() {
		// The position is set to 48 only while the layer is built and then put back. The draw
		// still uses 48, so the layer copies its position when it is constructed.
		Settings.layerPositions[2][0] = 48;
		ImageLayer landscape = new ImageLayer(2).setVisible(true);
		Settings.layerPositions[2][0] = 0;
		ScreenMetrics.setScreenWidth(800);
		landscape.draw(canvas, 0);
		String drawn = shadowOf(canvas).getDescription();
		// The expected x is the 48-unit position plus half of what is left when the scaled
		// 854-unit width is taken from 800 px.
		int x = (int) (ScreenMetrics.dpToPx(48) + (800 - ScreenMetrics.dpToPxInt(854)) / 2f);
		assertTrue(drawn, drawn.contains(" at (" + x + ","));
	}
}
