package com.garsator.android.livewallpaper.clock;

import android.content.BroadcastReceiver;

/**
 * Last values reported by the battery broadcast.
 */
public class BatteryState {
	/**
	 * Set only by BatteryReceiver; every field stays 0 until the first broadcast.
	 */
	static int health;
	static int status;
	static int plugged;
	static int level;
	static int voltage;
	static int temperature;

	public static BroadcastReceiver receiver = new BatteryReceiver();
}
