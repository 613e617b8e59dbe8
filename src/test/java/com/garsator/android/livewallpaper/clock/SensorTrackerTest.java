/*
 * Registers one tracker for the accelerometer and the magnetic field on a shadow SensorManager,
 * then sends it readings. It reads the private static acceleration field by reflection.
 */
package com.garsator.android.livewallpaper.clock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SensorTrackerTest {
	@Test
	public void firstReadingSeedsAndMagneticReadingLeavesAcceleration() {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(manager).addSensor(accelerometer);
		shadowOf(manager).addSensor(magnetic);
		// Both sensors must be added to the shadow manager before startSensor, or there is nothing
		// to register with.
		SensorTracker tracker = new SensorTracker(manager);
		tracker.startSensor(Sensor.TYPE_ACCELEROMETER);
		tracker.startSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// A first accelerometer reading of 9.8 along z still leaves acceleration at 0, because it
		// only seeds the tracker.
		shadowOf(manager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, 9.8f}).build());
		assertEquals(0f, (float) ReflectionHelpers.getStaticField(SensorTracker.class, "acceleration"), 0f);

		// A magnetic-field event goes to the same listener but must not change the acceleration
		// value.
		shadowOf(manager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[] {0, 0, 50f}).build());
		assertEquals(0f, (float) ReflectionHelpers.getStaticField(SensorTracker.class, "acceleration"), 0f);
	}
}
