/*
 * Thin wrappers over android.util.Log: logInfo always writes at info level, logDebug only when
 * Settings.debugMode was on at class load, and logCaller records a call site.
 */
package com.garsator.android.livewallpaper.clock;

import android.util.Log;

import com.garsator.android.livewallpaper.config.Settings;

import java.util.Arrays;

public class Logger {

	/**
	 * Fixed when the class loads. Debug output follows Settings.debugMode.
	 */
	private final static boolean debugEnabled = Settings.debugMode;

	private final static Runtime runtime = Runtime.getRuntime();

	public static void logCaller() {
		StackTraceElement[] stackTraceElements = Thread.currentThread()
				.getStackTrace();
		// Takes the fourth frame of the current stack and logs its class, method, file and line.
		StackTraceElement caller = stackTraceElements[3];
		Log.i("com.garsator.android.livewallpaper.cyberspace", "at " + caller.getClassName() + "#"
				+ caller.getMethodName() + "(" + caller.getFileName() + ":"
				+ caller.getLineNumber() + ")");
	}

	public static void logInfo(Object... args) {
		// Arguments print as a list, so logInfo("a", 2) logs [a, 2].
		Log.i("com.garsator.android.livewallpaper.cyberspace", Arrays.toString(args));
	}

	public static void logDebug(Object... args) {
		if (debugEnabled) {
			Log.d("DebugLog", Arrays.toString(args));
		}
	}
}
