/*
 * Each test calls show() to go through the engine lifecycle, then uses frame() to run one posted
 * main-looper task and cut out what it drew from the shadow canvas description. at() and place()
 * find a drawable and its draw position in that text. The Settings flags are static, so each test
 * switches on its own flags before show(), and restoreSettings turns them off afterwards.
 */
package com.garsator.android.livewallpaper.cyberspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.garsator.android.livewallpaper.clock.BatteryState;
import com.garsator.android.livewallpaper.clock.ClockOverlay;
import com.garsator.android.livewallpaper.clock.ClockWidget;
import com.garsator.android.livewallpaper.clock.DayClockElement;
import com.garsator.android.livewallpaper.clock.LocationTracker;
import com.garsator.android.livewallpaper.clock.MinuteClockOverlay;
import com.garsator.android.livewallpaper.clock.MonthClockElement;
import com.garsator.android.livewallpaper.clock.ScreenMetrics;
import com.garsator.android.livewallpaper.clock.SensorTracker;
import com.garsator.android.livewallpaper.config.Settings;
import com.garsator.android.livewallpaper.renderer.LayerManager;
import com.garsator.android.livewallpaper.renderer.WidgetManager;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the wallpaper as Android does and checks each job through the frames it draws. Robolectric
 * attaches no window to an engine, so the tests allow drawing on its surface themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperTest {
	/**
	 * The prefix a drawable's resource name has in the canvas description.
	 */
	static final String DRAWABLE = "com.garsator.android.livewallpaper.cyberspace:drawable/";

	LiveWallpaperMain service;
	LiveWallpaperEngine engine;
	SurfaceHolder holder;
	/**
	 * Every later frame is read from this canvas's ever-growing description.
	 */
	Canvas canvas;

	/** Puts back the Settings flags that a test switched on. */
	@After
	public void restoreSettings() {
		// Settings is static and lives across tests in one JVM, so a flag left on would change the
		// next test's show().
		Settings.debugMode = Settings.touchEnabled = false;
		Settings.batteryEnabled = Settings.locationEnabled = false;
		Settings.accelerometerEnabled = Settings.magneticFieldEnabled = false;
	}

	/** Starts the service and takes its engine through creation to visible. */
	void show() {
		service = Robolectric.setupService(LiveWallpaperMain.class);
		engine = (LiveWallpaperEngine) service.onCreateEngine();
		// Without this flag the engine's surface would give the tests no canvas.
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		holder = engine.getSurfaceHolder();
		// Locking and posting once captures the canvas whose description the frames then extend.
		canvas = holder.lockCanvas();
		holder.unlockCanvasAndPost(canvas);
		// The calls follow Android's order: create, surface created, a 320 x 470 surface change,
		// then visible. Becoming visible is what starts the frames.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 320, 470);
		engine.onVisibilityChanged(true);
	}

	String drawn() {
		return shadowOf(canvas).getDescription();
	}

	/** Runs the next posted task and returns what it drew. */
	String frame() {
		// Measuring the description length first means the result holds only what this one task
		// drew.
		int before = drawn().length();
		shadowOf(Looper.getMainLooper()).runOneTask();
		return drawn().substring(before);
	}

	static int at(String frame, String drawable) {
		// The trailing space makes "ly1_1" miss "ly1_10". The result is -1 when the drawable is
		// not in the frame.
		return frame.indexOf(DRAWABLE + drawable + " ");
	}

	static String place(String frame, String drawable) {
		int i = at(frame, drawable);
		// The added newline ends the last line, so indexOf('\n') always finds an end.
		frame += "\n";
		// This skips the 15 characters of "with filter at " after the drawable and returns the
		// rest of the line, such as "(x,y)".
		return frame.substring(frame.indexOf("with filter at ", i) + 15, frame.indexOf('\n', i));
	}

	@Test
	public void start() {
		show();
		for (int[] ids : Settings.layerBitmapIds) {
			for (int id : ids) assertNotEquals(0, id);
		}
		assertEquals(3, ((List<?>) ReflectionHelpers.getStaticField(LayerManager.class, "layers")).size());
		for (Class<?> part : new Class<?>[] {ClockWidget.class, MonthClockElement.class,
				DayClockElement.class, ClockOverlay.class, MinuteClockOverlay.class}) {
			// Each of the five clock parts has exactly one instance.
			assertEquals(1, ((Object[]) ReflectionHelpers.getStaticField(part, "instances")).length);
		}
		assertTrue(at(frame(), "v_bg_1") >= 0);
	}

	@Test
	public void showDrawsBackgroundAnimationAndClockInPortrait() {
		show();
		// Each row holds the glyph set, the time pattern, and the x and y in dp.
		String[][] fields = {{"a", "yy", "144", "336"}, {"c", "MM", "246", "336"}, {"e", "dd", "352", "336"},
				{"g", "HH", "60", "503"}, {"i", "mm", "280", "503"}};
		String before = "";
		// Keeps the first character of each field as read before the frame.
		for (String[] field : fields) before += ClockWidget.formatTime(field[1]).charAt(0);
		String frame = frame();
		int last = at(frame, "ly1_1");
		assertTrue(at(frame, "v_bg_1") >= 0 && at(frame, "v_bg_1") < last);
		for (int k = 0; k < fields.length; k++) {
			String[] field = fields[k];
			// the clock may have turned between the two readings
			char now = ClockWidget.formatTime(field[1]).charAt(0);
			// Uses the current character if its glyph was drawn, and otherwise the one read
			// earlier.
			String glyph = "dc_" + field[0] + "_" + (at(frame, "dc_" + field[0] + "_" + now) >= 0 ? now : before.charAt(k));
			// Because last moves on each round, the glyphs must come after the animation layer and
			// in field order.
			assertTrue(glyph, at(frame, glyph) > last);
			int x = ScreenMetrics.dpToPxInt(Integer.parseInt(field[2]));
			// The y position is shifted up by the portrait offset from ScreenMetrics.
			int y = (int) (ScreenMetrics.dpToPxInt(Integer.parseInt(field[3])) - ScreenMetrics.getOffset(1));
			assertEquals("(" + x + "," + y + ")", place(frame, glyph));
			last = at(frame, glyph);
		}
		assertTrue(at(frame, "dc_g_colon") > 0);
		assertEquals(-1, at(frame, "h_bg_1"));
	}

	@Test
	public void eachFramePostsTheNextWhileVisible() {
		show();
		// Each frame posts the next one, so three single tasks in a row each draw a frame.
		for (int i = 0; i < 3; i++) {
			assertTrue(at(frame(), "v_bg_1") >= 0);
		}
	}

	@Test
	public void animationAdvancesAndWraps() {
		show();
		frame();
		for (int i = 2; i <= 51; i++) {
			// After each 84 ms step, the second task drawn shows animation image i. At i = 51 it
			// is back to image 1, so the cycle has 50 images.
			ShadowSystemClock.advanceBy(Duration.ofMillis(84));
			frame();
			assertTrue(at(frame(), "ly1_" + (i == 51 ? 1 : i)) >= 0);
		}
	}

	@Test
	public void landscapeDrawsOnlyTheCentredBackground() {
		show();
		// The engine is hidden before the orientation and surface change and shown again after, as
		// a rotation does.
		engine.onVisibilityChanged(false);
		RuntimeEnvironment.setQualifiers("+land");
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 470, 320);
		engine.onVisibilityChanged(true);
		String frame = frame();
		// The landscape background sits at y 0 and is shifted left by half of how far its 854-unit
		// width overhangs a 470 px screen.
		assertEquals("(" + (470 - ScreenMetrics.dpToPxInt(854)) / 2 + ",0)", place(frame, "h_bg_1"));
		assertFalse(frame, frame.contains("v_bg_1") || frame.contains("ly1_") || frame.contains("dc_"));

		engine.onVisibilityChanged(false);
		RuntimeEnvironment.setQualifiers("+port");
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 320, 470);
		engine.onVisibilityChanged(true);
		frame = frame();
		assertTrue(at(frame, "v_bg_1") >= 0 && at(frame, "ly1_1") >= 0 && at(frame, "dc_g_colon") >= 0);
		assertEquals(-1, at(frame, "h_bg_1"));
	}

	/**
	 * idle() runs every pending task, so an unchanged description proves no frame was still
	 * posted.
	 */
	void assertNoFurtherFrame() {
		int before = drawn().length();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, drawn().length());
	}

	@Test
	public void hideStopsTheFrames() {
		show();
		engine.onVisibilityChanged(false);
		assertNoFurtherFrame();
	}

	@Test
	public void surfaceDestroyedStopsTheFrames() {
		show();
		engine.onSurfaceDestroyed(holder);
		assertNoFurtherFrame();
	}

	@Test
	public void destroyStopsTheFrames() {
		show();
		engine.onDestroy();
		assertNoFurtherFrame();
	}

	@Test
	public void surfaceChangeTakesTheNewSize() {
		show();
		// A surface change passes its raw pixel size to ScreenMetrics.
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 300, 400);
		assertEquals(300, ScreenMetrics.getScreenWidth());
		assertEquals(400, ScreenMetrics.getScreenHeight());
	}

	static int level() {
		return ReflectionHelpers.getStaticField(BatteryState.class, "level");
	}

	@Test
	public void batteryStateFollowsBroadcastsWhileShown() {
		// The flag must be set before show() so the receiver is registered when the engine becomes
		// visible.
		Settings.batteryEnabled = true;
		show();
		service.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
		// Two tasks run here, which also gives the queued broadcast a turn on the main looper.
		frame();
		frame();
		assertEquals(42, level());
		engine.onVisibilityChanged(false);
		service.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 7));
		// Once the engine is hidden, the level 7 broadcast must not arrive, so the level stays 42.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(42, level());
	}

	static float acceleration() {
		return ReflectionHelpers.getStaticField(SensorTracker.class, "acceleration");
	}

	@Test
	public void sensorsListenWhileShown() {
		Settings.accelerometerEnabled = true;
		Settings.magneticFieldEnabled = true;
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(manager).addSensor(accelerometer);
		shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		show();
		// Both sensors share a single registered listener.
		assertEquals(1, shadowOf(manager).getListeners().size());
		for (float z : new float[] {9.8f, 11.8f}) {
			shadowOf(manager).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, z}).build());
		}
		// The first reading of 9.8 only seeds the tracker. The second reading of 11.8 leaves
		// acceleration at 1.8.
		assertEquals(1.8f, acceleration(), 1e-4f);
		engine.onVisibilityChanged(false);
		// Hiding the engine unregisters the listener.
		assertTrue(shadowOf(manager).getListeners().isEmpty());
	}

	@Test
	public void locationManagerIsHandedToTheTracker() {
		Settings.locationEnabled = true;
		show();
		// The tracker must get the very instance the service returns.
		assertSame(service.getSystemService(Context.LOCATION_SERVICE),
				ReflectionHelpers.getStaticField(LocationTracker.class, "locationManager"));
	}

	@Test
	public void debugModeShowsToastAndLayerBoxes() {
		Settings.debugMode = true;
		show();
		assertEquals("### デバッグモード ###", ShadowToast.getTextOfLatestToast());
		// Only text drawn after this count belongs to the next frame.
		int texts = shadowOf(canvas).getTextHistoryCount();
		frame();
		StringBuilder labels = new StringBuilder();
		for (int i = texts; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			labels.append(shadowOf(canvas).getDrawnTextEvent(i).text).append(' ');
		}
		// The frame draws two text labels, both "1:1", plus the rectangles checked next.
		assertEquals("1:1 1:1 ", labels.toString());
		assertTrue(shadowOf(canvas).getRectPaintHistoryCount() > 0);
	}

	/** The picker's preview flag comes from the host's engine wrapper, which Robolectric lacks. */
	@Implements(WallpaperService.Engine.class)
	public static class ShadowEngine {
		@Implementation
		protected boolean isPreview() {
			return false;
		}
	}

	@Test
	@Config(shadows = ShadowEngine.class)
	public void tapReachesTheWidgetManager() {
		Settings.touchEnabled = true;
		show();
		long now = SystemClock.uptimeMillis();
		// A touch-up at (120, 200) is passed on to WidgetManager as its offset, with no items
		// added. The frame after it still draws the background.
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 120, 200, 0));
		assertEquals(120, (int) ReflectionHelpers.getStaticField(WidgetManager.class, "offsetX"));
		assertEquals(200, (int) ReflectionHelpers.getStaticField(WidgetManager.class, "offsetY"));
		assertTrue(((List<?>) ReflectionHelpers.getStaticField(WidgetManager.class, "items")).isEmpty());
		assertTrue(at(frame(), "v_bg_1") >= 0);
	}

	@Test
	public void commandTurnsTouchOff() {
		Settings.touchEnabled = true;
		show();
		// A tap command returns null and sets FLAG_NOT_TOUCHABLE in the engine's window flags.
		assertNull(engine.onCommand(WallpaperManager.COMMAND_TAP, 1, 2, 0, null, false));
		int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
		assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
	}
}
