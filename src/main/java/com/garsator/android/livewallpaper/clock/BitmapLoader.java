package com.garsator.android.livewallpaper.clock;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.garsator.android.livewallpaper.config.Settings;

public class BitmapLoader {

  /**
   * Read once when the class loads, so ScreenMetrics.init must run before BitmapLoader is first
   * touched.
   */
  private static final Resources resources = ScreenMetrics.getResources();
  private static BitmapFactory.Options options;

  public static int getDrawableId(String resourceName) {
    return getResourceId(resourceName, "drawable");
  }

  /**
   * Returns a resource ID during runtime based on name and type.
   */
  public static int getResourceId(String resourceName, String resourceType) {
    // getIdentifier returns 0 when this package has no resource of that name and type.
    return resources.getIdentifier(resourceName, resourceType, "com.garsator.android.livewallpaper.cyberspace");
  }

  private static Bitmap loadRawBitmap(int id) {
    return decodeBytes(CryptoUtil.loadEncryptedResource(id, CryptoUtil.decryptDes(Settings.emptyBytes)));
  }

  /**
   * Loads the Bitmap for the specified resource ID.
   */
  public static Bitmap loadBitmapById(int id, Config config) {
    if ("drawable".equals("drawable")) {
      return loadScaledById(id, config);
    }
    else if ("drawable".equals("raw")) {
      return scaleToDensity(loadRawBitmap(id));
    }
    return null;
  }

  private static Bitmap scaleToDensity(Bitmap bm) {
    // A null bitmap passes through as null.
    return bm == null ? null : scaleBitmap(bm, ScreenMetrics.getScale(), ScreenMetrics.getScale());
  }

  /**
   * Scales the Bitmap by the specified factors.
   */
  public static Bitmap scaleBitmap(Bitmap bm, float scaleX, float scaleY) {
    int width = bm.getWidth();
    int height = bm.getHeight();

    Matrix matrix = new Matrix();
    matrix.postScale(scaleX, scaleY);
    // Filtering is on for smooth scaling. The result is a new bitmap.
    return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
  }

  /**
   * Loads the Bitmap for the specified resource name.
   */
  public static Bitmap loadBitmap(String resourceName, Config config) {
    if ("drawable".equals("drawable")) {
      return loadNamedBitmap(resourceName, config);
    }
    else if ("drawable".equals("raw")) {
      return scaleToDensity(loadScaledDrawable(resourceName));
    }
    return null;
  }

  /**
   * Decodes the {@code src} into a Bitmap object.
   */
  private static Bitmap decodeBytes(byte[] src) {
    if (options == null) {
      initOptions();
    }
    // src must not be null.
    return BitmapFactory.decodeByteArray(src, 0, src.length, options);
  }

  /**
   * Sets up default parameters.
   */
  private static void initOptions() {
    // One options object is shared by both decode paths. decodeResource overwrites
    // inPreferredConfig, and that value stays for later decodes.
    options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    options.inDensity = 240;
    options.inDither = true;
    options.inPurgeable = true;
    // inScaled false stops BitmapFactory from density-scaling, so only scaleToDensity applies the
    // scale.
    options.inScaled = false;
  }

  /**
   * Loads the Bitmap for the drawable resource ID scaled to density.
   */
  public static Bitmap loadScaledById(int resId, Config config) {
    Bitmap bItem = decodeResource(resId, config);
    return bItem == null ? null : scaleToDensity(bItem);
  }

  /**
   * Loads the raw Bitmap for the drawable resource name scaled to density.
   */
  private static Bitmap loadScaledDrawable(String resourceName) {
    int resId = getResourceId(resourceName, "drawable");
    Bitmap bItem = null;
    // A resource id of 0 means the name was not found, and null is returned.
    if (resId != 0) {
      bItem = loadRawBitmap(resId);
      if (bItem != null) {
        bItem = scaleBitmap(bItem, ScreenMetrics.getScale(), ScreenMetrics.getScale());
      }
    }
    return bItem;
  }

  /**
   * Loads the Bitmap resource with the specified drawable resource name.
   */
  private static Bitmap loadDrawableBitmap(String resourceName, Config config) {
    int resId = getResourceId(resourceName, "drawable");
    return resId == 0 ? null : decodeResource(resId, config);
  }

  private static Bitmap decodeResource(int id, Config config) {
    if (options == null) {
      initOptions();
    }
    // Sets the shared options object without synchronization.
    options.inPreferredConfig = config;
    return BitmapFactory.decodeResource(resources, id, options);
  }

  /**
   * Loads the named drawable Bitmap scaled to density.
   */
  private static Bitmap loadNamedBitmap(String resourceName, Config config) {
    Bitmap bm = loadDrawableBitmap(resourceName, config);
    // The result is sized by ScreenMetrics scale, e.g. a 40 px source at 1.5 becomes 60 px.
    return bm == null ? null : scaleToDensity(bm);
  }
}
