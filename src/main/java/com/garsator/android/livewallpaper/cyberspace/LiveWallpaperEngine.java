/*
 * Draws the wallpaper by repeatedly posting a DrawRunnable to the service handler. Each drawFrame
 * paints the background layers, then the clock elements and touch overlay if enabled, then pauses
 * for the FrameLimiter delay and reposts itself while visible. onVisibilityChanged starts and
 * stops that loop: on show it resumes the background and registers sensors and the battery
 * receiver, and on hide it undoes them. Touch-up positions go to the overlay together with the
 * scroll offset stored by onOffsetsChanged. The static Settings flags decide which parts get
 * created, and the same flags must guard every later use of them.
 */
package com.garsator.android.livewallpaper.cyberspace;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.garsator.android.livewallpaper.clock.BatteryState;
import com.garsator.android.livewallpaper.clock.ClockOverlay;
import com.garsator.android.livewallpaper.clock.ClockWidget;
import com.garsator.android.livewallpaper.clock.DayClockElement;
import com.garsator.android.livewallpaper.clock.LocationTracker;
import com.garsator.android.livewallpaper.clock.Logger;
import com.garsator.android.livewallpaper.clock.MinuteClockOverlay;
import com.garsator.android.livewallpaper.clock.MonthClockElement;
import com.garsator.android.livewallpaper.clock.ScreenMetrics;
import com.garsator.android.livewallpaper.clock.SensorTracker;
import com.garsator.android.livewallpaper.config.Settings;
import com.garsator.android.livewallpaper.renderer.FrameLimiter;
import com.garsator.android.livewallpaper.renderer.LayerManager;
import com.garsator.android.livewallpaper.renderer.WidgetManager;

import java.util.concurrent.TimeUnit;

/**
 * ライブ壁紙に関する各種処理を行う
 * 
 */
class LiveWallpaperEngine extends WallpaperService.Engine implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/** 座標 */
	private final int[] touchX = new int[1], touchY = new int[1];

	/** 座標X */
	private int xPixelOffset;
	/** 座標Y */
	private int yPixelOffset;

	/** 可視フラグ */
	private boolean visible;

	/** スレッド情報 */
	private final Runnable drawRunnable = new DrawRunnable(this);

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureListener(this);

	/** 座標 */
	private Rect visibleArea = new Rect();

	/** 座標X */
	private float xOffset;
	
	/**
	 * Set on each touch-up to whether the point lies in visibleArea, which is an empty Rect here;
	 * an empty Rect contains no point, so this stays false until the area gets bounds.
	 */
	private boolean tapInside;
	
	private SensorTracker sensorTracker;

	/**
	 * Outer wallpaper service; its handler runs every frame.
	 */
	final LiveWallpaperMain service;

	/**
	 * Built with 30 here; nextDelay gives the nanoseconds drawFrame sleeps between frames.
	 */
	private FrameLimiter frameRateLimiter;
	private LayerManager backgroundRenderer;
	private WidgetManager overlayRenderer;

	/**
	 * コンストラクタ
	 * 
	 * @param service
	 */
	public LiveWallpaperEngine(LiveWallpaperMain service) {
		// An Engine is an inner class of WallpaperService, so its constructor needs this qualified
		// call to bind it to the given service.
		service.super();
		this.service = service;
		Logger.logCaller();

		Context context = service.getApplicationContext();
		// Stores the resources that ScreenMetrics.getResources hands out, which
		// CryptoUtil.loadEncryptedResource reads raw resources through.
		ScreenMetrics.init(service.getResources());

		if (frameRateLimiter == null) {
			frameRateLimiter = new FrameLimiter(30);
		}
		if (backgroundRenderer == null) {
			backgroundRenderer = new LayerManager();
		}
		// overlayRenderer exists only under touchEnabled. drawFrame and onTouchEvent reach it only
		// under the same flag.
		if (Settings.touchEnabled) {
			if (overlayRenderer == null) {
				overlayRenderer = new WidgetManager();
			}
		}
		// drawFrame draws these same five clock parts only under clockEnabled, so both checks must
		// stay in step.
		if (Settings.clockEnabled) {
			ClockWidget.init(context);
			MonthClockElement.initAll(context);
			DayClockElement.initAll(context);
			ClockOverlay.init(context);
			MinuteClockOverlay.init(context);
		}
		if (Settings.debugMode) {
			Toast.makeText(context, "### デバッグモード ###", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 描画処理
	 */
	final void drawFrame() {
		final SurfaceHolder holder = getSurfaceHolder();
		Canvas canvas = null;
		try {
			// lockCanvas can return null when the surface is not ready; nothing is drawn then, but
			// the finally block still tries to unlock.
			canvas = holder.lockCanvas();

			if (canvas != null) {
				// Order sets layering: the background first, the clock parts over it, the overlay
				// on top.
				backgroundRenderer.draw(canvas, xPixelOffset);
				if (Settings.clockEnabled) {
					ClockWidget.drawAll(canvas);
					MonthClockElement.drawAll(canvas);
					DayClockElement.drawAll(canvas);
					ClockOverlay.drawAll(canvas);
					MinuteClockOverlay.drawAll(canvas);

				}
				if (Settings.touchEnabled) {
					overlayRenderer.draw(canvas, xPixelOffset);
				}
			}
		} finally {
			// An IllegalArgumentException from unlocking is only logged, so the frame loop keeps
			// going.
			try {
				holder.unlockCanvasAndPost(canvas);

			} catch (IllegalArgumentException e) {
				Logger.logDebug("draw:IllegalArgumentException");
			}
		}
		// Dropping any queued draw before posting keeps at most one pending frame, so a direct
		// call from onVisibilityChanged does not start a second loop.
		service.handler.removeCallbacks(drawRunnable);

		if (visible) {
			try {
				// The sleep blocks whichever thread calls drawFrame for the limiter's delay; an
				// interrupt just cuts the pause short.
				TimeUnit.NANOSECONDS.sleep(frameRateLimiter.nextDelay());
			} catch (InterruptedException e) {
			}
			service.handler.post(drawRunnable);
		}
	}

	private void registerBatteryReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the current
		// state as soon as it is registered.
		service.registerReceiver(BatteryState.receiver, intentFilter);
	}

	private void registerLocationListener() {

		// Only hands the LocationManager to LocationTracker; no location updates are requested
		// here.
		LocationManager locationManager = (LocationManager) service
				.getSystemService(Context.LOCATION_SERVICE);
		LocationTracker.setLocationManager(locationManager);
	}

	private void registerSensors() {
		Logger.logCaller();

		// Created on the first show and reused on later shows.
		if (sensorTracker == null) {
			final SensorManager sensorManager = (SensorManager) service
					.getSystemService(Context.SENSOR_SERVICE);
			sensorTracker = new SensorTracker(sensorManager);
		}

		// Registered on each show. onVisibilityChanged unregisters it on hide under the same
		// batteryEnabled, keeping the calls paired.
		if(Settings.batteryEnabled) {
			registerBatteryReceiver();
		}
		if(Settings.locationEnabled) {
			registerLocationListener();
		}

		// SensorTracker only keeps accelerometer and magnetic readings, so other types are
		// delivered and ignored. On hide, stopSensor runs under accelerometerEnabled and
		// unregisters them all.
		if (Settings.accelerometerEnabled) {
			sensorTracker.startSensor(Sensor.TYPE_ACCELEROMETER);
		}
		if (Settings.magneticFieldEnabled) {
			sensorTracker.startSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
		if (Settings.gyroscopeEnabled) {
			sensorTracker.startSensor(Sensor.TYPE_GYROSCOPE);
		}
		if (Settings.lightEnabled) {
			sensorTracker.startSensor(Sensor.TYPE_LIGHT);
		}
		if (Settings.pressureEnabled) {
			sensorTracker.startSensor(Sensor.TYPE_PRESSURE);
		}
		if (Settings.temperatureEnabled) {
			sensorTracker.startSensor(Sensor.TYPE_TEMPERATURE);
		}
		if (Settings.proximityEnabled) {
			sensorTracker.startSensor(Sensor.TYPE_PROXIMITY);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.service.wallpaper.WallpaperService.Engine#onCommand(java.lang
	 * .String, int, int, int, android.os.Bundle, boolean)
	 */
	@Override
	public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
			boolean resultRequested) {
		// Any command turns touch delivery off for this engine, whatever onCreate set.
		this.setTouchEventsEnabled(false);
		if (action.equals(WallpaperManager.COMMAND_TAP)) {
		} else if (action.equals(WallpaperManager.COMMAND_DROP)) {
		}
		return super
				.onCommand(action, x, y, z, extras, resultRequested);
	}

	/** 
	 * 壁紙作成時に呼ばれる
	 */
	@Override
	public void onCreate(final SurfaceHolder surfaceHolder) {
		Logger.logCaller();
		super.onCreate(surfaceHolder);
		// Touch events are wanted only when the overlay, created under touchEnabled, exists.
		setTouchEventsEnabled(Settings.touchEnabled);
	}

	/** 
	 * 壁紙破棄時に呼ばれる
	 */
	@Override
	public void onDestroy() {
		Logger.logCaller();
		super.onDestroy();
		// Removes a queued frame so none runs after the engine is gone.
		service.handler.removeCallbacks(drawRunnable);
	}

	/** 
	 * 画面スクロール時に呼ばれる
	 */
	@Override
	public void onOffsetsChanged(float xOffset, float yOffset,
			float xOffsetStep, float yOffsetStep, int xPixelOffset,
			int yPixelOffset) {
		this.xOffset = xOffset;
		// Read by drawFrame and onTouchEvent as the horizontal scroll for the background and
		// overlay.
		this.xPixelOffset = xPixelOffset;
		this.yPixelOffset = yPixelOffset;
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.service.wallpaper.WallpaperService.Engine#onSurfaceChanged
	 * (android.view.SurfaceHolder, int, int, int)
	 */
	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Logger.logCaller();
		super.onSurfaceChanged(holder, format, width, height);

		ScreenMetrics.setScreenWidth(width);
		ScreenMetrics.setScreenHeight(height);

		Canvas canvas = null;
		try {
			// Locks and posts the resized surface once without drawing; a null canvas from
			// lockCanvas is skipped.
			canvas = holder.lockCanvas();
		} finally {
			if (canvas != null)
				holder.unlockCanvasAndPost(canvas);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.service.wallpaper.WallpaperService.Engine#onSurfaceCreated
	 * (android.view.SurfaceHolder)
	 */
	@Override
	public void onSurfaceCreated(SurfaceHolder holder) {
		Logger.logCaller();
		super.onSurfaceCreated(holder);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.service.wallpaper.WallpaperService.Engine#onSurfaceDestroyed
	 * (android.view.SurfaceHolder)
	 */
	@Override
	public void onSurfaceDestroyed(SurfaceHolder holder) {
		Logger.logCaller();
		super.onSurfaceDestroyed(holder);
		// With visible false, a later drawFrame no longer reposts; removing the queued runnable
		// stops the loop now.
		visible = false;

		service.handler.removeCallbacks(drawRunnable);
	}

	/** 
	 * ユーザーのタッチを監視
	 */
	@Override
	public void onTouchEvent(MotionEvent event) {
		// Non-short-circuit operators, so both sides are always evaluated. Touches count outside
		// preview, or in preview in debug mode, and only with touchEnabled.
		if ((!isPreview() | Settings.debugMode) & Settings.touchEnabled) {
			// マルチタッチ対応
			int action = event.getAction();
			int touchCount = event.getPointerCount();
			// Only single-pointer events are handled; with one pointer the index decoded from the
			// action is 0, the only slot in touchX and touchY.
			if (touchCount <= 1) {
				int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				touchX[pointerIndex] = (int) event.getX(pointerIndex);
				touchY[pointerIndex] = (int) event.getY(pointerIndex);
				long downTime = event.getEventTime() - event.getDownTime();
				Logger.logDebug("LifeCycle", "onTouchEvent : "
						+ touchX[pointerIndex] + ", " + touchY[pointerIndex]);

				// Only UP and POINTER_UP act on the touch; down and move events are just logged.
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP: {
					overlayRenderer.setOffsets(touchX[pointerIndex],
							touchY[pointerIndex], xPixelOffset);
					if (visibleArea != null) {
						tapInside = visibleArea.contains(
								touchX[pointerIndex],
								touchY[pointerIndex]);
					}
				}
					break;

				}
			}
		}
		// The base class sees every event, filtered out or not.
		super.onTouchEvent(event);
	}

	
	@Override
	public void onVisibilityChanged(boolean visible) {
		// drawFrame reads this to decide whether to repost itself.
		this.visible = visible;

		if (visible) {
			Logger.logInfo("onVisibilityChanged : ON");

			// The background resumes before registerSensors and before the first frame.
			backgroundRenderer.resume();

			registerSensors();
			// Draws the first frame at once and starts the repost loop.
			drawFrame();

		} else {
			Logger.logInfo("onVisibilityChanged : OFF");
			if (Settings.accelerometerEnabled) {
				sensorTracker.stopSensor();
			}
			if (Settings.batteryEnabled) {
				service.unregisterReceiver(BatteryState.receiver);
			}

			// With visible false drawFrame no longer reposts; this drops any frame still queued.
			service.handler.removeCallbacks(drawRunnable);

		}
	}
}
