/*
 * Android asks this service for engines, and each new engine gets the service, so every engine
 * shares one handler.
 */
package com.garsator.android.livewallpaper.cyberspace;

import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

/**
 * The live wallpaper service that Android binds. Each engine draws its frames through handler.
 */
public class LiveWallpaperMain extends WallpaperService {
	/**
	 * The handler is bound to the main looper, so posted frame tasks run on the main thread, which
	 * is the queue the tests drain.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public Engine onCreateEngine() {
		return new LiveWallpaperEngine(this);
	}
}
