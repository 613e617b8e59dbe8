/*
 * Builds one ImageLayer per layerSpecs entry and resolves their drawable ids into
 * Settings.layerBitmapIds. On each draw it checks the screen orientation: portrait shows every
 * layer except the last, and landscape shows only the last. A change of orientation also clears
 * WidgetManager's items. Layers are drawn in spec order, so later entries paint over earlier ones.
 */
package com.garsator.android.livewallpaper.renderer;

import android.content.res.Configuration;
import android.graphics.Canvas;

import com.garsator.android.livewallpaper.clock.BitmapLoader;
import com.garsator.android.livewallpaper.clock.Logger;
import com.garsator.android.livewallpaper.clock.ScreenMetrics;
import com.garsator.android.livewallpaper.config.Settings;
import com.garsator.android.livewallpaper.layer.ImageLayer;

import java.util.ArrayList;
import java.util.Iterator;

public class LayerManager {
	private static ArrayList layers;

	/**
	 * Starts at 0, the value of Configuration.ORIENTATION_UNDEFINED, so the first draw applies the
	 * orientation even if resume was never called.
	 */
	private static int lastOrientation;

	public LayerManager() {
		layers = new ArrayList();
		loadBitmaps();
		createLayers();
	}

	/**
	 * Layers are reset first, and then only the layers for the current orientation are made
	 * visible. Square and undefined orientations are handled like portrait.
	 */
	private void applyOrientation() {

		resetLayers();
		// the last layer is the landscape background
		int fixedImageIndex = Settings.layerSpecs.length - 1;
		switch (ScreenMetrics.getOrientation()) {
		case Configuration.ORIENTATION_LANDSCAPE:
			Logger.logInfo("Screen : RANDSCAPE");
			((ImageLayer) layers.get(fixedImageIndex)).setVisible(true);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
		default:
			Logger.logInfo("Screen : PORTRAIT");
			for (Iterator i = layers.iterator(); i.hasNext();) {
				ImageLayer layer = ((ImageLayer) i.next());
				// Compares each layer's index with the last spec position, which createLayers gave
				// to the landscape background.
				if (layer.getIndex() != fixedImageIndex) {
					layer.setVisible(true);
				}
			}
			break;
		}
		// Recording the orientation here keeps orientationChanged false until the screen turns
		// again.
		lastOrientation = ScreenMetrics.getOrientation();
	}

	private void createLayers() {
		layers.clear();
		int length = Settings.layerSpecs.length;
		for (int i = 0; i < length; i++) {
			ImageLayer layer = new ImageLayer(i);
			layers.add(layer);
		}
	}

	/**
	 * Names are the spec prefix plus a 1-based number, for example "v_bg_1". Rows that were
	 * already allocated are reused, and their ids are looked up again.
	 */
	private void loadBitmaps() {
		StringBuilder builder = new StringBuilder(20);
		int length = Settings.layerSpecs.length;
		if (Settings.layerBitmapIds == null) {
			Settings.layerBitmapIds = new int[length][];
		}
		for (int i = 0; i < length; i++) {
			int imageCount = (Integer) Settings.layerSpecs[i][1];
			if (Settings.layerBitmapIds[i] == null) {
				Settings.layerBitmapIds[i] = new int[imageCount];
			}
			for (int iC = 0; iC < imageCount; iC++) {
				builder
						.append(Settings.layerSpecs[i][0].toString() + (iC + 1));
				Settings.layerBitmapIds[i][iC] = BitmapLoader
						.getDrawableId(builder.toString());
				builder.setLength(0);
			}
		}
	}

	private void refreshIfChanged() {
		if (orientationChanged()) {
			applyOrientation();
		}
	}

	/**
	 * Resets the layers as a side effect, and applyOrientation then resets them once more.
	 */
	private boolean orientationChanged() {
		boolean redraw = false;
		if (lastOrientation != ScreenMetrics.getOrientation()) {
			resetLayers();
			redraw = true;
		}
		return redraw;
	}

	// clears the widget items and resets every layer
	private void resetLayers() {
		WidgetManager.clearAll();
		for (Iterator i = layers.iterator(); i.hasNext();) {
			((ImageLayer) i.next()).reset();
		}
	}

	/**
	 * Reapplies the orientation whether or not it changed, then empties the widget list.
	 */
	public void resume() {
		Logger.logCaller();
		applyOrientation();
		WidgetManager.clearAll();
	}

	public void draw(Canvas canvas, int xOffset) {
		refreshIfChanged();
		ImageLayer layer;
		for (Iterator i = layers.iterator(); i.hasNext();) {
			layer = (ImageLayer) i.next();
			if (layer.isVisible()) {
				layer.draw(canvas, xOffset);
			}
		}
	}
}
