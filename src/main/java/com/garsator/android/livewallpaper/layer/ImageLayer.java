/*
 * Draws one animated wallpaper layer whose frames are the bitmaps Settings lists for this index.
 * The constructor reads the layer spec and calls setPosition, which loads frame 0 to learn its
 * size and turns the dp position into pixel coordinates and bounds. Each draw of a visible,
 * animating layer reloads the current frame while reload cycles remain, advances the frame once
 * its time is up, places the layer by its alignment and paints the bitmap raised by the
 * orientation offset. reset puts the animation back to its start and hides the layer until
 * setVisible(true).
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
 * an animated bitmap layer drawn onto the wallpaper canvas
 * @see com.garsator.android.livewallpaper.clock.BitmapLoader
 */
public class ImageLayer {
	private int index;
	private String label;  // Settings.layerSpecs[index][0]
	private int frameCount;  // Settings.layerSpecs[index][1]
	private long frameDuration; // Settings.layerSpecs[index][2]
	private int reloadCycles;  // Settings.layerSpecs[index][3]
	private int lastFrame;  // Settings.layerSpecs[index][4]
	private Alignment alignment; // Settings.layerSpecs[index][5]
	private Bitmap.Config config; // Settings.layerSpecs[index][6]
	private boolean ready;
	private boolean visible;
	private boolean animating;
	/**
	 * Zero-based index into Settings.layerBitmapIds[index], the frame loaded on the next reload.
	 */
	private int frame;
	/**
	 * startTime is when the current frame began and elapsed is the time since then, both in
	 * SystemClock.elapsedRealtime milliseconds.
	 */
	private long elapsed, startTime;
	/**
	 * Counts wraps past the last frame; once it reaches reloadCycles the bitmap stops being
	 * reloaded.
	 */
	private int cycleCount;
    private Bitmap bitmap;
	public Paint paint;
    /**
     * Pixel placement: baseX/baseY from the spec, x/y after alignment, and width/height of frame
     * 0.
     */
    private LayerPosition position;
    /**
     * Pixel rectangle written only by setPosition; draw does not move it.
     */
    private Rect bounds;
    /**
     * Screen-sized grid image shared by all layers, made once by the first layer built while debug
     * mode is on.
     */
    private static Bitmap debugBitmap;
	
	/**
	 * Spec entries 1 to 4 must be Integers, 5 an Alignment and 6 a Bitmap.Config, or the casts
	 * throw ClassCastException. Position values are in dp.
	 */
	public ImageLayer(int index) {
		this.index = index;
		this.label = Settings.layerSpecs[index][0].toString();
		this.frameCount = (Integer) Settings.layerSpecs[index][1];
		this.frameDuration = (Integer) Settings.layerSpecs[index][2];
		this.reloadCycles = (Integer) Settings.layerSpecs[index][3];
		this.lastFrame = (Integer) Settings.layerSpecs[index][4];
		this.alignment = (Alignment) Settings.layerSpecs[index][5];
		this.config = (Bitmap.Config) Settings.layerSpecs[index][6];
		this.ready = true;
		this.visible = false;
		this.animating = true;
		this.frame = 0;
		this.cycleCount = 0;
		this.startTime = SystemClock.elapsedRealtime();
		if (paint==null) paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// The base point is the spec position in pixels; CENTER and OFFSET alignments compute x
		// from it on every draw.
		if (position==null) position = new LayerPosition(ScreenMetrics.dpToPx(Settings.layerPositions[index][0]), ScreenMetrics.dpToPx(Settings.layerPositions[index][1]));
		if (bounds==null) bounds = new Rect();
		// Needs position and bounds to exist first, because setPosition writes into both.
		this.setPosition(Settings.layerPositions[index][0], Settings.layerPositions[index][1]);
		if (Settings.debugMode && debugBitmap == null) {
			debugBitmap = Bitmap.createBitmap(ScreenMetrics.getScreenWidth(), ScreenMetrics.getScreenHeight(), Bitmap.Config.ARGB_4444);
			drawGrid(debugBitmap);
		}
	}
	
	/**
	 * Paints a translucent red grid every 50 px, labeling each line with its pixel value down the
	 * left edge and across the middle row; both directions loop up to the screen height.
	 */
	private void drawGrid(Bitmap bitmap){
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(0x66ff0000);
        paint.setStrokeWidth(1.0f);
        int screenWidth = ScreenMetrics.getScreenWidth();
        int screenHeight = ScreenMetrics.getScreenHeight();
        for (int i = 0; i<screenHeight; i += 50) {
        	canvas.drawText("" + i, 0, i, paint);
        	canvas.drawText("" + i, i, screenHeight/2, paint);
        	canvas.drawLine(0, i, screenWidth, i, paint);
        	canvas.drawLine(i, 0, i, screenHeight, paint);
        }
	}
	
	private void drawDebug(Canvas canvas) {
		// Layer 0 gets the full-screen grid; any other layer gets a yellow box over its area, a
		// green dot at its top-left corner and an index:frame label with the frame counted from 1.
		if (index == 0) {
			canvas.drawBitmap(debugBitmap, 0, 0, null);
		} else {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(ScreenMetrics.dpToPxInt(16));
			paint.setStrokeWidth(ScreenMetrics.dpToPxInt(4));
			paint.setColor(0x20ffff00);
			canvas.drawRect(position.x, position.y - ScreenMetrics.getOffset(ScreenMetrics.getOrientation()), position.x + position.width, position.y + position.height - ScreenMetrics.getOffset(ScreenMetrics.getOrientation()), paint);
			paint.setColor(Color.GREEN);
			canvas.drawPoint(position.x, position.y - ScreenMetrics.getOffset(ScreenMetrics.getOrientation()), paint);
			// The label is drawn twice at the same point, stroked white and then filled black, so
			// it shows as outlined text on any background.
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawText(String.valueOf(index) + ":" + String.valueOf(frame + 1), position.x + ScreenMetrics.dpToPxInt(4), position.y + ScreenMetrics.dpToPxInt(20) - ScreenMetrics.getOffset(ScreenMetrics.getOrientation()), paint);
			paint.setColor(0xff000000);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(ScreenMetrics.dpToPxInt(8));
			canvas.drawText(String.valueOf(index) + ":" + String.valueOf(frame + 1), position.x + ScreenMetrics.dpToPxInt(4), position.y + ScreenMetrics.dpToPxInt(20) - ScreenMetrics.getOffset(ScreenMetrics.getOrientation()), paint);
		}
		
	}
	
	private void drawOverlay(Canvas canvas, int xOffset) {
		
	}

	/**
	 * While reloadCycles is -1 (no limit) or still above cycleCount, recycles the old bitmap and
	 * loads the current frame on every call; after that it returns false and draw stops advancing.
	 */
	private boolean updateBitmap() {
		boolean newly = true;
		if (reloadCycles == -1 || reloadCycles > cycleCount) {
			if (this.bitmap != null && !this.bitmap.isRecycled()) {
				this.bitmap.recycle();
				this.bitmap = null;
			}
			this.bitmap = BitmapLoader.loadBitmapById(Settings.layerBitmapIds[index][frame], config);
		} else {
			newly = false;
		}
		return newly;
	}
	
	/**
	 * Moves to the next frame only after more than frameDuration ms. Past the end it wraps to
	 * lastFrame - 1, so lastFrame counts from 1: frameCount 4 and lastFrame 3 play 0,1,2,3, then
	 * 2,3, adding one cycle per wrap.
	 */
	private void advanceFrame() {
		elapsed = SystemClock.elapsedRealtime() - startTime;
		if (elapsed > frameDuration) {
			frame++;
			if (frame >= frameCount) {
				frame = lastFrame - 1;
				cycleCount++;
			}
			// The timer restarts from now rather than adding frameDuration, so a late draw also
			// pushes back the frames after it.
			startTime = SystemClock.elapsedRealtime();
		}
	}

	public int getIndex() {
		return index;
	}
	

    public ImageLayer setVisible(boolean visible) {
    	this.visible = visible;
    	return this;
    }

	/**
	 * x and y are in dp.
	 */
	public void setPosition(float x, float y) {
		// Lazy loader
		if (bitmap == null) {
			bitmap = BitmapLoader.loadBitmapById(Settings.layerBitmapIds[index][0], config);
			// The size is taken only on the first load, so later frame reloads and reset keep it.
			position.width = bitmap.getWidth();
			position.height = bitmap.getHeight();
		}
		float offsetX;
		if (alignment != Alignment.CENTER) {
			offsetX = ScreenMetrics.dpToPx(x);
		} else {
			// CENTER places the bitmap mid-screen plus the dp shift: screen width 1080, bitmap
			// width 400 and x 0 give 340.
			offsetX = ScreenMetrics.dpToPx(x) + (ScreenMetrics.getScreenWidth() - position.width)/2;
		}
		float offsetY = ScreenMetrics.dpToPx(y);
		position.set(offsetX, offsetY);
		bounds.set((int) position.x, (int) position.y, (int) (position.x + position.width), (int) (position.y + position.height));
	}

    /**
     * xOffset is the horizontal scroll in pixels and is used only by OFFSET alignment.
     */
    public void draw(Canvas canvas, int xOffset) {
       	if (visible) {
       		if (animating) {
	       		boolean newly = updateBitmap();
	       		// Once the cycles are spent the frame freezes. With frameCount 4, lastFrame 3 and
	       		// reloadCycles 2, the draw that loads frame 3 wraps to cycle 2, and frame 3's
	       		// bitmap then stays on screen.
	       		if (newly) advanceFrame();
	       		if (alignment == Alignment.CENTER) {
	       			// Recomputed from baseX on every draw, so a change in screen width re-centers
	       			// the layer.
	       			position.x = position.baseX + (ScreenMetrics.getScreenWidth() - position.width)/2;           			
	       		} else if (alignment == Alignment.OFFSET) {
	       			// scroll(-xOffset, 0) sets x to baseX + xOffset and returns y to baseY.
	       			position.scroll(-xOffset, 0);
	       		}
	       		drawOverlay(canvas, xOffset);
       		}
       		// Also runs when not animating, using the last bitmap and position.
       		canvas.drawBitmap(bitmap, position.x, position.y - ScreenMetrics.getOffset(ScreenMetrics.getOrientation()), paint);
       		if (Settings.debugMode) {
       			if (index != 0) drawDebug(canvas);
       		}
       	}
    }

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Keeps the current bitmap, so setPosition skips loading and the size stays the same; the
	 * layer stays hidden until setVisible(true).
	 */
	public ImageLayer reset() {
		this.ready = true;
		this.visible = false;
		this.animating = true;
		this.frame = 0;
		this.cycleCount = 0;
		this.startTime = SystemClock.elapsedRealtime();
		this.setPosition(Settings.layerPositions[index][0], Settings.layerPositions[index][1]);
		return this;
	}
	
}
