/*
 * Posted to the service handler to draw one engine frame per run.
 */
package com.garsator.android.livewallpaper.cyberspace;

class DrawRunnable implements Runnable {
	DrawRunnable(LiveWallpaperEngine engine) {
		this.engine = engine;
	}
	
	final LiveWallpaperEngine engine;
	
	@Override
	public void run() {
		engine.drawFrame();
	}
}
