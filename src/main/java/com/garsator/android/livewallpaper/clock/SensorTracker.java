/*
 * Collects accelerometer and magnetic readings into static arrays and, on each accelerometer
 * event, turns the latest vector into a filtered motion value cached in acceleration. All state is
 * static, so every instance shares one SensorManager and one set of readings. The constructor must
 * run before startSensor or stopSensor. startSensor registers this listener for one sensor type at
 * the normal rate, and stopSensor removes every registration this listener holds.
 */
package com.garsator.android.livewallpaper.clock;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.text.DecimalFormat;

/**
 * センサーの情報を扱う
 * 
 */
public class SensorTracker implements SensorEventListener {
	private static final float[] rotationMatrix = new float[16];
	private static final float[] inclinationMatrix = new float[16];
	private static final float[] orientationMatrix = new float[16];

	// 加速度
	private static float[] accelerometerValues = new float[3];
	private static float[] gravityValues = new float[3];
	// 磁気
	private static float[] magneticValues = new float[3];

	private static SensorManager sensorManager;
	static DecimalFormat decimalFormat = new DecimalFormat();

	public SensorTracker(SensorManager sensorManager) {
		SensorTracker.sensorManager = sensorManager;
	}

	private static float acceleration;

	/**
	 * Zero means unseeded: the next reading sets it without producing a result.
	 */
	private static float filteredMagnitude = 0.0f;

	private static float computeMagnitude() {

		// 加速度を求める
		final float magnitude = Double.valueOf(Math.abs(Math.sqrt(Math.pow(
				accelerometerValues[0], 2.0)
				+ Math.pow(accelerometerValues[1], 2.0)
				+ Math.pow(accelerometerValues[2], 2.0)))).floatValue();

		// 取得方法の指定
		final int mode = 2;

		// undetected
		float result = 0.0f;

		// mode is fixed at 2, so only the high-pass branch runs.
		switch (mode) {
		case 0:
			result = magnitude;
			break;

		case 1:
			if (filteredMagnitude == 0.0f) {
				filteredMagnitude = magnitude;
			} else {
				// ----- Low Pass Filter -----
				filteredMagnitude = magnitude * 0.1f + (filteredMagnitude * 0.9f);
				result = filteredMagnitude;
			}
			break;

		case 2:
			if (filteredMagnitude == 0.0f) {
				filteredMagnitude = magnitude;
			} else {
				// ----- High Pass Filter -----
				filteredMagnitude = magnitude * 0.1f + (filteredMagnitude * 0.9f);
				// Example: filtered 9.8 and magnitude 10.8 give filtered 1.08 + 8.82 = 9.90 and
				// result 0.90; a steady reading drives the result toward 0.
				result = Math.abs(magnitude - filteredMagnitude);
			}
			break;

		case 3:
			// ----- Delta Filter -----
			result = Math.abs(magnitude - SensorManager.GRAVITY_EARTH);
			break;
		}
		return result;
	}

	public void stopSensor() {
		Logger.logDebug("LifeCycle", "########## SensorStop");
		sensorManager.unregisterListener(this);
	}

	public void startSensor(int type) {
		Logger.logDebug("LifeCycle", "########## SensorStart : " + type);
		Sensor sensor = sensorManager.getDefaultSensor(type);
		sensorManager.registerListener(this, sensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// 加速度
			accelerometerValues = event.values.clone();
			// 加速度をキャッシュする
			acceleration = computeMagnitude();
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			// 磁気
			magneticValues = event.values.clone();
			break;
		}
	}

	static {
		decimalFormat.applyLocalizedPattern("#0.000");
	}
}
