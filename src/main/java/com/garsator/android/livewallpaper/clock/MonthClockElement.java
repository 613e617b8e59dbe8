/*
 * Renders the elements listed in the rows of Settings.monthSpec, each as a string of bitmap glyphs
 * from the dc_c_ set, plain text, or a dial with rotating hands. initAll makes one element per
 * row. Its constructor reads column 0 and runs the matching init method, which takes the rest of
 * its settings from that row. drawAll, in portrait only, visits the elements in order and calls
 * the draw method for each type, formatting the current time through formatNow. Glyph bitmaps,
 * hand angles and the matrix are static and shared, while origin, paint, pattern, advances and
 * hand placement are per element. initAll must come before drawAll.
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

public class MonthClockElement {
	/**
	 * One element per Settings.monthSpec row, in row order, created once by initAll.
	 */
	private static MonthClockElement[] instances;
	/**
	 * Made by the first hands element and shared by all; drawHands resets it for each bitmap.
	 */
	private static Matrix matrix;
	private final static Locale locale = Locale.ENGLISH;

	/**
	 * Row 0 holds lookup keys and row 1 the bitmap name at the same index, so both rows must keep
	 * the same length and order.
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
					"dc_c_0", "dc_c_1", "dc_c_2", "dc_c_3", "dc_c_4", "dc_c_5",
					"dc_c_6", "dc_c_7", "dc_c_8", "dc_c_9", "dc_c_slash",
					"dc_c_colon", "dc_c_dot", "dc_c_comma", "dc_c_space",
					"dc_c_hyphen", "dc_c_year", "dc_c_month", "dc_c_day",
					"dc_c_am", "dc_c_pm", "dm_c_1", "dm_c_2", "dm_c_3",
					"dm_c_4", "dm_c_5", "dm_c_6", "dm_c_7", "dm_c_8", "dm_c_9",
					"dm_c_10", "dm_c_11", "dm_c_12", "dw_c_1", "dw_c_2",
					"dw_c_3", "dw_c_4", "dw_c_5", "dw_c_6", "dw_c_7"
			} };

	/**
	 * Shared by every instance and filled only once, by the first glyph element.
	 */
	private static HashMap glyphBitmaps;
	/**
	 * The dial first, then the hour, minute and second hands; drawHands writes handAngles[1..3] in
	 * that order.
	 */
	private final static String[] handImageNames = new String[] { "ac_dials",
			"ac_h", "ac_m", "ac_s" };
	/**
	 * Static, so all hand elements share one angle array, rewritten before every draw.
	 */
	private static int[] handAngles;

	/**
	 * A new formatter per call reads the clock at that moment, so no formatter state is shared
	 * between callers.
	 */
	public static String formatNow(String pattern) {
		// Locale.ENGLISH keeps month, weekday and AM/PM text identical to glyph keys such as
		// "Jan", "Sun" and "PM".
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
		long millis = System.currentTimeMillis();
		Date date = new Date(millis);
		return sdf.format(date);
	}

	// ################ instance part ###################

	private int type;
	/**
	 * Pixel anchor from columns 1-2: the first glyph's top-left, the start of the text baseline,
	 * or the dial centre and hand pivot.
	 */
	private Point origin;
	private Paint paint;

	// for text & glyphs
	private String pattern;
	/**
	 * Glyph axis from column 5: 0 advances along x, 1 along y.
	 */
	private int orientation;

	// glyphs spec
	private HashMap glyphWidths;

	// hand spec
	private int[] handX, handY;
	/**
	 * Ordered like handImageNames and parallel to handX and handY. Null slots are images that
	 * failed to load, and drawing skips them.
	 */
	private Bitmap[] handBitmaps;

	/**
	 * Row of Settings.monthSpec read by the init methods.
	 */
	private int index;

	private MonthClockElement(int index, Context context) {
		this.index = index;
		// Column 0 selects the kind: 0 glyphs, 1 text, 2 hands. Any other value leaves the element
		// uninitialised, and drawAll draws nothing for it.
		type = ((Integer) Settings.monthSpec[index][0]).intValue();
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
	 * Repeat calls keep the origin, paint and shared bitmaps but re-read pattern, orientation and
	 * spacing and rewrite the advances.
	 */
	private void initGlyphs() {
		if (origin == null) {
			origin = new Point();
			setOrigin(((Integer) Settings.monthSpec[index][1]).intValue(),
					((Integer) Settings.monthSpec[index][2]).intValue());
		}
		if (paint == null) {
			paint = new Paint();
		}
		// The first glyph element loads the dc_c_ bitmaps for all of them.
		if (glyphBitmaps == null) {
			glyphBitmaps = new HashMap(glyphTable[1].length);

			// code advances once per name, so index 32 pairs "Dec" with "dm_c_12".
			int code = 0;
			for (String name : glyphTable[1]) {
				glyphBitmaps.put(glyphTable[0][code++], BitmapLoader
						.loadBitmap(name, Bitmap.Config.ARGB_4444));
			}
		}
		// Glyph spec columns: 1-2 origin in dp, 3 date pattern, 4 spacing in dp, 5 orientation.
		pattern = Settings.monthSpec[index][3].toString();
		orientation = ((Integer) Settings.monthSpec[index][5]).intValue();
		// Spacing becomes whole pixels before it is added to each glyph's size.
		float space = ScreenMetrics
				.dpToPxInt(((Integer) Settings.monthSpec[index][4]).intValue());
		// apply space arg & calculate glyph width
		if (glyphWidths == null) {
			glyphWidths = new HashMap(glyphTable[1].length);
		}

		// Per-element advances over the shared bitmaps let each spec row use its own spacing and
		// axis.
		Set entrySet = glyphBitmaps.entrySet();
		for (Iterator itr = entrySet.iterator(); itr.hasNext();) {
			Map.Entry mapEntry = (Map.Entry) itr.next();

			// A bitmap that failed to load gets no width entry.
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
	 * Positions are fixed here; drawHands adds only the screen offset and the rotation.
	 */
	private void initHands() {
		if (origin == null) {
			origin = new Point();
			setOrigin(((Integer) Settings.monthSpec[index][1]).intValue(),
					((Integer) Settings.monthSpec[index][2]).intValue());
		}
		if (paint == null) {
			paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		}
		if (matrix == null) {
			matrix = new Matrix();
		}
		// Replaces the static handAngles for every hands element of the class.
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
					// The dial is centred on origin: with origin 240,240 and a 160 px square dial,
					// its top-left is 160,160.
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
						// The hand's bottom edge sits on the origin, moved down by the configured
						// dp offset. With origin.y 200, height 80 and offset 5 px, handY is 125
						// and the end lies at 205.
						handY[code] = origin.y
								- handBitmaps[code].getHeight()
								+ ScreenMetrics
										.dpToPxInt(((Integer) Settings.monthSpec[index][3])
												.intValue());
					}
				}
				code++;
			}
		}
	}

	/**
	 * The Context is needed only for the asset font chosen by column 6.
	 */
	private void initText(Context context) {
		if (origin == null) {
			origin = new Point();
			setOrigin(((Integer) Settings.monthSpec[index][1]).intValue(),
					((Integer) Settings.monthSpec[index][2]).intValue());
		}
		if (paint == null) {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		}
		// Text spec columns: 3 pattern, 4 size in dp, 5 colour, 6 whether font.ttf is loaded from
		// assets instead of the serif face.
		pattern = Settings.monthSpec[index][3].toString();
		// The setters do nothing without paint, which is why paint is made just above.
		setTextSize(((Integer) Settings.monthSpec[index][4]).intValue());
		setColor(((Integer) Settings.monthSpec[index][5]).intValue());
		if (((Boolean) Settings.monthSpec[index][6]).booleanValue()) {
			Typeface tf = Typeface.createFromAsset(
					context.getAssets(), "font.ttf");
			paint.setTypeface(tf);
		} else {
			paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
		}
	}

	/**
	 * Converts dp to pixels; ignored before paint exists.
	 */
	public void setTextSize(int size) {
		if (paint != null) {
			paint.setTextSize(ScreenMetrics.dpToPxInt(size));
		}
	}

	/**
	 * Requires origin to be allocated already. Arguments are in dp and are stored in pixels.
	 */
	public void setOrigin(int x, int y) {
		int x0 = ScreenMetrics.dpToPxInt(x);
		int y0 = ScreenMetrics.dpToPxInt(y);
		origin.set(x0, y0);
	}

	/**
	 * Has no effect until paint exists.
	 */
	public void setColor(int color) {
		if (paint != null) {
			paint.setColor(color);
		}
	}

	/**
	 * Builds the instances once, and later calls keep them. Must run before drawAll, which reads
	 * instances without a null check.
	 */
	public static synchronized void initAll(Context context) {
		// synchronized keeps concurrent first calls from building two arrays.
		if (instances == null) {
			int n = Settings.monthSpec.length;
			instances = new MonthClockElement[n];
			for (int i = 0; i < n; ++i) {
				// Constructors read their rows immediately, so Settings.monthSpec must be ready
				// first.
				instances[i] = new MonthClockElement(i, context);
			}
		}
	}

	public static void drawAll(Canvas canvas) {
		// Only portrait draws. Every other orientation leaves the canvas untouched.
		switch (ScreenMetrics.getOrientation()) {
		case Configuration.ORIENTATION_PORTRAIT:
			// Row order is draw order, so later rows cover earlier ones.
			for (MonthClockElement element : instances) {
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
		// These cases exit the switch with nothing drawn.
		case Configuration.ORIENTATION_LANDSCAPE:
		case Configuration.ORIENTATION_SQUARE:
		case Configuration.ORIENTATION_UNDEFINED:
		}
	}

	private static void drawGlyphs(Canvas canvas, MonthClockElement element) {
		// Formatted on every draw, so the glyphs show the current time.
		String input = formatNow(element.pattern);
		// Holds the token being built. Characters that never complete a key remain, so "March"
		// shows the "Mar" glyph and nothing after it.
		StringBuilder sb = new StringBuilder(6);

		int offset = 0;
		for (char c : (input.toCharArray())) {
			sb.append(c);
			if (glyphBitmaps.containsKey(sb.toString())) {
				// Characters collect in the buffer until it equals a glyph key, so "Jan" draws as
				// one bitmap once "J" and "Ja" fail to match. Orientation 0 moves along x and 1
				// along y, because orientation ^ 1 zeroes the other axis.
				// A token whose bitmap did not load is passed over, with no advance.
				if (glyphBitmaps.get(sb.toString()) != null) {
					// With offset 44 and orientation 0, the glyph goes at origin.x + 44 and at
					// origin.y minus the screen offset.
					canvas.drawBitmap((Bitmap) glyphBitmaps.get(sb.toString()),
							element.origin.x
									+ (offset * (element.orientation ^ 1)),
							element.origin.y + offset * element.orientation
									- ScreenMetrics.getOffset(ScreenMetrics
											.getOrientation()), element.paint);
					// += on an int truncates the float advance, so a 20 px glyph with 2 px spacing
					// moves offset by 22.
					offset += ((Float) element.glyphWidths.get(sb.toString()))
							.floatValue();
				}
				// Reset after every key match, whether the glyph was drawn or skipped.
				sb.setLength(0);
			}
		}
	}

	/**
	 * Uses the paint's size, colour and typeface from initText.
	 */
	private static void drawText(Canvas canvas, MonthClockElement element) {
		// y is the text baseline, lifted by the ScreenMetrics offset for the current orientation.
		canvas.drawText(formatNow(element.pattern), element.origin.x,
				// y transfer
				element.origin.y
						- ScreenMetrics.getOffset(ScreenMetrics
								.getOrientation()), element.paint);
	}

	private static void drawHands(Canvas canvas, MonthClockElement element) {
		// Two-digit fields, so "09" parses to 9.
		int s = Integer.parseInt(formatNow("ss"));
		int m = Integer.parseInt(formatNow("mm"));
		int h = Integer.parseInt(formatNow("hh"));

		// Seconds and minutes map 60 steps onto 360 degrees, 6 degrees each.
		handAngles[3] = s * 6;
		handAngles[2] = m * 6;
		// The hour hand turns 30 degrees per hour plus half a degree per minute, so 3:30 gives 90
		// + 15 = 105. "hh" yields 12 at noon, giving 360, which is the same as 0.
		handAngles[1] = (int) (0.5f * m) + h * 30;

		// code is the shared index into handBitmaps, handX, handY and handAngles; handAngles[0] is
		// never set.
		int code = 0;
		for (Bitmap b : element.handBitmaps) {
			if (b != null) {
				// The matrix is shared static state, so it is reset for each bitmap.
				matrix.reset();
				// Translating first places the bitmap, and the later rotation pivots about the
				// origin, so each hand turns around its anchored end. The dial at index 0 is never
				// rotated.
				matrix.preTranslate(element.handX[code], element.handY[code]
						- ScreenMetrics.getOffset(ScreenMetrics.getOrientation()));
				if (code != 0) {
					matrix.postRotate(handAngles[code], element.origin.x,
							element.origin.y
									- ScreenMetrics.getOffset(ScreenMetrics
											.getOrientation()));
				}
				// Positive angles rotate clockwise on the canvas, so 180 degrees turns a hand
				// pointing up from the origin to 6 o'clock. The dial is drawn first and sits
				// underneath.
				canvas.drawBitmap(element.handBitmaps[code], matrix,
						element.paint);
			}
			code++;
		}
	}
}
