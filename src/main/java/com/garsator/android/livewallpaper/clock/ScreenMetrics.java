/*
 * Holds static screen metrics read from Resources in init, and converts dp to pixels with a scale
 * that compares the screen's shorter side to a 480-wide layout. It also stores, for each
 * orientation, how far an 854 by 480 dp layout overhangs the real screen; callers subtract this
 * from vertical positions. init must run before any conversion or getter is used, since until then
 * scale is zero and resources is null.
 */
package com.garsator.android.livewallpaper.clock;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

public class ScreenMetrics {

  // Screen parameters.
  private static float density;
  private static int densityDpi;
  private static int screenWidth;
  private static int screenHeight;
  private static float scale;
  private static float scaledDensity;
  private static Resources resources;
  private static int layoutSize;
  /**
   * Indexed by the Configuration orientation constants, PORTRAIT being 1 and LANDSCAPE 2, so index
   * 0 stays unused.
   */
  private static final float[] offsets = new float[3];

  /**
   * @param dp The dp value to covert to pixels.
   * @return The pixel size represented by the dp size.
   */
  public static int dpToPxInt(int dp) {
    // Truncates toward zero, so 7 dp at scale 1.5 gives 10 px.
    return (int) (dp * scale);
  }

  /**
   * @param dp The dp value to covert to pixels.
   * @return The pixel size represented by the dp size.
   */
  public static float dpToPx(float dp) {
    return dp * scale;
  }

  public static void init(Resources aResources) {
    ScreenMetrics.resources = aResources;
    final DisplayMetrics display = aResources.getDisplayMetrics();
    final int rawHeightInset;
    
    density = display.density;
    scaledDensity = display.scaledDensity;
    densityDpi = display.densityDpi;
    if (isLargeScreen()){
      // On extra-large screens, 48 dp is added to the reported height before the sides are
      // compared; at density 1.0 that is 48 px.
      rawHeightInset = (int)(48 * display.density);
    }else{
      rawHeightInset = 0;
    }
    final int pixelsWidth = Math.min(display.widthPixels, display.heightPixels + rawHeightInset);
    final int pixelsHeight = Math.max(display.widthPixels, display.heightPixels + rawHeightInset);
    // Shorter side divided by 480, so a 720 by 1280 screen gives 1.5.
    scale = pixelsWidth / 480F;
    screenWidth = pixelsWidth;
    screenHeight = pixelsHeight;
    layoutSize = 2 * Math.min(screenWidth, screenHeight);
    // Half the difference between the design height and the real height; for 720 by 1280 this is
    // (1281 - 1280) / 2 = 0.5.
    offsets[Configuration.ORIENTATION_PORTRAIT] = (dpToPx(854) - screenHeight) / 2F;
    offsets[Configuration.ORIENTATION_LANDSCAPE] = (dpToPx(480) - screenWidth) / 2F;
  }
  
  public static final int getSdkVersion() {
    return Build.VERSION.SDK_INT;
  }
  
  public static void setScreenWidth(int aWidth) {
    screenWidth = aWidth;
  }
  
  public static void setScreenHeight(int aHeight) {
    screenHeight = aHeight;
    // Recomputes the portrait offset from the new height so that the two values stay in step.
    offsets[Configuration.ORIENTATION_PORTRAIT] = (dpToPx(854) - aHeight) / 2F;
  }
  
  public static boolean isLargeScreen() {
    return (getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) &&
        (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }
  
  public static float getOffset(int aOrientation) {
    return offsets[aOrientation];
  }
  
  public static int getOrientation() {
    return resources.getConfiguration().orientation;
  }
  
  public static Resources getResources() {
    return resources;
  }
  
  public static float getScale() {
    return scale;
  }
  
  public static int getScreenWidth() {
    return screenWidth;
  }
  
  public static int getScreenHeight() {
    return screenHeight;
  }
}
