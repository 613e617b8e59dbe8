/*
 * Holds the wallpaper engine it was built for, fixed at construction, beside the inherited gesture
 * callbacks.
 */
package com.garsator.android.livewallpaper.cyberspace;

import android.view.GestureDetector;

/**
 * Gesture callbacks of the engine. Every gesture keeps the default handling.
 */
class GestureListener extends GestureDetector.SimpleOnGestureListener {
	GestureListener(LiveWallpaperEngine engine) {
		this.engine = engine;
	}
	
	final LiveWallpaperEngine engine;
}
