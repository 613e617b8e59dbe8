/*
 * Shows a bitmap centered on a point the caller gives, for about ten seconds from construction.
 * setPosition loads frame 0, fixes the bounds around that point and records the scroll offset at
 * that moment; draw reads those bounds, so setPosition runs first. Each draw of a visible,
 * animating layer reloads the current frame while reload cycles remain, advances the frame and the
 * countdown, and paints the bitmap at the top-left of the bounds, shifted with scrolling for
 * OFFSET alignment. The caller polls isExpired, which recycles the bitmap once the countdown drops
 * below zero.
 */
package com.garsator.android.livewallpaper.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

import com.garsator.android.livewallpaper.clock.BitmapLoader;
import com.garsator.android.livewallpaper.clock.ScreenMetrics;
import com.garsator.android.livewallpaper.config.Alignment;
import com.garsator.android.livewallpaper.config.Settings;

/**
 * a bitmap layer centered on a given point that expires after ten seconds
 * @see com.garsator.android.livewallpaper.clock.BitmapLoader
 */
public class TextLayer {
	private int index;
	private String label;  // Settings.textSpecs[index][0]
	private int frameCount;  // Settings.textSpecs[index][1]
	private long frameDuration; // Settings.textSpecs[index][2]
	private int reloadCycles;  // Settings.textSpecs[index][3]
	private int lastFrame;  // Settings.textSpecs[index][4]
	private Alignment alignment; // Settings.textSpecs[index][5]
	private Bitmap.Config config; // Settings.layerSpecs[index][6]
	private boolean ready;
	private boolean visible;
	private boolean animating;
	private int frame;
	private long elapsed, startTime, remaining;
	private int cycleCount;
    private Bitmap bitmap;
    private Paint paint;
	/**
	 * left and top are the bitmap's top-left corner for the centered placement.
	 */
	private int left, top;
    private int centerX, centerY;
	/**
	 * The scroll offset at placement, the reference point for later OFFSET shifts.
	 */
	private int shift;
    private LayerPosition position;
    private Rect bounds;
    /**
     * Construction time in elapsedRealtime ms; the ten-second countdown runs from here.
     */
    private long created;
    
    
	public TextLayer(int index) {
		this.index = index;
		this.label = Settings.textSpecs[index][0].toString();
		this.frameCount = (Integer) Settings.textSpecs[index][1];
		this.frameDuration = (Integer) Settings.textSpecs[index][2];
		this.reloadCycles = (Integer) Settings.textSpecs[index][3];
		this.lastFrame = (Integer) Settings.textSpecs[index][4];
		this.alignment = (Alignment) Settings.textSpecs[index][5];
		this.config = (Bitmap.Config) Settings.layerSpecs[index][6];
		this.ready = true;
		// Visible from the start; position and bounds stay empty until setPosition.
		this.visible = true;
		this.animating = true;
		this.frame = 0;
		this.cycleCount = 0;
		this.startTime = SystemClock.elapsedRealtime();
		if (paint==null) paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		if (position==null) position = new LayerPosition();
		if (bounds==null) bounds = new Rect();
		created = startTime;
	}
	
	
	/**
	 * Draws a translucent blue box over the bounds, a cyan dot at the center point and the
	 * remaining ms near the bottom-left, stroked white and then filled black.
	 */
	private void drawDebug(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(ScreenMetrics.dpToPxInt(16));
		paint.setStrokeWidth(ScreenMetrics.dpToPxInt(4));
		paint.setColor(0x200000ff);
		canvas.drawRect(bounds, paint);
		paint.setColor(Color.CYAN);
		canvas.drawPoint(centerX, centerY, paint);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawText(String.valueOf(remaining), bounds.left + 10, bounds.bottom - 10, paint);
		paint.setColor(0xff000000);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(ScreenMetrics.dpToPxInt(8));
		canvas.drawText(String.valueOf(remaining), bounds.left + 10, bounds.bottom - 10, paint);
	}
	
	private void applyOffset(int xOffset) {
	}


	/**
	 * Recycles the old bitmap and loads the current frame while reloadCycles is -1 or still above
	 * cycleCount; draw ignores the returned flag.
	 */
	private boolean updateBitmap() {
		boolean newly = true;
		if (reloadCycles == -1 || reloadCycles > cycleCount) {
			if (this.bitmap != null && !this.bitmap.isRecycled()) {
				this.bitmap.recycle();
				this.bitmap = null;
			}
			this.bitmap = BitmapLoader.loadBitmapById(Settings.textBitmapIds[index][frame], config);
		} else {
			newly = false;
		}
		return newly;
	}
	
	private void advanceFrame() {
		long now = SystemClock.elapsedRealtime();
		elapsed = now - startTime;
		// remaining starts at 0 and is refreshed only here, on every draw; 3000 ms after creation
		// it reads 7000.
		remaining = 10000 - (now - created);
		// The frame steps after frameDuration ms and wraps to lastFrame - 1 (counting from 1),
		// adding a cycle. Frames keep stepping after reloads stop, but the shown bitmap no longer
		// changes.
		if (elapsed > frameDuration) {
			frame++;
			if (frame >= frameCount) {
				frame = lastFrame - 1;
				cycleCount++;
			}
			startTime = SystemClock.elapsedRealtime();
		}
	}

	public void setPosition(int x, int y, int xOffset) {
		// Always loads a new bitmap
		bitmap = BitmapLoader.loadBitmapById(Settings.textBitmapIds[index][0], config);
		centerX = x;
		centerY = y;
		shift = xOffset;
		// Centers on (x, y): x 500 with bitmap width 200 gives left 400 and bounds from 400 to
		// 600.
		left = x - bitmap.getWidth()/2;
		top = y - bitmap.getHeight()/2;
		bounds.set(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
		position.set(x, y);
	}

    public void draw(Canvas canvas, int xOffset) {
       	if (visible) {
       		if (animating) {
	       		updateBitmap();
	       		// Runs on every draw, so the countdown goes on once the reload cycles are spent.
	       		advanceFrame();
	       		// Until now position held the center point; from here on it is the top-left corner
	       		// to draw at.
	       		position.set(bounds.left, bounds.top);
	       		if (alignment == Alignment.OFFSET) {
	       			// Moves by the change in scroll since placement, measured from the fixed left
	       			// so it never builds up: shift -100 and xOffset -300 give left - 200.
	       			bounds.offsetTo(left - shift + xOffset, top);
	       			position.set(bounds.left, bounds.top);
	       		}
	       		applyOffset(xOffset);
       		}
       		canvas.drawBitmap(bitmap, position.x, position.y, paint);
       		if (Settings.debugMode) {
       			drawDebug(canvas);
       		}
       	}
    }

	/**
	 * remaining stays 0 until the first draw, so a new layer is not expired; once this returns
	 * true the bitmap is recycled and the layer must not be drawn again.
	 */
	public boolean isExpired() {
		boolean expired = false;
		if (remaining < 0) {
			bitmap.recycle();
			expired = true;
		}
		return expired;
	}
	
}
