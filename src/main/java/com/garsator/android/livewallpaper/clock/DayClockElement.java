/*
 * Draws the clock elements described by the rows of Settings.daySpec onto a canvas. Each element
 * is one of three kinds: a string built from per-token bitmaps, plain text, or an analog dial with
 * rotating hands. initAll builds one instance per row, and the constructor dispatches on column 0
 * to an init method that reads the rest of that row. drawAll later dispatches on the same type to
 * a draw method, which formats the current time through formatNow. The glyph bitmaps, the hand
 * angles and the matrix are static and shared, while origin, paint, pattern, advances and hand
 * placement belong to each instance. initAll must run before drawAll.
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
import java.util.Set;

public class DayClockElement {
	/**
	 * One element per Settings.daySpec row, in row order. It stays null until initAll runs, and
	 * later initAll calls keep the first array.
	 */
	private static DayClockElement[] instances;
	/**
	 * Created by the first hands element and reused by all of them; drawHands resets it before
	 * every bitmap.
	 */
	private static Matrix matrix;
	private final static Locale locale = Locale.ENGLISH;

	/**
	 * Row 0 is the lookup key and row 1 the bitmap name at the same index, so both rows need equal
	 * length and matching order.
	 */
	private final static String[][] glyphTable = new String[][] {
			{
					"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "/", ":",
					".", ",", " ", "-", "年", "月", "日", "AM", "PM", "Jan",
					"Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
					"Oct", "Nov", "Dec", "Sun", "Mon", "Tue", "Wed", "Thu",
					"Fri", "Sat"
			},
			{
					"dc_e_0", "dc_e_1", "dc_e_2", "dc_e_3", "dc_e_4", "dc_e_5",
					"dc_e_6", "dc_e_7", "dc_e_8", "dc_e_9", "dc_e_slash",
					"dc_e_colon", "dc_e_dot", "dc_e_comma", "dc_e_space",
					"dc_e_hyphen", "dc_e_year", "dc_e_month", "dc_e_day",
					"dc_e_am", "dc_e_pm", "dm_e_1", "dm_e_2", "dm_e_3",
					"dm_e_4", "dm_e_5", "dm_e_6", "dm_e_7", "dm_e_8", "dm_e_9",
					"dm_e_10", "dm_e_11", "dm_e_12", "dw_e_1", "dw_e_2",
					"dw_e_3", "dw_e_4", "dw_e_5", "dw_e_6", "dw_e_7"
			} };

	/**
	 * One map for all instances, loaded only by the first glyph element.
	 */
	private static HashMap glyphBitmaps;
	/**
	 * Index 0 is the dial and 1 to 3 are the hour, minute and second hands, matching the
	 * handAngles slots that drawHands writes.
	 */
	private final static String[] handImageNames = new String[] { "ac_dials",
			"ac_h", "ac_m", "ac_s" };
	/**
	 * Static and shared by all hand elements, overwritten on each draw.
	 */
	private static int[] handAngles;

	/**
	 * Each call builds its own formatter and reads the clock anew, so every draw sees the current
	 * time and no formatter is shared between callers.
	 */
	public static String formatNow(String pattern) {
		// The English locale makes month, weekday and AM/PM text match glyph keys like "Feb",
		// "Mon" and "AM".
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
		long millis = System.currentTimeMillis();
		Date date = new Date(millis);
		return sdf.format(date);
	}

	// ################ instance part ###################

	private int type;
	/**
	 * Pixel anchor from spec columns 1-2: the top-left of the first glyph, the start of the text
	 * baseline, or the dial centre that the hands pivot on.
	 */
	private Point origin;
	private Paint paint;

	// for text & glyphs
	private String pattern;
	/**
	 * Axis for glyph advances, from spec column 5: 0 along x, 1 along y.
	 */
	private int orientation;

	// glyphs spec
	private HashMap glyphWidths;

	// hand spec
	private int[] handX, handY;
	/**
	 * Parallel to handX and handY and ordered like handImageNames; a null slot is an image that
	 * did not load and is skipped in drawHands.
	 */
	private Bitmap[] handBitmaps;

	/**
	 * Row of Settings.daySpec that the init methods read.
	 */
	private int index;

	private DayClockElement(int index, Context context) {
		this.index = index;
		// Column 0 of daySpec picks the kind: 0 glyphs, 1 text, 2 hands. Other values leave the
		// element unset, and drawAll skips it.
		type = ((Integer) Settings.daySpec[index][0]).intValue();
		switch (type) {
		case 0:
			initGlyphs();
			break;
		case 1:
			initText(context);
			break;
		case 2:
			initHands();
			break;
		}
	}

	/**
	 * On a repeat call the null checks keep the existing origin, paint and bitmap map, while
	 * pattern, orientation and advances are read again from the row.
	 */
	private void initGlyphs() {
		if (origin == null) {
			origin = new Point();
			setOrigin(((Integer) Settings.daySpec[index][1]).intValue(),
					((Integer) Settings.daySpec[index][2]).intValue());
		}
		if (paint == null) {
			paint = new Paint();
		}
		// Only the first glyph element loads the dc_e_ bitmaps, so every glyph element of this
		// class draws the same set.
		if (glyphBitmaps == null) {
			glyphBitmaps = new HashMap(glyphTable[1].length);

			// code walks row 0 in step with row 1, so index 21 pairs the key "Jan" with "dm_e_1".
			int code = 0;
			for (String name : glyphTable[1]) {
				glyphBitmaps.put(glyphTable[0][code++], BitmapLoader
						.loadBitmap(name, Bitmap.Config.ARGB_4444));
			}
		}
		// Glyph spec columns: 1-2 origin in dp, 3 date pattern, 4 spacing in dp, 5 orientation.
		pattern = Settings.daySpec[index][3].toString();
		orientation = ((Integer) Settings.daySpec[index][5]).intValue();
		// Spacing is rounded to whole pixels before it is added to every glyph's size.
		float space = ScreenMetrics
				.dpToPxInt(((Integer) Settings.daySpec[index][4]).intValue());
		// apply space arg & calculate glyph width
		if (glyphWidths == null) {
			glyphWidths = new HashMap(glyphTable[1].length);
		}

		// Advances come from the shared bitmaps but go into this element's own map, so two
		// elements can space the same glyphs differently.
		Set entrySet = glyphBitmaps.entrySet();
		for (Iterator itr = entrySet.iterator(); itr.hasNext();) {
			Map.Entry mapEntry = (Map.Entry) itr.next();

			// No width is recorded for a bitmap that did not load.
			if (mapEntry.getValue() == null) {
				continue;
			}
			switch (orientation) {
			case 0:
				// horizontal: advance by width
				glyphWidths.put(mapEntry.getKey(), new Float(((Bitmap) mapEntry
						.getValue()).getWidth()
						+ space));
				break;
			case 1:
				// vertical: advance by height
				glyphWidths.put(mapEntry.getKey(), new Float(((Bitmap) mapEntry
						.getValue()).getHeight()
						+ space));
				break;
			}
		}
	}

	/**
	 * The dial and hand positions are fixed here from the origin; drawHands only subtracts the
	 * screen offset and rotates.
	 */
	private void initHands() {
		if (origin == null) {
			origin = new Point();
			setOrigin(((Integer) Settings.daySpec[index][1]).intValue(),
					((Integer) Settings.daySpec[index][2]).intValue());
		}
		if (paint == null) {
			paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		}
		if (matrix == null) {
			matrix = new Matrix();
		}
		// Because handAngles is static, each hands element replaces it for the whole class when it
		// initialises.
		if (handBitmaps == null) {
			handBitmaps = new Bitmap[handImageNames.length];
			handAngles = new int[handImageNames.length];
			handX = new int[handImageNames.length];
			handY = new int[handImageNames.length];

			int code = 0;
			for (String name : handImageNames) {
				handBitmaps[code] = BitmapLoader.loadBitmap(name,
						Bitmap.Config.ARGB_4444);
				if (handBitmaps[code] != null) {
					// Centring the dial: with origin 240,300 and a 200 px square dial, its
					// top-left is 140,200.
					if (code == 0) {
						// center for base pic
						handX[code] = origin.x - handBitmaps[code].getWidth()
								/ 2;
						handY[code] = origin.y - handBitmaps[code].getHeight()
								/ 2;
					} else {
						// hour/min/sec hand ends at the origin, shifted by the configured offset
						handX[code] = origin.x - handBitmaps[code].getWidth()
								/ 2;
						// The hand's lower edge rests on the origin plus the dp offset from column
						// 3. With origin.y 300, height 100 and offset 10 px, handY is 210 and the
						// end sits at 310.
						handY[code] = origin.y
								- handBitmaps[code].getHeight()
								+ ScreenMetrics
										.dpToPxInt(((Integer) Settings.daySpec[index][3])
												.intValue());
					}
				}
				code++;
			}
		}
	}

	/**
	 * The Context is used only to reach the assets when column 6 asks for font.ttf.
	 */
	private void initText(Context context) {
		if (origin == null) {
			origin = new Point();
			setOrigin(((Integer) Settings.daySpec[index][1]).intValue(),
					((Integer) Settings.daySpec[index][2]).intValue());
		}
		if (paint == null) {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		}
		// Text spec columns: 3 pattern, 4 size in dp, 5 colour, 6 whether font.ttf from assets
		// replaces the serif face.
		pattern = Settings.daySpec[index][3].toString();
		// Size and colour go through the public setters, which act only once paint exists, so
		// paint has to be created first.
		setTextSize(((Integer) Settings.daySpec[index][4]).intValue());
		setColor(((Integer) Settings.daySpec[index][5]).intValue());
		if (((Boolean) Settings.daySpec[index][6]).booleanValue()) {
			Typeface tf = Typeface.createFromAsset(
					context.getAssets(), "font.ttf");
			paint.setTypeface(tf);
		} else {
			paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
		}
	}

	/**
	 * The dp size is converted to pixels. Before paint exists, the call is ignored.
	 */
	public void setTextSize(int size) {
		if (paint != null) {
			paint.setTextSize(ScreenMetrics.dpToPxInt(size));
		}
	}

	/**
	 * Origin must already exist. Inputs are dp and are stored as pixels.
	 */
	public void setOrigin(int x, int y) {
		int x0 = ScreenMetrics.dpToPxInt(x);
		int y0 = ScreenMetrics.dpToPxInt(y);
		origin.set(x0, y0);
	}

	/**
	 * Ignored until paint exists.
	 */
	public void setColor(int color) {
		if (paint != null) {
			paint.setColor(color);
		}
	}

	/**
	 * Creates the instances only on the first call. drawAll depends on it having run, since
	 * instances is not null-checked there.
	 */
	public static synchronized void initAll(Context context) {
		// Because the method is synchronized, two first calls cannot both build the array.
		if (instances == null) {
			int n = Settings.daySpec.length;
			instances = new DayClockElement[n];
			for (int i = 0; i < n; ++i) {
				// Each constructor reads its row at once, so Settings.daySpec must be filled
				// before this runs.
				instances[i] = new DayClockElement(i, context);
			}
		}
	}

	public static void drawAll(Canvas canvas) {
		// Nothing is drawn unless the screen is in portrait.
		switch (ScreenMetrics.getOrientation()) {
		case Configuration.ORIENTATION_PORTRAIT:
			// Elements draw in row order, so a later row paints over an earlier one.
			for (DayClockElement element : instances) {
				switch (element.type) {
				case 0:
					drawGlyphs(canvas, element);
					break;
				case 1:
					drawText(canvas, element);
					break;
				case 2:
					drawHands(canvas, element);
					break;
				}
			}
			break;
		// These orientations leave the switch without drawing anything.
		case Configuration.ORIENTATION_LANDSCAPE:
		case Configuration.ORIENTATION_SQUARE:
		case Configuration.ORIENTATION_UNDEFINED:
		}
	}

	private static void drawGlyphs(Canvas canvas, DayClockElement element) {
		String input = formatNow(element.pattern);
		// Holds the characters of the token being matched. Characters that never complete a key
		// stay in it, so "Monday" draws the "Mon" glyph and nothing for "day".
		StringBuilder sb = new StringBuilder(6);

		int offset = 0;
		for (char c : (input.toCharArray())) {
			sb.append(c);
			if (glyphBitmaps.containsKey(sb.toString())) {
				// The buffer grows until it equals a glyph key, so "Dec" is one bitmap while each
				// digit matches at once. With orientation 0 the offset adds to x, and with 1 it
				// adds to y.
				// A token whose bitmap did not load is passed over, with no advance.
				if (glyphBitmaps.get(sb.toString()) != null) {
					// orientation ^ 1 is 1 for orientation 0 and 0 for orientation 1. With offset
					// 36 and orientation 1, x stays at origin.x and y is origin.y + 36 minus the
					// screen offset.
					canvas.drawBitmap((Bitmap) glyphBitmaps.get(sb.toString()),
							element.origin.x
									+ (offset * (element.orientation ^ 1)),
							element.origin.y + offset * element.orientation
									- ScreenMetrics.getOffset(ScreenMetrics
											.getOrientation()), element.paint);
					// The float advance is truncated into the int offset. A 15 px glyph with 3 px
					// spacing moves it by 18.
					offset += ((Float) element.glyphWidths.get(sb.toString()))
							.floatValue();
				}
				// Clearing after any key match, drawn or skipped, starts the next token afresh.
				sb.setLength(0);
			}
		}
	}

	/**
	 * The paint carries the size, colour and typeface set in initText.
	 */
	private static void drawText(Canvas canvas, DayClockElement element) {
		// Drawn at the baseline, raised by the ScreenMetrics offset for the current orientation.
		canvas.drawText(formatNow(element.pattern), element.origin.x,
				// y transfer
				element.origin.y
						- ScreenMetrics.getOffset(ScreenMetrics
								.getOrientation()), element.paint);
	}

	private static void drawHands(Canvas canvas, DayClockElement element) {
		// ss, mm and hh are two-digit numeric fields, so "07" parses to 7.
		int s = Integer.parseInt(formatNow("ss"));
		int m = Integer.parseInt(formatNow("mm"));
		int h = Integer.parseInt(formatNow("hh"));

		// 60 seconds or minutes span 360 degrees, 6 degrees per step.
		handAngles[3] = s * 6;
		handAngles[2] = m * 6;
		// 30 degrees per hour plus half a degree per minute, so 9:20 gives 270 + 10 = 280. At 12
		// o'clock "hh" gives 360, the same position as 0.
		handAngles[1] = (int) (0.5f * m) + h * 30;

		// code indexes handBitmaps, handX, handY and handAngles together. handAngles[0] is never
		// written, because the dial is not rotated.
		int code = 0;
		for (Bitmap b : element.handBitmaps) {
			if (b != null) {
				// Resetting is required because the static matrix is reused for every bitmap.
				matrix.reset();
				// Translate, then rotate about the shifted origin, so the hand pivots on its
				// anchored end. Index 0, the dial, stays unrotated.
				matrix.preTranslate(element.handX[code], element.handY[code]
						- ScreenMetrics.getOffset(ScreenMetrics.getOrientation()));
				if (code != 0) {
					matrix.postRotate(handAngles[code], element.origin.x,
							element.origin.y
									- ScreenMetrics.getOffset(ScreenMetrics
											.getOrientation()));
				}
				// Positive angles turn clockwise on the canvas, so at 90 degrees a hand drawn
				// pointing up from the origin points to 3 o'clock. The dial in slot 0 is drawn
				// first, under the hands.
				canvas.drawBitmap(element.handBitmaps[code], matrix,
						element.paint);
			}
			code++;
		}
	}
}
