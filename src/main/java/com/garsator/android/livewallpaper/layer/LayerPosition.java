/*
 * A PointF whose x, y is the drawing point, carrying the layer's pixel size and base point; scroll
 * recomputes x, y from the base instead of adding to them.
 */
package com.garsator.android.livewallpaper.layer;

import android.graphics.PointF;

class LayerPosition extends PointF  {
	public float width, height;
	public float baseX, baseY;
	public float startX, startY;
	
	protected LayerPosition() {
		super();
	}
	
	protected LayerPosition(float x, float y) {
		super(x, y);
		baseX = x;
		baseY = y;
		startX = x;
		startY = y;
	}
	
	protected LayerPosition scroll(float xs, float ys) {
		x = baseX - xs;
		y = baseY - ys;
		return this;
	}

}
