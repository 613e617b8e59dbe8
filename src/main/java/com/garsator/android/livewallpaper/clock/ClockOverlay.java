/*
 * Draws clock overlays from the rows of Settings.hourSpec: init builds one instance per row, and
 * the row's first value picks a glyph-bitmap readout, a Paint text readout or an analog dial with
 * hands. Construction reads the rest of the row into per-instance position, format and paint,
 * while the glyph bitmaps, the hand-angle array and the rotation matrix are static and shared by
 * every instance. drawAll then formats the current time on each call and draws the instances, but
 * only in portrait. ScreenMetrics must be initialised first, since positions, sizes and the
 * vertical offset all come from its scale.
 */
package com.garsator.android.livewallpaper.clock;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import com.garsator.android.livewallpaper.config.Settings;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Draws clock overlays on top of a background.
 */
public class ClockOverlay {
  /**
   * English is fixed so that month names, weekday names and the AM/PM marker come out as the exact
   * keys in row 0 of glyphTable.
   */
  private static final Locale locale =Locale.ENGLISH;
  /**
   * Row 0 holds the tokens that formatTime can produce, and row 1 holds the drawable name for the
   * token at the same index, so both rows must keep the same length and order.
   */
  private static final String[][] glyphTable = new String[][] {
    // Format characters.
    {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
     "/", ":", ".", ",", " ", "-", "\u5E74", "\u6708", "\u65E5",
     "AM", "PM",
     "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
     "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"},
    // Drawables (resource names).
    {"dc_g_0", "dc_g_1", "dc_g_2", "dc_g_3", "dc_g_4", "dc_g_5",
     "dc_g_6", "dc_g_7", "dc_g_8", "dc_g_9",
     "dc_g_slash", "dc_g_colon", "dc_g_dot", "dc_g_comma",
     "dc_g_space", "dc_g_hyphen", "dc_g_year", "dc_g_month",
     "dc_g_day", "dc_g_am", "dc_g_pm",
     "dm_g_1", "dm_g_2", "dm_g_3", "dm_g_4", "dm_g_5", "dm_g_6", "dm_g_7",
     "dm_g_8", "dm_g_9", "dm_g_10", "dm_g_11", "dm_g_12",
     "dw_g_1", "dw_g_2", "dw_g_3", "dw_g_4", "dw_g_5", "dw_g_6", "dw_g_7"}
  };
  
  private String format;
  private Point position;
  /**
   * Per instance because each row has its own axis and spacing; maps a token to its advance in
   * pixels, stored as a Float.
   */
  private HashMap glyphWidths;
  private Paint paint;
  private Bitmap[] handBitmaps;
  private int[] handX, handY;
  /**
   * Static, so every analog instance writes and reads the same angles; index 0 belongs to the dial
   * and is never used for rotation.
   */
  private static int[] handAngles;
  private static Matrix matrix;
  /**
   * Shared by all instances and loaded once; a token maps to null when its drawable did not load.
   */
  private static HashMap glyphBitmaps;
  private int type;
  private int index;
  private static ClockOverlay[] instances;
  private int axis;
  private static final String[] handResources = new String[] {"ac_dials", "ac_h", "ac_m", "ac_s"};
  
  /**
   * Constructor, to be used only in init()
   * @param i
   * @param context
   */
  private ClockOverlay(int i, Context context) {
    index = i;
    // Row layout: 0 is the type, 1 and 2 are x and y in dp, and later values are read by the init
    // method chosen here; an unknown type leaves the instance without position or paint, and
    // drawAll skips it.
    type = ((Integer)Settings.hourSpec[index][0]).intValue();
    switch (type){
      case 0:
        this.initGlyphs();
        break;
      case 1:
        this.initText(context);
        break;
      case 2:
        this.initHands();
        break;
      default:
        break;
    }
  }

  /**
   * Gets formatted time string.
   *
   * @param format The format string.
   * @return A time string based on the current time.
   */
  public static String formatTime(String format) {
    SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
    long milliseconds = System.currentTimeMillis();
    Date date = new Date(milliseconds);

    return formatter.format(date);
  }
  
  /**
   * Initialize glyphs overlay.
   */
  private void initGlyphs() {
    if (this.position == null){
      this.position = new Point();
      this.setPosition(
        ((Integer)Settings.hourSpec[index][1]).intValue(), 
        ((Integer)Settings.hourSpec[index][2]).intValue()
      );
    }
    if (this.paint == null){
      this.paint = new Paint();
    }
    // Only the first glyph instance loads the bitmaps; later glyph instances reuse them.
    if (glyphBitmaps == null) {
      glyphBitmaps = new HashMap(glyphTable[1].length);
      int k = 0;
      for(String name: glyphTable[1]){
        glyphBitmaps.put(glyphTable[0][k], BitmapLoader.loadBitmap(name, Bitmap.Config.ARGB_4444));
        k++;
      }
    }
    this.format = Settings.hourSpec[index][3].toString();
    this.axis = ((Integer)Settings.hourSpec[index][5]).intValue();
    // Spacing in dp converted to pixels, e.g. 4 dp at scale 1.5 becomes 6 px.
    float interglyphOffset = ScreenMetrics.dpToPxInt(((Integer)Settings.hourSpec[index][4]).intValue());
    if (glyphWidths == null){
      glyphWidths = new HashMap(glyphTable[1].length);
    }
    // Each token's advance is its bitmap width for a horizontal row (axis 0) or its height for a
    // vertical one (axis 1), plus the spacing; a 30 px wide digit with 6 px spacing advances 36
    // px. Tokens without a bitmap get no entry.
    Iterator it = glyphBitmaps.entrySet().iterator();
    while (it.hasNext()){
      Map.Entry pairs = (Map.Entry)it.next();
      Bitmap bm = (Bitmap) pairs.getValue();
      if (bm != null){
        switch (this.axis){
          case 0:
            glyphWidths.put((String)pairs.getKey(), bm.getWidth() + interglyphOffset);
            break;
          case 1:
            glyphWidths.put((String)pairs.getKey(), bm.getHeight() + interglyphOffset);
            break;
          default:
            break;
        }
      }
    }
  }
  
  /**
   * Creates overlay instances.
   * @param context 
   */
  public synchronized static void init(Context context){
    // Builds the instances only once; later calls keep the existing ones even if hourSpec or the
    // screen has changed.
    if (instances == null){
      int count = Settings.hourSpec.length;
      instances = new ClockOverlay[count];
      for (int i = 0; i < count; i++){
        instances[i] = new ClockOverlay(i, context);
      }
    }
    
  }
  
  /**
   * Draws overlay instances.
   * @param canvas
   */
  public static void drawAll(Canvas canvas){
    // Only portrait draws anything; every other orientation returns with nothing drawn.
    switch(ScreenMetrics.getOrientation()){
      case Configuration.ORIENTATION_PORTRAIT:
        for (int i = 0, count = instances.length; i < count; i++){
          switch(instances[i].type){
            case 0:
              drawGlyphs(canvas, instances[i]);
              break;
            case 1:
              drawText(canvas, instances[i]);
              break;
            case 2:
              drawHands(canvas, instances[i]);
            default:
              break;
          }
        }
        break;
      default:
        break;
    }
  }
  
  /**
   * Draws glyphs.
   * @param canvas
   */
  private static void drawGlyphs(Canvas canvas, ClockOverlay source){
    String formattedString = formatTime(source.format);
    StringBuilder sb = new StringBuilder(6);
    char[] formattedChars = formattedString.toCharArray();
    // Tokens are matched greedily: characters collect in sb until the text equals a key, and then
    // the buffer resets. For "12:05 PM" the tokens are 1, 2, :, 0, 5, space, and then PM once the
    // lone P has failed to match.
    int pos = 0;
    for (int i = 0, len = formattedChars.length; i < len; i++){
      sb.append(formattedChars[i]);
      if (glyphBitmaps.containsKey(sb.toString())){
        // axis ^ 1 and axis send the advance into x or y alone, which holds only for axis 0 or 1.
        // The offset recentres the layout on the real screen height.
        // A token whose bitmap did not load is passed over, with no advance.
        if (glyphBitmaps.get(sb.toString()) != null){
          canvas.drawBitmap((Bitmap)glyphBitmaps.get(sb.toString()), 
            source.position.x + pos * (source.axis ^ 1),
            source.position.y + pos * source.axis - ScreenMetrics.getOffset(ScreenMetrics.getOrientation()),
            source.paint
          );
          // The compound assignment truncates the Float advance into the int pos.
          pos += (Float)source.glyphWidths.get(sb.toString());
        }
        sb.setLength(0);
      }
    }
    
    
  }
  
  /**
   * Initialize analog clock overlay.
   */
  private void initHands(){
    if (this.position == null){
      this.position = new Point();
      this.setPosition(
        ((Integer)Settings.hourSpec[index][1]).intValue(), 
        ((Integer)Settings.hourSpec[index][2]).intValue()
      );
    }
    if (this.paint == null){
      this.paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    if (matrix == null){
      matrix = new Matrix();
    }
    
    if (handBitmaps == null){
      // Index 0 is the dial, and 1 to 3 are the hour, minute and second hands, in handResources
      // order.
      handBitmaps = new Bitmap[handResources.length];
      handAngles = new int[handResources.length];
      handX = new int[handResources.length];
      handY = new int[handResources.length];
      int k = 0;
      for(String name: handResources){
        handBitmaps[k] = BitmapLoader.loadBitmap(name, Bitmap.Config.ARGB_4444);
        if (handBitmaps[k] != null){
          if (k == 0){
            // The dial is centred on the position.
            handX[k] = this.position.x - handBitmaps[k].getWidth() / 2;
            handY[k] = this.position.y - handBitmaps[k].getHeight() / 2;
          }else{
            // A hand is centred horizontally, and its bottom edge sits the row's dp value below
            // the position, so the pivot lies that far above the bottom of the hand bitmap.
            handX[k] = this.position.x - handBitmaps[k].getWidth() / 2;
            handY[k] = this.position.y - handBitmaps[k].getHeight()
              + ScreenMetrics.dpToPxInt(((Integer)Settings.hourSpec[index][3]).intValue());
          }
        }
        k++;
      }
    }
  }
  
  
  /**
   * Initialize text overlay.
   */
  private void initText(Context context) {
    if (this.position == null){
      this.position = new Point();
      this.setPosition(
        ((Integer)Settings.hourSpec[index][1]).intValue(), 
        ((Integer)Settings.hourSpec[index][2]).intValue()
      );
    }
    if (this.paint == null){
      this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }
    this.format = Settings.hourSpec[index][3].toString();
    this.setTextSize(((Integer)Settings.hourSpec[index][4]).intValue());
    this.setColor(((Integer)Settings.hourSpec[index][5]).intValue());
    // Row value 6 chooses the bundled font asset over the system serif face.
    if (((Boolean)Settings.hourSpec[index][6]).booleanValue()){
      Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "font.ttf");
      this.paint.setTypeface(typeFace);
    }else{
      this.paint.setTypeface(Typeface.create(Typeface.SERIF, 0));
    }
  }
  
  /**
   * Draw text overlay.
   * @param canvas
   */
  private static void drawText(Canvas canvas, ClockOverlay source) {
    canvas.drawText(formatTime(source.format), 
        source.position.x, 
        source.position.y - ScreenMetrics.getOffset(ScreenMetrics.getOrientation()),
        source.paint
      );
  }
  
  /**
   * Draw analog clock overlay.
   * @param canvas
   */
  private static void drawHands(Canvas canvas, ClockOverlay source) {
    // Angles are in degrees clockwise from twelve: 6 per second or minute, and for the 12-hour
    // value 30 per hour plus half a degree per minute. At 3:30:15 the hour hand gets 90 + 15 =
    // 105, the minute hand 180 and the second hand 90.
    int seconds = Integer.parseInt(formatTime("ss"));
    int minutes = Integer.parseInt(formatTime("mm"));
    int hours = Integer.parseInt(formatTime("hh"));
    ClockOverlay.handAngles[3] = 6 * seconds;
    ClockOverlay.handAngles[2] = 6 * minutes;
    ClockOverlay.handAngles[1] = (int)(0.5F * minutes) + 30 * hours;

    int i = 0;
    for(Bitmap handPic: source.handBitmaps){
      if (handPic != null){
        // Each bitmap is moved to its stored top-left, raised by the screen offset, and then
        // rotated about the clock centre with the same offset; the dial at index 0 is only
        // translated.
        matrix.reset();
        matrix.preTranslate(
          source.handX[i],  
          source.handY[i] - ScreenMetrics.getOffset(ScreenMetrics.getOrientation())
        );
        if (i != 0){
          matrix.postRotate(ClockOverlay.handAngles[i], 
              source.position.x, 
              source.position.y - ScreenMetrics.getOffset(ScreenMetrics.getOrientation())
            );
        }
        canvas.drawBitmap(source.handBitmaps[i], matrix, source.paint);
      }
      i++;
    }
  }
  
  /**
   * Sets text size to the specified dp size.
   * @param size
   */
  public void setTextSize(int size) {
    if (this.paint != null){
      this.paint.setTextSize(ScreenMetrics.dpToPxInt(size));
    }
  }
  
  /**
   * Sets position.
   * @param x
   * @param y
   */
  public void setPosition(int x, int y) {
    // Inputs are in dp, so at scale 1.5 a position of (100, 40) becomes (150, 60) px.
    int xInt = ScreenMetrics.dpToPxInt(x);
    int yInt = ScreenMetrics.dpToPxInt(y);
    this.position.set(xInt, yInt);
  }
  
  /**
   * Sets glyphs and text color.
   * @param color
   */
  public void setColor(int color) {
    if (this.paint != null){
      this.paint.setColor(color);
    }
  }
  
}
