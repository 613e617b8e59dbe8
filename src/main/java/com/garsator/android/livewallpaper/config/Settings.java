/*
 * Static configuration tables that the clock and renderer classes read. Spec rows are Object
 * arrays that readers cast by column. The id tables start null and are filled on first use.
 */
package com.garsator.android.livewallpaper.config;

import android.graphics.Bitmap;

public class Settings {
	/**
	 * One row per layerSpecs entry, filled by LayerManager.loadBitmaps with the drawable ids for
	 * that entry's images.
	 */
	public static int[][] layerBitmapIds;
	/**
	 * One row per textSpecs entry, filled in the same way by WidgetManager.
	 */
	public static int[][] textBitmapIds;
	public static boolean debugMode = false;
	public static boolean touchEnabled = false;
	
	// drawable name prefix and image count lead each entry
	public static final Object[][] layerSpecs = {
		{"v_bg_", 1, 1,1,1,Alignment.FIX, Bitmap.Config.RGB_565},
		{"ly1_", 50,83,-1,1,Alignment.FIX, Bitmap.Config.RGB_565},
		{"h_bg_", 1,1,1,1,Alignment.CENTER, Bitmap.Config.RGB_565}
		};
	
	public static final int[][] layerPositions = { new int[2], new int[2], new int[2] };
	
	/**
	 * While empty, WidgetManager loads no text bitmaps and adds no items.
	 */
	public static final Object[][] textSpecs = {};
	public static boolean batteryEnabled = false;

	public static boolean locationEnabled = false;
	public static boolean clockEnabled = true;
	// type, x, y, date format, spacing or text size, alignment or color
	public static final Object[][] yearSpec = {{0,144,336,"yy",-46,0}};
	public static final Object[][] monthSpec = {{0,246,336,"MM",-46,0}};
	public static final Object[][] daySpec = {{0,352,336,"dd",-46,0}};
	public static final Object[][] hourSpec = {{0,60,503,"HH:",-62,0}};
	public static final Object[][] minuteSpec = {{0,280,503,"mm",-62,0}};

	public static boolean accelerometerEnabled = false;
	public static boolean gyroscopeEnabled = false;

	public static boolean lightEnabled = false;
	public static boolean magneticFieldEnabled = false;

	public static boolean pressureEnabled = false;
	public static boolean proximityEnabled = false;
	public static final byte[] emptyBytes = {};
	public static boolean temperatureEnabled = false;

}
