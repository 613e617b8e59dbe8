/*
 * Draws clock widgets onto a wallpaper canvas. init builds one instance per entry of
 * Settings.yearSpec, and the entry's first value picks bitmap glyph text, font text or analog
 * hands. drawAll formats the current time and draws every instance, but only in portrait
 * orientation, so init must run before it. Glyph bitmaps, the hand angles and the rotation matrix
 * are static and shared by all instances. Spec positions and sizes are dp converted with
 * ScreenMetrics.dpToPxInt, and the orientation offset from ScreenMetrics is subtracted at draw
 * time.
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

public class ClockWidget {

	/**
	 * An English locale keeps SimpleDateFormat's month, weekday and AM/PM text equal to glyph keys
	 * such as "Jan" and "PM".
	 */
	private static final Locale locale = Locale.ENGLISH;

	// glyph texts and the drawables drawn for them
	private static final String[][] glyphTable = {
			{ "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "/", ":", ".",
					",", " ", "-", "年", "月", "日", "AM", "PM", "Jan", "Feb", "Mar",
					"Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
					"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" },
			{ "dc_a_0", "dc_a_1", "dc_a_2", "dc_a_3", "dc_a_4", "dc_a_5",
					"dc_a_6", "dc_a_7", "dc_a_8", "dc_a_9", "dc_a_slash",
					"dc_a_colon", "dc_a_dot", "dc_a_comma", "dc_a_space",
					"dc_a_hyphen", "dc_a_year", "dc_a_month", "dc_a_day", "dc_a_am",
					"dc_a_pm", "dm_a_1", "dm_a_2", "dm_a_3", "dm_a_4", "dm_a_5",
					"dm_a_6", "dm_a_7", "dm_a_8", "dm_a_9", "dm_a_10", "dm_a_11",
					"dm_a_12", "dw_a_1", "dw_a_2", "dw_a_3", "dw_a_4", "dw_a_5",
					"dw_a_6", "dw_a_7" } };
	/**
	 * The order matters: handBitmaps, handAngles, handX and handY share these indices, and index 0
	 * is treated as the dial, centered and never rotated.
	 */
	private static final String[] handImages = { "ac_dials", "ac_h", "ac_m", "ac_s" };

	private int[] handX;
	private int[] handY;
	/**
	 * Static and overwritten by drawHands just before each draw, so every hands instance uses the
	 * angles of the current time.
	 */
	private static int[] handAngles;

	private Bitmap[] handBitmaps;

	private static Matrix matrix;
	/**
	 * Maps glyph text to its Bitmap, with a null value for a drawable that failed to load; static,
	 * so it is loaded only once for all glyph instances.
	 */
	private static HashMap glyphBitmaps;
	/**
	 * Maps glyph text to a Float advance, the bitmap width or height plus the spacing, kept per
	 * instance because spacing and alignment differ per spec.
	 */
	private HashMap glyphWidths;
	// 0: bitmap glyph text, 1: font text, 2: analog hands
	private int type;
	// index into the widget specs
	private int index;
	private Point position;
	private String format;
	// 0: glyphs advance horizontally, 1: vertically
	private int alignment;
	private Paint paint;

	private static ClockWidget[] instances;

	/**
	 * Only types 0, 1 and 2 set up fields; an instance of any other type is left bare and drawAll
	 * passes over it.
	 */
	private ClockWidget(int id, Context context) {
		index = id;
		type = (Integer) Settings.yearSpec[id][0];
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
		default:
			break;
		}
	}

	/**
	 * A new formatter per call; for example, the format "HH:" at 14:05 gives "14:".
	 */
	public static String formatTime(String format) {

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, locale);
		long timeNow = System.currentTimeMillis();

		return simpleDateFormat.format(new Date(timeNow));

	}

	private void initGlyphs() {

		if (position == null) {
			position = new Point();
			setPosition((Integer) Settings.yearSpec[index][1],
					(Integer) Settings.yearSpec[index][2]);
		}
		if (paint == null) {
			paint = new Paint();
		}
		if (glyphBitmaps == null) {
			// Keys come from the first row and drawables from the second, paired by index, so both
			// rows must keep the same length and order.
			glyphBitmaps = new HashMap(glyphTable[1].length);
			int iC = 0;
			for (String drawableName : glyphTable[1]) {
				glyphBitmaps
						.put(glyphTable[0][iC], BitmapLoader.loadBitmap(
								drawableName, Bitmap.Config.ARGB_4444));
				iC++;
			}
		}
		format = Settings.yearSpec[index][3].toString();
		alignment = (Integer) Settings.yearSpec[index][5];
		// A negative spacing such as -46 dp makes glyphs overlap: if it converts to -46 px and a
		// digit is 100 px wide, the next glyph starts 54 px further on.
		float glyphOffset = ScreenMetrics
				.dpToPxInt((Integer) Settings.yearSpec[index][4]);

		if (glyphWidths == null) {
			glyphWidths = new HashMap(glyphTable[1].length);
		}
		Iterator iterator = glyphBitmaps.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			// Glyphs with no bitmap get no width entry; drawGlyphText checks the bitmap before it
			// reads the width.
			if (entry.getValue() != null) {
				// Alignment 0 advances by width, 1 by height; any other value stores no widths.
				switch (alignment) {
				case 0:
					glyphWidths.put(entry.getKey(),
							((Bitmap) entry.getValue()).getWidth()
									+ glyphOffset);
					break;
				case 1:
					glyphWidths.put(entry.getKey(),
							((Bitmap) entry.getValue()).getHeight()
									+ glyphOffset);
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * Initialize all widgets
	 */
	public static synchronized void init(Context context) {
		int size = 0;
		// Only the first call builds instances; later calls do nothing, even with another Context.
		if (instances == null) {
			size = Settings.yearSpec.length;
			instances = new ClockWidget[size];
			for (int id = 0; id < size; id++) {
				instances[id] = new ClockWidget(id, context);
			}
		}
	}

	public static void drawAll(Canvas canvas) {
		// Square, landscape and undefined orientations draw no clock at all.
		switch (ScreenMetrics.getOrientation()) {
		case Configuration.ORIENTATION_PORTRAIT:
			for (ClockWidget item : instances) {
				switch (item.type) {
				case 0:
					drawGlyphText(canvas, item);
					break;
				case 1:
					drawText(canvas, item);
					break;
				case 2:
					drawHands(canvas, item);
					break;
				default:
				}
			}
			break;
		case Configuration.ORIENTATION_SQUARE:
		case Configuration.ORIENTATION_LANDSCAPE:
		case Configuration.ORIENTATION_UNDEFINED:
		default:

			break;
		}

	}

	private static void drawGlyphText(Canvas canvas, ClockWidget instance) {
		String digits = formatTime(instance.format);
		// Holds characters until they spell a key of glyphBitmaps.
		StringBuilder builder = new StringBuilder(6);
		int offSet = 0;

		// collect characters until they match a glyph, then draw it
		for (char singleCharacter : digits.toCharArray()) {
			builder.append(singleCharacter);
			// Matching is by prefix: "J" and "Ja" are not keys, so characters keep collecting
			// until "Jan" matches. A character that starts no key stays in the builder and blocks
			// every later match.
			if (glyphBitmaps.containsKey(builder.toString())) {
				// A token whose bitmap did not load is passed over, with no advance.
				if (glyphBitmaps.get(builder.toString()) != null) {
					// With alignment 0, alignment^1 is 1, so offSet moves x and y stays fixed;
					// with alignment 1 it is the other way round.
					canvas.drawBitmap((Bitmap) glyphBitmaps.get(builder
							.toString()), instance.position.x
							+ (instance.alignment ^ 1) * offSet, instance.position.y
							+ instance.alignment * offSet
							- ScreenMetrics.getOffset(ScreenMetrics
									.getOrientation()), instance.paint);
					offSet += ((Float) instance.glyphWidths.get(builder.toString()))
							.floatValue();
				}
				// Cleared after every match, drawn or not, so the next token starts empty.
				builder.setLength(0);
			}
		}
	}

	private void initHands() {
		if (position == null) {
			position = new Point();
			setPosition((Integer) Settings.yearSpec[index][1],
					(Integer) Settings.yearSpec[index][2]);
		}
		if (paint == null) {
			paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		}
		if (matrix == null) {
			matrix = new Matrix();
		}
		if (handBitmaps == null) {
			handBitmaps = new Bitmap[handImages.length];

			// 0 - dial, 1 - hour, 2 - minute, 3 - seconds
			handAngles = new int[handImages.length];
			handX = new int[handImages.length];
			handY = new int[handImages.length];

			int iC = 0;
			for (String name : handImages) {
				handBitmaps[iC] = BitmapLoader.loadBitmap(name,
						Bitmap.Config.ARGB_4444);
				if (handBitmaps[iC] != null) {
					// The dial is centered on position; for example, a 300 px dial at x 360 starts
					// at x 210.
					if (iC == 0) {
						handX[iC] = position.x
								- (handBitmaps[iC].getWidth() / 2);
						handY[iC] = position.y
								- (handBitmaps[iC].getHeight() / 2);
					} else {
						// Each hand is centered horizontally and its bottom sits the spec's fourth
						// value, taken here as dp, below the pivot. For example, a 200 px hand
						// with that distance at 20 px and position.y 500 spans y 320 to 520.
						handX[iC] = position.x
								- (handBitmaps[iC].getWidth() / 2);
						handY[iC] = (position.y - handBitmaps[iC].getHeight())
								+ ScreenMetrics.dpToPxInt((Integer) Settings.yearSpec[index][3]);
					}
				}
				iC++;
			}
		}
	}

	private void initText(Context context) {
		if (position == null) {
			position = new Point();
			setPosition((Integer) Settings.yearSpec[index][1],
					(Integer) Settings.yearSpec[index][2]);
		}
		if (paint == null) {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		}

		format = Settings.yearSpec[index][3].toString();

		// The fifth spec value is the text size in dp and the sixth a color int.
		setTextSize((Integer) Settings.yearSpec[index][4]);
		setColor((Integer) Settings.yearSpec[index][5]);
		// The seventh value chooses the asset "font.ttf"; otherwise a normal serif face is used.
		if ((Boolean) Settings.yearSpec[index][6]) {
			Typeface typeFont = Typeface.createFromAsset(context.getAssets(),
					"font.ttf");
			paint.setTypeface(typeFont);
		} else {
			paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
		}
	}

	private static void drawText(Canvas canvas, ClockWidget instance) {

		// position is the text's starting point on its baseline, shifted up by the orientation
		// offset.
		canvas.drawText(formatTime(instance.format), instance.position.x,
				instance.position.y
						- ScreenMetrics.getOffset(ScreenMetrics.getOrientation()),
				instance.paint);

	}

	/**
	 * Angles are degrees from the upright bitmap. At 3:30, "hh" gives 3, so the hour hand is
	 * 0.5*30 + 3*30 = 105, the minute hand 180, and 12 o'clock gives 360, the same as 0.
	 */
	private static void drawHands(Canvas canvas, ClockWidget instance) {
		int seconds = Integer.parseInt(formatTime("ss"));
		int minutes = Integer.parseInt(formatTime("mm"));
		int hours = Integer.parseInt(formatTime("hh"));

		handAngles[3] = seconds * 6;
		handAngles[2] = minutes * 6;
		handAngles[1] = (int) (0.5f * minutes) + (hours * 30);

		int iC = 0;
		for (Bitmap bitmap : instance.handBitmaps) {
			if (bitmap != null) {
				// The matrix is shared, so it is reset for each bitmap. preTranslate places the
				// bitmap, and postRotate then turns it about the clock center.
				matrix.reset();
				matrix.preTranslate(instance.handX[iC], instance.handY[iC]
						- ScreenMetrics.getOffset(ScreenMetrics.getOrientation()));
				// the dial is not rotated, hands turn around the center
				if (iC != 0) {
					// The pivot gets the same orientation offset as the translation, so the hands
					// stay centered on the dial.
					matrix.postRotate(handAngles[iC],
							instance.position.x, instance.position.y
									- ScreenMetrics.getOffset(ScreenMetrics
											.getOrientation()));
				}
				canvas.drawBitmap(instance.handBitmaps[iC], matrix, instance.paint);
			}
			iC++;
		}
	}

	/**
	 * Does nothing until a paint exists, so initText creates the paint before calling this.
	 */
	public void setTextSize(int textSize) {
		if (paint != null) {
			paint.setTextSize(ScreenMetrics.dpToPxInt(textSize));
		}
	}

	/**
	 * position must already exist; each init method creates it before calling this and passes dp
	 * values that become pixels here.
	 */
	public void setPosition(int x, int y) {
		int positionX = ScreenMetrics.dpToPxInt(x);
		int positionY = ScreenMetrics.dpToPxInt(y);
		position.set(positionX, positionY);
	}

	public void setColor(int color) {
		if (paint != null) {
			paint.setColor(color);
		}
	}

}
