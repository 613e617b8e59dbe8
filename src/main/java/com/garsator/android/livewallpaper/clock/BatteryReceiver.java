/*
 * Copies the battery extras of ACTION_BATTERY_CHANGED broadcasts into the static fields of
 * BatteryState, with 0 for any extra the intent lacks.
 */
package com.garsator.android.livewallpaper.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BatteryReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Any other action leaves the stored values as they were.
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			BatteryState.health = intent.getIntExtra("health", 0);
			BatteryState.status = intent.getIntExtra("status", 0);
			BatteryState.plugged = intent.getIntExtra("plugged", 0);
			BatteryState.level = intent.getIntExtra("level", 0);
			BatteryState.voltage = intent.getIntExtra("voltage", 0);
			BatteryState.temperature = intent.getIntExtra("temperature", 0);
		}
	}

}
