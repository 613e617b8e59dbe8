/*
 * Draws the overlays described by the rows of Settings.minuteSpec: bitmap-glyph strings from the
 * dc_i_ set, plain text, or an analog dial with hands. init creates one instance per row, and the
 * constructor dispatches on column 0 to an init method that reads the remaining columns of that
 * row. drawAll works only in portrait. It visits the instances in row order and calls the matching
 * draw method, which formats the current time with formatTime. The glyph bitmap map, the hand
 * angle array and the matrix are static and shared by this class, while position, paint, format,
 * advances and hand placement are per instance. init has to run before drawAll.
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
public class MinuteClockOverlay {
  /**
   * English is fixed so that month names, weekdays and AM/PM match the glyph keys exactly ("Feb",
   * "Mon", "PM"). A device locale could yield text with no glyph.
   */
  private static final Locale locale =Locale.ENGLISH;
  /**
   * Row 0 holds the tokens and row 1 the drawable names, paired by index. Both rows need the same
   * length and order. These caches are separate from ClockOverlay's.
   */
  private static final String[][] glyphTable = new String[][] {
    // Format characters.
    {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
     "/", ":", ".", ",", " ", "-", "\u5E74", "\u6708", "\u65E5",
     "AM", "PM",
     "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
     "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"},
    // Drawables (resource names).
    {"dc_i_0", "dc_i_1", "dc_i_2", "dc_i_3", "dc_i_4", "dc_i_5",
     "dc_i_6", "dc_i_7", "dc_i_8", "dc_i_9",
     "dc_i_slash", "dc_i_colon", "dc_i_dot", "dc_i_comma",
     "dc_i_space", "dc_i_hyphen", "dc_i_year", "dc_i_month",
     "dc_i_day", "dc_i_am", "dc_i_pm",
     "dm_i_1", "dm_i_2", "dm_i_3", "dm_i_4", "dm_i_5", "dm_i_6", "dm_i_7",
     "dm_i_8", "dm_i_9", "dm_i_10", "dm_i_11", "dm_i_12",
     "dw_i_1", "dw_i_2", "dw_i_3", "dw_i_4", "dw_i_5", "dw_i_6", "dw_i_7"}
  };
  
  /**
   * Date pattern from spec column 3, used by glyph and text instances.
   */
  private String format;
  /**
   * Pixel anchor from spec columns 1-2: the first glyph's top-left, the start of the text
   * baseline, or the dial centre and hand pivot.
   */
  private Point position;
  /**
   * Maps each token to its advance in pixels along this instance's axis.
   */
  private HashMap glyphWidths;
  private Paint paint;
  /**
   * Slots follow handResources; a null slot is an image that did not load and is skipped in
   * drawHands.
   */
  private Bitmap[] handBitmaps;
  /**
   * Top-left of each hand bitmap before rotation, in pixels, without the orientation offset that
   * drawHands subtracts.
   */
  private int[] handX, handY;
  /**
   * Shared by all hands instances of this class and rewritten on every draw. Slot 0 (the dial) is
   * never used.
   */
  private static int[] handAngles;
  /**
   * Created by the first hands instance and reset before each bitmap it draws.
   */
  private static Matrix matrix;
  /**
   * Loaded once by the first glyph instance and shared. glyphWidths stays per instance because
   * spacing and axis come from each spec row.
   */
  private static HashMap glyphBitmaps;
  private int type;
  /**
   * Row of Settings.minuteSpec that this instance reads.
   */
  private int index;
  /**
   * Null until init runs, then one instance per minuteSpec row, in row order.
   */
  private static MinuteClockOverlay[] instances;
  /**
   * Axis for glyph advances: 0 stacks glyphs along x, 1 along y.
   */
  private int axis;
  /**
   * The dial comes first, then the hour, minute and second hands, matching the handAngles slots 1
   * to 3 that drawHands writes.
   */
  private static final String[] handResources = new String[] {"ac_dials", "ac_h", "ac_m", "ac_s"};
  
  /**
   * Constructor, to be used only in init()
   * @param i
   * @param context
   */
  private MinuteClockOverlay(int i, Context context) {
    index = i;
    // Column 0 of Settings.minuteSpec picks the kind: 0 glyphs, 1 text, 2 hands. Any other value
    // gives an instance that drawAll skips. A column holding another boxed type throws
    // ClassCastException.
    type = ((Integer)Settings.minuteSpec[index][0]).intValue();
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
    // Each call makes its own formatter because SimpleDateFormat is stateful and not thread-safe.
    SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
    // The formatter uses the default time zone, so the text follows the device clock setting.
    long milliseconds = System.currentTimeMillis();
    Date date = new Date(milliseconds);

    return formatter.format(date);
  }
  
  /**
   * Initialize glyphs overlay.
   */
  private void initGlyphs() {
    // position must be created before setPosition, which writes into it.
    if (this.position == null){
      this.position = new Point();
      this.setPosition(
        ((Integer)Settings.minuteSpec[index][1]).intValue(), 
        ((Integer)Settings.minuteSpec[index][2]).intValue()
      );
    }
    // A plain Paint, with no filtering or anti-aliasing, for drawing glyph bitmaps at their
    // natural size.
    if (this.paint == null){
      this.paint = new Paint();
    }
    // Only the first glyph instance fills the shared map, from the dc_i_ names.
    if (glyphBitmaps == null) {
      glyphBitmaps = new HashMap(glyphTable[1].length);
      // k pairs row 1 with row 0, so index 10 maps "dc_i_slash" to the key "/".
      int k = 0;
      for(String name: glyphTable[1]){
        // Keyed by token. A bitmap that fails to load still leaves its key, with a null value.
        glyphBitmaps.put(glyphTable[0][k], BitmapLoader.loadBitmap(name, Bitmap.Config.ARGB_4444));
        k++;
      }
    }
    this.format = Settings.minuteSpec[index][3].toString();
    this.axis = ((Integer)Settings.minuteSpec[index][5]).intValue();
    // Column 4 is spacing in dp, converted to px. Column 5 is the axis: 0 horizontal, 1 vertical.
    float interglyphOffset = ScreenMetrics.dpToPxInt(((Integer)Settings.minuteSpec[index][4]).intValue());
    // The map is created once, but its entries are rewritten on each call, so a re-run with new
    // spacing replaces the advances.
    if (glyphWidths == null){
      glyphWidths = new HashMap(glyphTable[1].length);
    }
    Iterator it = glyphBitmaps.entrySet().iterator();
    while (it.hasNext()){
      Map.Entry pairs = (Map.Entry)it.next();
      Bitmap bm = (Bitmap) pairs.getValue();
      // Advances are stored only for loaded bitmaps, e.g. a 40 px tall glyph on axis 1 with 2 px
      // spacing advances 42.
      if (bm != null){
        switch (this.axis){
          case 0:
            // Autoboxed to Float, which drawGlyphs unboxes when it adds to pos.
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
    // Runs only once. A later change to Settings.minuteSpec is not picked up.
    if (instances == null){
      int count = Settings.minuteSpec.length;
      instances = new MinuteClockOverlay[count];
      for (int i = 0; i < count; i++){
        // Each constructor reads its row at once, so Settings.minuteSpec has to be ready before
        // init.
        instances[i] = new MinuteClockOverlay(i, context);
      }
    }
    
  }
  
  /**
   * Draws overlay instances.
   * @param canvas
   */
  public static void drawAll(Canvas canvas){
    // Nothing is drawn outside portrait. init must be called first, since instances is used
    // without a null check.
    switch(ScreenMetrics.getOrientation()){
      case Configuration.ORIENTATION_PORTRAIT:
        // Instances draw in row order, so a later row covers an earlier one.
        for (int i = 0, count = MinuteClockOverlay.instances.length; i < count; i++){
          switch(MinuteClockOverlay.instances[i].type){
            case 0:
              drawGlyphs(canvas, MinuteClockOverlay.instances[i]);
              break;
            case 1:
              drawText(canvas, MinuteClockOverlay.instances[i]);
              break;
            case 2:
              drawHands(canvas, MinuteClockOverlay.instances[i]);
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
  private static void drawGlyphs(Canvas canvas, MinuteClockOverlay source){
    // Formatted afresh on every draw from this instance's pattern.
    String formattedString = MinuteClockOverlay.formatTime(source.format);
    // Holds the partial token being matched. Characters that never complete a key remain in it, so
    // "Monday" draws "Mon" and nothing for "day".
    StringBuilder sb = new StringBuilder(6);
    char[] formattedChars = formattedString.toCharArray();
    // As an int, pos drops the fraction of each float advance as it is added.
    int pos = 0;
    for (int i = 0, len = formattedChars.length; i < len; i++){
      // The buffer grows until it equals a token, so multi-character tokens like "AM" or "Dec" are
      // matched whole. Unmatched characters are never drawn.
      sb.append(formattedChars[i]);
      if (MinuteClockOverlay.glyphBitmaps.containsKey(sb.toString())){
        // Only axis 0 or 1 moves along a single direction. The portrait offset recentres the
        // 854-unit layout on the actual screen.
        // A token whose bitmap did not load is passed over, with no advance.
        if (MinuteClockOverlay.glyphBitmaps.get(sb.toString()) != null){
          // With axis 0 and pos 54, the glyph goes at position.x + 54 and at position.y minus the
          // screen offset.
          canvas.drawBitmap((Bitmap)glyphBitmaps.get(sb.toString()), 
            source.position.x + pos * (source.axis ^ 1),
            source.position.y + pos * source.axis - ScreenMetrics.getOffset(ScreenMetrics.getOrientation()),
            source.paint
          );
          // A 24 px wide glyph with 3 px spacing moves pos by 27.
          pos += (Float)source.glyphWidths.get(sb.toString());
        }
        // The buffer is cleared after every key match, whether the glyph was drawn or skipped.
        sb.setLength(0);
      }
    }
    
    
  }
  
  /**
   * Initialize analog clock overlay.
   */
  private void initHands(){
    // Positions are computed once here from position and spec column 3; drawHands only applies the
    // orientation offset and the rotation.
    if (this.position == null){
      this.position = new Point();
      this.setPosition(
        ((Integer)Settings.minuteSpec[index][1]).intValue(), 
        ((Integer)Settings.minuteSpec[index][2]).intValue()
      );
    }
    if (this.paint == null){
      // Bitmap filtering smooths the hands when the matrix rotates them.
      this.paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    if (matrix == null){
      matrix = new Matrix();
    }
    
    // A second call on the same instance keeps the loaded bitmaps and positions.
    if (this.handBitmaps == null){
      this.handBitmaps = new Bitmap[handResources.length];
      // This writes the static array, so each hands instance replaces it for the whole class on
      // init.
      this.handAngles = new int[handResources.length];
      this.handX = new int[handResources.length];
      this.handY = new int[handResources.length];
      int k = 0;
      for(String name: handResources){
        handBitmaps[k] = BitmapLoader.loadBitmap(name, Bitmap.Config.ARGB_4444);
        if (handBitmaps[k] != null){
          if (k == 0){
            // The dial bitmap is centred on position.
            handX[k] = this.position.x - handBitmaps[k].getWidth() / 2;
            // With position 240,400 and a 300 px square dial, the top-left is 90,250.
            handY[k] = this.position.y - handBitmaps[k].getHeight() / 2;
          }else{
            // Hands are centred on x with their bottom at position.y, then shifted down by column
            // 3 (dp) so the pivot sits that far inside the hand.
            handX[k] = this.position.x - handBitmaps[k].getWidth() / 2;
            // With position.y 400, a 120 px hand and a 10 px offset, handY is 290 and the bottom
            // edge lies at 410.
            handY[k] = this.position.y - handBitmaps[k].getHeight()
              + ScreenMetrics.dpToPxInt(((Integer)Settings.minuteSpec[index][3]).intValue());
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
    // The Context is needed only to reach the assets for the optional font.
    if (this.position == null){
      this.position = new Point();
      this.setPosition(
        ((Integer)Settings.minuteSpec[index][1]).intValue(), 
        ((Integer)Settings.minuteSpec[index][2]).intValue()
      );
    }
    // Created before setTextSize and setColor, which do nothing without a paint.
    if (this.paint == null){
      this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }
    this.format = Settings.minuteSpec[index][3].toString();
    // Column 4 is a size in dp and column 5 an ARGB colour int for Paint.setColor.
    this.setTextSize(((Integer)Settings.minuteSpec[index][4]).intValue());
    this.setColor(((Integer)Settings.minuteSpec[index][5]).intValue());
    if (((Boolean)Settings.minuteSpec[index][6]).booleanValue()){
      // "font.ttf" is read from assets on every text instance init.
      Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "font.ttf");
      this.paint.setTypeface(typeFace);
    }else{
      // Style 0 is Typeface.NORMAL.
      this.paint.setTypeface(Typeface.create(Typeface.SERIF, 0));
    }
  }
  
  /**
   * Draw text overlay.
   * @param canvas
   */
  private static void drawText(Canvas canvas, MinuteClockOverlay source) {
    // The text starts at position.x, on a baseline at position.y raised by the screen offset for
    // the current orientation.
    canvas.drawText(MinuteClockOverlay.formatTime(source.format), 
        source.position.x, 
        source.position.y - ScreenMetrics.getOffset(ScreenMetrics.getOrientation()),
        source.paint
      );
  }
  
  /**
   * Draw analog clock overlay.
   * @param canvas
   */
  private static void drawHands(Canvas canvas, MinuteClockOverlay source) {
    // "hh" is the 12-hour field, 01 to 12.
    int seconds = Integer.parseInt(formatTime("ss"));
    // Each field comes from its own formatTime call and is parsed from two digits, so "05" gives
    // 5.
    int minutes = Integer.parseInt(formatTime("mm"));
    int hours = Integer.parseInt(formatTime("hh"));
    // 6 degrees per unit, e.g. 45 minutes gives 270.
    MinuteClockOverlay.handAngles[3] = 6 * seconds;
    MinuteClockOverlay.handAngles[2] = 6 * minutes;
    // The hour hand moves 30 degrees per hour and 0.5 per minute, e.g. 9:20 gives 270 + 10 = 280.
    MinuteClockOverlay.handAngles[1] = (int)(0.5F * minutes) + 30 * hours;

    // i walks handBitmaps, handX, handY and handAngles together.
    int i = 0;
    for(Bitmap handPic: source.handBitmaps){
      if (handPic != null){
        // The matrix is static and reused, so it is reset before each hand.
        matrix.reset();
        // Translation comes first, then rotation about the clock centre, which carries the same
        // vertical offset.
        matrix.preTranslate(
          source.handX[i],  
          source.handY[i] - ScreenMetrics.getOffset(ScreenMetrics.getOrientation())
        );
        // Index 0, the dial, is never rotated.
        if (i != 0){
          // Positive angles rotate clockwise on the canvas, so 90 degrees turns a hand that points
          // up from the pivot towards 3 o'clock.
          matrix.postRotate(handAngles[i], 
              source.position.x, 
              source.position.y - ScreenMetrics.getOffset(ScreenMetrics.getOrientation())
            );
        }
        // The dial is drawn first and lies under the hands, and the second hand, drawn last, is on
        // top.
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
    // The dp size becomes pixels; before paint exists, the call is ignored.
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
    // Inputs are dp on a 480-wide layout, e.g. 200 at scale 2.25 gives 450 px.
    int xInt = ScreenMetrics.dpToPxInt(x);
    int yInt = ScreenMetrics.dpToPxInt(y);
    // position must already exist, and every init method creates it before calling this.
    this.position.set(xInt, yInt);
  }
  
  /**
   * Sets glyphs and text color.
   * @param color
   */
  public void setColor(int color) {
    // Has no effect until paint has been created by an init method.
    if (this.paint != null){
      this.paint.setColor(color);
    }
  }
  
}
