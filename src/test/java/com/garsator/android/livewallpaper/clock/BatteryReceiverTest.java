/*
 * Feeds battery intents straight to the static receiver and checks the static fields it fills.
 * Intents with other actions must leave those fields as they were.
 */
package com.garsator.android.livewallpaper.clock;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryReceiverTest {
	@Test
	public void otherActionsAreIgnoredAndMissingExtrasReadZero() {
		Context context = RuntimeEnvironment.getApplication();
		BatteryState.receiver.onReceive(context, new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", 80).putExtra("voltage", 4100).putExtra("temperature", 310));
		// A power-connected intent carrying level 5 must not touch the stored level, which stays
		// at 80.
		BatteryState.receiver.onReceive(context, new Intent(Intent.ACTION_POWER_CONNECTED).putExtra("level", 5));
		assertEquals(80, BatteryState.level);
		assertEquals(4100, BatteryState.voltage);

		// This battery-changed intent has no voltage or temperature extras, so both go back to 0
		// instead of keeping 4100 and 310.
		BatteryState.receiver.onReceive(context, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 60));
		assertEquals(60, BatteryState.level);
		assertEquals(0, BatteryState.voltage);
		assertEquals(0, BatteryState.temperature);
	}
}
