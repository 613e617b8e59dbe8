package com.garsator.android.livewallpaper.renderer;

import android.content.res.Configuration;
import android.graphics.Canvas;

import com.garsator.android.livewallpaper.clock.BitmapLoader;
import com.garsator.android.livewallpaper.clock.RandomUtil;
import com.garsator.android.livewallpaper.clock.ScreenMetrics;
import com.garsator.android.livewallpaper.config.Settings;
import com.garsator.android.livewallpaper.layer.TextLayer;

import java.util.LinkedList;
import java.util.ListIterator;

public class WidgetManager {
	/**
	 * Static, so the static clearAll can empty it. It stays null until an instance is built, which
	 * is why clearAll checks for null.
	 */
	private static LinkedList items;
	private static int offsetX;
	private static int offsetY;
	private static int scrollOffset;

	private static StringBuilder textBuilder;

	public WidgetManager() {
		items = new LinkedList();
		loadTextBitmaps();
	}

	public static void clearAll() {
		if (items != null) {
			items.clear();
		}
	}
	
	/**
	 * The new item gets the offsets current at creation; later setOffsets calls do not move it.
	 */
	private void addItem(int type) {
		TextLayer widget = new TextLayer(type);
		widget.setPosition(offsetX, offsetY, scrollOffset);
		items.add(widget);
	}

	private void addRandomItem() {
		int maxIndex = Settings.textSpecs.length - 1;

		// An empty textSpecs gives -1, and no item is added.
		if (maxIndex != -1) {
			// With a single spec the type is 0, without a call to RandomUtil.
			int type = maxIndex == 0 ? 0 : RandomUtil.randomInt(0, maxIndex);
			addItem(type);
		}
	}

	/**
	 * Resolves drawable ids the same way as LayerManager.loadBitmaps, using the text prefixes
	 * instead.
	 */
	private void loadTextBitmaps() {
		if (textBuilder == null) {
			textBuilder = new StringBuilder();
		}
		int length = Settings.textSpecs.length;
		if (Settings.textBitmapIds == null) {
			Settings.textBitmapIds = new int[length][];
		}
		for (int i = 0; i < length; i++) {
			int imageCount = (Integer) Settings.textSpecs[i][1];
			if (Settings.textBitmapIds[i] == null) {
				Settings.textBitmapIds[i] = new int[imageCount];
			}
			for (int iC = 0; iC < imageCount; iC++) {
				textBuilder.append(Settings.textSpecs[i][0].toString()
						+ (iC + 1));
				Settings.textBitmapIds[i][iC] = BitmapLoader
						.getDrawableId(textBuilder.toString());
				textBuilder.setLength(0);
			}
		}
	}

	/**
	 * Only portrait records the offsets; other orientations keep the old values and add nothing.
	 */
	public void setOffsets(int translateX, int translateY, int toScrollOffset) {
		switch (ScreenMetrics.getOrientation()) {
		case Configuration.ORIENTATION_PORTRAIT:
			offsetX = translateX;
			offsetY = translateY;
			scrollOffset = toScrollOffset;
			// Each call adds at most one item, and adding stops once 50 are live.
			if (items.size() < 50) {
				addRandomItem();
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
		default:
			break;
		}
	}

	public void draw(Canvas canvas, int xOffset) {
		ListIterator iterator = items.listIterator();
		TextLayer item;
		while (iterator.hasNext()) {
			item = (TextLayer) iterator.next();
			// finished items are dropped instead of drawn
			if(!item.isExpired()){
				item.draw(canvas, xOffset);
			}else{
				// Removing through the iterator avoids ConcurrentModificationException while the
				// list is being walked.
				iterator.remove();
			}
			
		}
	}
}
