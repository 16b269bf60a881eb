/*
 * Collects static helpers shared by the game: 12-bit fixed-point arithmetic, a degree-table sine
 * and cosine, an integer square root, drawing of digit strings from a bitmap font strip, tile
 * classification, resource loaders and soft-key commands that are built on first use. Strings come
 * from /text.dat. loadStrings fills a shared table that getString reads by 1-based ID, and the
 * label helpers and applyCommand read that table, so it must be loaded before they run;
 * clearStrings empties it. Images and fonts load while the class initialises, and an image that
 * fails to load leaves its field null. Angles run from 0 to a full turn of 25736, and sine results
 * are scaled so that 4096 means 1.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AppUtil
{
	/**
	 * Each command is created by applyCommand the first time its ID is requested and reused
	 * afterwards, so it keeps the label from whichever string table was loaded at that moment.
	 */
	public static Command selectCommand = null;
	public static Command backCommand = null;
	public static Command exitCommand = null;
	public static Command menuCommand = null;
	public static Command pauseCommand = null;
	public static Command primaryCommand = null;
	public static Command extraCommand = null;
	public static Command secondaryCommand = null;
	/**
	 * Holds the left edge of each glyph in font.png. Digits 0-9 use slots 0-9, ':' slot 10 and '/'
	 * slot 11, and a glyph's width is the gap to the next entry, so '0' is 8 pixels wide and ':'
	 * is 4.
	 */
	private static final byte[] glyphOffsets = {0, 8, 13, 21, 29, 37, 45, 53, 61, 69, 77, 81, 89};
	/**
	 * fixedDiv(25736, 1474560) takes the integer-denominator path, giving 25736 / 360 = 71, and
	 * the fixedMul by toFixed(23) takes the integral path, so the value is 71 * 23 = 1633.
	 */
	public static final int quarterTurnAngle = AppUtil.fixedMul(AppUtil.fixedDiv(25736, AppUtil.toFixed(360)), AppUtil.toFixed(23));
	/**
	 * Computed the same way as the field above, with 300 in place of 23: 71 * 300 = 21300.
	 */
	public static final int halfTurnAngle = AppUtil.fixedMul(AppUtil.fixedDiv(25736, AppUtil.toFixed(360)), AppUtil.toFixed(300));
	private static String[] textStrings;
	private static final Random random = new Random();
	public static final Image loaderImage = AppUtil.loadImage("/loader.png");
	public static final Image logoImage = AppUtil.loadImage("/logoSmall.png");
	public static final Font plainFont = Font.getFont(0, 0, Font.SIZE_SMALL);
	public static final Font boldFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font headerFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL);
	// language name followed by its "select" and "exit" labels
	public static final String[][] languageTable = {{"English", "Select", "Exit"}, {"Fran\u00e7ais", "S\u00e9lect.", "Quitter"},
			{"Italiano", "Sel.", "Esci"}, {"Deutsch", "Ausw.", "Beenden"}, {"Espa\u00f1ol", "Selec.", "Salir"}};
	/**
	 * Has one entry per languageTable row, in the same order.
	 */
	public static final String[] pauseLabels = {"Pause", "Pause", "Pausa", "Pause", "Pausa"};
	public static final int[] languageOrder = {1, 3, 4, 0, 2};
	public static final int[] languageOffsets = {0, 977, 2214, 3265, 4506};
	private static final Image fontImage = AppUtil.loadImage("/font.png");
	/**
	 * Holds sine values for whole degrees 0 to 90 in 12-bit fixed point, so 30 degrees reads 2048
	 * and 90 degrees reads 4096 = toFixed(1); sin mirrors the other quadrants onto this table.
	 */
	private static final short[] sineTable = {0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096};
	/**
	 * These masks are public and non-final. hasFlag keeps the low six bits of qualities for
	 * quadrants below 9 and the low eight bits otherwise.
	 */
	public static int lowMask = 63;
	public static int highMask = 255;
	private static final Object[] argsBuffer = new Object[3];
	
	/**
	 * Moves each 4-bit nibble of the short into the upper half of its own byte of the int, so
	 * 0x1234 becomes 0x10203040. The masks keep only the low 16 bits, so sign extension of a
	 * negative short has no effect.
	 */
	public static final int expandNibbles(short loIn)
	{
		int hiB = 16;
		int loIdx = (loIn & 0xf000) << hiB;
		int midOne = (loIn & 0x0f00) << 12;
		int midTwo = (loIn & 0xf0) << 8;
		int tailBits = (loIn & 0x0f) << 4;
		return loIdx | midOne | midTwo | tailBits;
	}
	
	/**
	 * After this call, getString throws NullPointerException until loadStrings runs again.
	 */
	public static final void clearStrings()
	{
		AppUtil.textStrings = null;
		Runtime.getRuntime().gc();
	}
	
	/**
	 * max must be positive, because a zero max makes % throw ArithmeticException.
	 */
	public static final int randomInt(int max)
	{
		return Math.abs(AppUtil.random.nextInt()) % max;
	}
	
	/**
	 * Reads block table of page 4 of /text.dat. If the read fails, loadTextTable returns null and
	 * the string table becomes null.
	 */
	public static final void loadStrings(int table)
	{
		AppUtil.textStrings = AppUtil.loadTextTable(4, table);
	}
	
	/**
	 * Splits on single spaces only. The array has one more entry than there are spaces, so "a  b"
	 * gives "a", "", "b", and an empty string gives one empty entry.
	 */
	public static final String[] splitWords(String text)
	{
		int words = 0;
		
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) == ' ')
				words++;
		}
		
		String[] array = new String[words + 1];
		words = 0;
		int start = 0;
		
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) == ' ')
			{
				array[words++] = text.substring(start, i);
				start = i + 1;
			}
		}
		
		array[words] = text.substring(start, text.length());
		return array;
	}
	
	public static final int toFixed(int value)
	{
		return value << 12;
	}
	
	/**
	 * The arithmetic shift rounds toward negative infinity, so fixedToInt(-2048), which is -0.5,
	 * gives -1.
	 */
	public static final int fixedToInt(int value)
	{
		return value >> 12;
	}
	
	/**
	 * Fraction digits beyond the fourth are cut off, not rounded. For "1.5" the fraction "50000"
	 * is cut to "5000", giving 4096 + 20480000 / 10000 = 6144. Without a point, Integer.parseInt
	 * handles the sign itself.
	 */
	public static final int parseFixed(String fixedStr)
	{
		boolean isNeg = fixedStr.charAt(0) == '-';
		int dotIndex;
		
		if ((dotIndex = fixedStr.indexOf('.')) == -1)
		{
			// no decimal, treat as int
			return AppUtil.toFixed(Integer.parseInt(fixedStr));
		}
		else
		{
			String fracStr;
			
			fracStr = fixedStr.substring(dotIndex + 1, fixedStr.length()) + "0000";
			
			// keep exactly four fractional digits
			if (fracStr.length() > 4)
			{
				fracStr = fracStr.substring(0, 4);
			}
			
			// The integer part is parsed without its sign so that the fraction, which is always
			// added, is negated together with it: "-0.25" gives 0 + 1024 and then -1024.
			int intPart = Integer.parseInt(fixedStr.substring(isNeg ? 1 : 0, dotIndex));
			int fracPart = Integer.parseInt(fracStr);
			
			// fraction is in ten-thousandths
			int fixedPart = AppUtil.toFixed(intPart) + AppUtil.toFixed(fracPart) / 10000;
            
			if (isNeg)
			{	return -fixedPart;	}
			
			return fixedPart;
		}
	}
	
	/**
	* Performs a fixed-point multiplication.  Both operands are considered
	* to be fixed-point with 12 fractional bits.
	*
	* @param a the first fixed-point operand
	* @param b the second fixed-point operand
	* @return the fixed-point product of <code>a</code> and <code>b</code>
	* @throws ArithmeticException if the product overflows
	*/
	public static final int fixedMul(int a, int b)
	{
		boolean neg;
		
		// When an operand has no fractional bits, its integer part multiplies the other operand
		// directly. Only the general path below checks for overflow.
		if ((a & 0xfff) == 0)
		{	return (a >> 12) * b;	}
		if ((b & 0xfff) == 0)
		{	return a * (b >> 12);	}
		
		// The sign is fixed here and magnitudes are used from then on, so the shifts and masks
		// below work on non-negative values.
		neg = (a < 0 && b > 0) || (a > 0 && b < 0);
		
		if (a < 0)
		{	a = -a;	}
		if (b < 0)
		{	b = -b;	}
		
		// split each operand into 16-bit halves so the partial products fit in an int
		int part1 = (a >> 16) * (b >> 16);
		if (part1 < 0)
		{	throw new ArithmeticException("overflow");	}
		
		int part2 = (a >> 16) * (b & 0xffff) + (b >> 16) * (a & 0xffff);
		if (part2 < 0)
		{	throw new ArithmeticException("overflow");	}

		// combine the partial products, rounding the low product
		int result = (part1 << 20) + (part2 << 4) + ((((a & 0xffff) * (b & 0xffff)) >>> 11) + 1 >> 1);
		
		if (result < 0)
		{	throw new ArithmeticException("overflow");
		}
		
		if (neg) result = -result;
		
		return result;
	}
	
	/**
	* Performs a fixed-point division.  Both operands are considered
	* to be fixed-point with 12 fractional bits.
	*
	* @param fixedPointNumer the fixed-point numerator
	* @param fixedPointDenom the fixed-point denominator
	* @return the fixed-point quotient of fixedPointNumer and fixedPointDenom
	*/
	public static final int fixedDiv(int fixedPointNumer, int fixedPointDenom)
	{
			// A denominator of 1.0 returns the numerator unchanged. A denominator with no
			// fractional bits divides by its integer part, so a zero denominator ends in integer
			// division by zero and throws ArithmeticException.
			if (fixedPointDenom == toFixed(1))
			{	return fixedPointNumer;	}
			else if ((fixedPointDenom&0xfff) == 0)
			{
				return fixedPointNumer / (fixedPointDenom >> 12);
			}

			boolean neg;
			int x, y, shiftVal, shiftCount, quotient;

			// get absolute numerator value
			if (fixedPointNumer < 0)
			{
				x = -fixedPointNumer;
				neg = true;
			}
			else
			{	x = fixedPointNumer;	neg = false;	}

			// get absolute denominator value
			if (fixedPointDenom < 0)
			{
				y = -fixedPointDenom;
				neg = !neg;
			}
			else
			{	y = fixedPointDenom;	}

			// larger numerators are shifted down further to avoid overflow
			shiftCount = 0;
			// The shift keeps x << (12 - shiftCount) within int range. A numerator of 5000000
			// takes shift 4, and 5000000 << 8 = 1280000000 fits, where << 12 would not.
			if (x > 413695)
			{	shiftCount = 3;	}
			if (x > 4100095)
			{	shiftCount = 4;	}
			if (x > 8257535)
			{	shiftCount = 6;	}
			if (x > 32833535)
			{	shiftCount = 8;	}
			if (x > 132120575)
			{	shiftCount = 10;	}

			if (shiftCount > 0)
			{
				// 2 << shiftCount - 1 parses as 2 << (shiftCount - 1), which is 1 << shiftCount.
				// Adding it to y also keeps y >> shiftCount at least 1.
				shiftVal = 2 << shiftCount - 1;
				x += shiftVal;
				y += shiftVal;
			}

			// With no shift, 1.5 / 1.5 gives (6144 << 12) / 6144 = 4096, which is 1.0.
			quotient = x << (12 - shiftCount);
			quotient /= (y >> shiftCount);

			if (neg)
			{	return -quotient;	}
			return quotient;
	}
	
	/**
	 * Return the square root of <code>a</code>.
	 *
	 * @param a the integer upon which to compute
	 * the square root.
	 * @return the square root of <code>a</code>;
	 *         the result of <code>sqrt(a)</code>
	 *         when <code>a &lt;= 0</code> is 0.
	 */
	public static final int sqrt(int a)
	{
		if (a<=0) return 0;

		int rhsBDR_i = a;
		a = (a+1)>>1;

		// Takes the square root of a plain int, not of a fixed-point value. It runs exactly 16
		// Newton steps, a = (a + n / a) / 2, starting from (n + 1) / 2; for 16 the steps go 8, 5,
		// 4, 4.
		for (int i=16; i>0; --i)
		{	a = (a + rhsBDR_i/a) >> 1;	}

		return a;
	}

	/**
	 * Computes the sine of the given angle.
	 *
	 * @param a the angle to evaluate.
	 * @return the sine of <code>a</code>;
	 */
	public static final int sin(int a)
	{
		// normalize angle to between 0 and a full turn
		while (a < 0)
		{
			a += 6434<<2;
		}
		// A value exactly equal to the full turn 6434 << 2 = 25736 is not reduced here; it becomes
		// i = 360 below and yields 0.
		if (a > 6434<<2)
		{
			a %= 6434<<2;
		}

		// convert angle to whole degrees
		int i = a*10 / 714;
		// subIncrement holds the tenths of a degree lost when i was truncated. For a = 3100, i =
		// 31000 / 714 = 43 and 310000 / 714 = 434, so 434 - 430 = 4 tenths.
		int subIncrement = 0;

		// tenths of a degree, except at exact quarter turns
		if (a != 0 && a != (6434<<2)>>2 && a != ((6434<<2)>>2)<<1 && a != ((6434<<2)>>2)*3 && a != 6434<<2)
		{
			subIncrement = a*100/714 - i*10;
		}

		// mirror the angle into the first quadrant and fix the sign
		if (i <= 90)
		{	return sineLookup(i, subIncrement);	}
		if (i <= 180)
		{	return sineLookup(180 - i, subIncrement);	}
		if (i <= 270)
		{	return -sineLookup(i - 180, subIncrement);	}
		return -sineLookup(360 - i, subIncrement);
	}

	/**
	 * Computes the cosine of the given angle.
	 *
	 * @param a the angle to evaluate.
	 * @return the cosine of <code>a</code>;
	 */
	public static final int cos(int a)
	{
		// Adds 6435, one more than the quarter turn 6434 that sin treats as 90 degrees. So cos(0)
		// reads sin at 90 degrees and returns 4096.
		return sin(a + 6435);
	}
	
	public static final int rotateByAngle(int degrees)
	{
		// convert fixed-point degrees to fixed-point radians
		int fullTurn = AppUtil.fixedMul(AppUtil.toFixed(2), 25736 >> 1);
		
		// fullTurn comes out as 2 * 12868 = 25736 through fixedMul's integral path. For
		// toFixed(180) = 737280, the division gives 737280 / 360 = 2048 (0.5), and fixedMul(2048,
		// 25736) = 12868, half of fullTurn.
		int radians = AppUtil.fixedDiv(degrees, AppUtil.toFixed(360));
		radians = AppUtil.fixedMul(radians, fullTurn);
		
		return radians;
	}
	
	/**
	 * Adjacent glyphs share one pixel column, so each glyph adds its width minus 1, and the final
	 * 1 restores the last column: "10" measures 4 + 7 + 1 = 12. For characters other than space,
	 * digits, ':' and '/', the index is c - '0' used as is and can fall outside glyphOffsets.
	 */
	public static final int textWidth(String text)
	{
		int width = 0;
		text = text.toLowerCase();

		for (int i = 0; i < text.length(); i++)
		{
			width += AppUtil.glyphWidth(text.charAt(i)) - 1;
		}
		
		return width + 1;
	}
	
	public static final void drawText(Graphics g, String text, int x, int y)
	{
		int pos = x;
		text = text.toLowerCase();
		
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			
			if (c != ' ')
			{
				// The clip exposes one glyph cell, and the whole font strip is drawn shifted left
				// by that glyph's offset so that only the glyph shows. On return the clip is left
				// at the last drawn glyph's cell.
				g.setClip(pos, y, AppUtil.glyphWidth(c), AppUtil.fontImage.getHeight());
				g.drawImage(AppUtil.fontImage, pos - AppUtil.glyphOffsets[AppUtil.glyphIndex(c)], y, Graphics.TOP | Graphics.LEFT);
			}
			
			// A space draws nothing and advances 3 pixels, which is its width of 4 minus the
			// shared column.
			pos += AppUtil.glyphWidth(c) - 1;
		}
	}
	
	/**
	 * Example: qualities 71 in quadrant 3 masks to 71 & 63 = 7, which classifies as 1, so the
	 * result is true. In quadrant 9 the value stays 71, which classifyTile maps to 0, so the
	 * result is false.
	 */
	public static final boolean hasFlag(int qualities, int layer, int quadrant)
	{
		int checkQuality = qualities & (quadrant < 9 ? AppUtil.lowMask : AppUtil.highMask);
		
		int code = classifyTile(checkQuality, layer);
		
		if (code > 0)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Codes run from 0 to 9. Qualities 41-43 and 56-59 depend on whether hue is 3, and 33-36
	 * depend on hue being 0 or 2. The other listed qualities ignore hue, and any unlisted quality,
	 * including every value above 63, gives 0.
	 */
	public static final byte classifyTile(int quality, int hue)
	{
		switch (quality)
		{
			case 7:
			case 23:
			case 20:
			case 4:
			case 12:
			case 14:
			case 13:
			{
				return 1;
			}

			case 6:
			case 15:
			case 22:
			{
				return 2;
			}
			case 24:
			case 8:
			case 40:
			case 48:
			{
				return 3;
			}
			case 10:
			case 50:
			{
				return 4;
			}
			case 25:
			{
				return 5;
			}
			case 41:
				return (byte) (hue == 3 ? 9 : 8);
			case 42:
				return (byte) (hue == 3 ? 3 : 4);
			case 43:
				return (byte) (hue == 3 ? 4 : 9);
			case 56:
				return (byte) (hue == 3 ? 3 : 0);
			case 57:
				return (byte) (hue == 3 ? 8 : 0);
			case 58:
				return (byte) (hue == 3 ? 4 : 0);
			case 59:
				return (byte) (hue == 3 ? 9 : 0);
			case 36:
			{
				if (hue == 0)
				{	return 1;	}
				
				if (hue == 2)
				{	return 7;	}

				return 0;
			}
			case 33:
			{
				if (hue == 2)
				{	return 1;	}
				
				return 0;
			}
			case 35:
			{
				if (hue == 0)
					return 1;

				return 0;
			}
			case 9:
			case 49:
				
				return 8;
			case 11:
			case 51:
			{
				return 9;
			}
			case 34:
				if (hue == 2)
					return 6;
				// falls through
			default:
			{
				return 0;
			}
		}
	}
	
	/**
	 * The IDs are 1-based string IDs passed to getString, so this needs a loaded string table.
	 */
	public static final String getDefaultLabel(int type)
	{
		switch (type)
		{
		case 0:
			return getString(11);
			
		case 2:
			
			return getString(12);
		
		default:
			
			return getString(56);
		}
	}
	
	/**
	 * Each Command is built on the first request for its ID and reused after that. IDs 55, 46, 8,
	 * 76 and 49 build BACK commands, and 10 and 9 build OK commands. Any other ID calls
	 * clearSoftKey instead.
	 */
	public static final void applyCommand(final GameCanvas command, final int commandID, final boolean enable)
	{
		switch (commandID)
		{
		case 55:
			
			if (AppUtil.backCommand == null)
			{
				AppUtil.backCommand = new Command(AppUtil.getString(55), Command.BACK, 1);
			}
			
			command.setSoftKey(AppUtil.backCommand, enable);
			
			break;
		
		case 46:
			
			if (AppUtil.selectCommand == null)
			{
				AppUtil.selectCommand = new Command(AppUtil.getString(46),
					Command.BACK, 1);
			}
			
			command.setSoftKey(AppUtil.selectCommand, enable);
			
			break;
		
		case 10:
			
			if (AppUtil.exitCommand == null)
			{
				AppUtil.exitCommand = new Command(AppUtil.getString(10),
					Command.OK, 1);
			}
			
			command.setSoftKey(AppUtil.exitCommand, enable);
			
			break;
		
		case 9:
			
			if (AppUtil.menuCommand == null)
			{
				AppUtil.menuCommand = new Command(AppUtil.getString(9), Command.OK, 1);
			}
			
			command.setSoftKey(AppUtil.menuCommand, enable);
			
			break;
			
		case 8:
			
			if (AppUtil.primaryCommand == null)
			{
				AppUtil.primaryCommand = new Command(AppUtil.getString(8), Command.BACK, 1);
			}
			
			command.setSoftKey(AppUtil.primaryCommand, enable);
			
			break;
			
		case 76:
			
			if (AppUtil.extraCommand == null)
			{
				AppUtil.extraCommand = new Command(AppUtil.getString(76), Command.BACK, 1);
			}
			
			command.setSoftKey(AppUtil.extraCommand, enable);
			
			break;
			
		case 49:
			
			if (AppUtil.pauseCommand == null)
			{
				AppUtil.pauseCommand = new Command(AppUtil.getString(49), Command.BACK, 1);
			}
			
			command.setSoftKey(AppUtil.pauseCommand, enable);
			
			break;
		
		default:
			
			command.clearSoftKey(enable);
			
			break;
		}
	}
	
	public static final String getCommandLabel(int type)
	{
		switch (type)
		{
		case 0:
			
			return AppUtil.getString(33);
		
		case 1:
			
			return AppUtil.getString(34);
			
		case 2:
			
			return AppUtil.getString(62);
			
		default:
			
			return AppUtil.getString(93);
		}
	}
	
	/**
	 * Loops because skip may skip fewer bytes than requested. The loop ends once the running total
	 * reaches bytes.
	 */
	public static final void skipFully(DataInputStream is, long bytes) throws Exception
	{
		long skipped = 0;
		
		while (skipped < bytes)
		{
			skipped += is.skip(bytes - skipped);
		}
	}
	
	/**
	 * The third field is hundredths (millis / 10), and each field is padded to two digits. 83456
	 * ms splits into 1 min, 23 s and 456 ms, giving "01:23:45". Minutes of 100 or more print with
	 * three digits.
	 */
	public static final String formatTime(int millis)
	{
		int mins = millis/60000;
		millis -= mins*60000;
		int secs = millis/1000;
		millis -= secs*1000;
		int tenths = millis/10;
		
		return (mins < 10 ? "0" : "") + mins + ":" + (secs < 10 ? "0" : "") + secs + ":" + (tenths < 10 ? "0" : "")
				+ tenths;
	}
	
	private static int glyphWidth(char c)
	{
		int i = AppUtil.glyphIndex(c);
		
		// Space is answered before the table lookup because its index, ' ' - '0' = -16, lies
		// outside glyphOffsets.
		if (c == ' ')
		{
			return 4;
		}
		
		return AppUtil.glyphOffsets[i + 1] - AppUtil.glyphOffsets[i];
	}
	
	private static int glyphIndex(char c)
	{
		
		if (c == ':')
		{
			// ':' and '/' take the two slots after the ten digits. The last glyphOffsets entry
			// only marks where the final glyph ends.
			return AppUtil.glyphOffsets.length - 3;
		}
		if (c == '/')
		{
			return AppUtil.glyphOffsets.length - 2;
		}
		
		// digits map directly to their glyph
		return c - '0';
	}

	public static final String getString(int string)
	{
		// IDs are 1-based, so getString(1) reads textStrings[0]. It throws NullPointerException
		// when no table is loaded.
		return AppUtil.textStrings[string - 1];
	}
	
	/**
	 * Replaces each {n} with String.valueOf(args[n]). A placeholder whose contents do not parse,
	 * or whose index is outside args, is dropped along with its braces. A '{' with no closing '}'
	 * copies the rest of msg as is and ends the loop. Example: "Score {0}/{1}" with {5, 10} gives
	 * "Score 5/10".
	 */
	public static final String formatMessage(String msg, Object[] args)
	{
		StringBuffer sb = new StringBuffer();
		int lastIndex = 0;
		
		for (int index = msg.indexOf("{", lastIndex); index != -1; index = msg.indexOf("{", lastIndex))
		{
			int endIndex = msg.indexOf("}", index);
			
			if (endIndex == -1)
			{
				sb.append(msg.substring(lastIndex, msg.length()));
				lastIndex = msg.length();
			}
			else
			{
				sb.append(msg.substring(lastIndex, index));
				
				try
				{
					int argIndex = Integer.parseInt(msg.substring(index + 1, endIndex));
					sb.append(String.valueOf(args[argIndex]));
					lastIndex = endIndex + 1;
				}
				catch (Exception e) 
				{
					lastIndex = endIndex + 1;
				}
			}
		}
		
		// append rest of string
		if (lastIndex < msg.length())
		{
			sb.append(msg.substring(lastIndex, msg.length()));
		}
		
		return sb.toString();
	}
	
	/**
	 * The resource is a run of tables, each a short width, a short height and then width * height
	 * shorts. Tables before index are skipped, and the chosen one is returned with width and
	 * height appended: w = 3, h = 2 gives 8 entries, with data in 0-5, 3 in 6 and 2 in 7. A null
	 * object falls back to Object for the resource lookup. On an exception the current shortArray
	 * is returned, which is null if the failure came before allocation.
	 */
	public static final short[] loadShortTable(Object object, String resource, int index)
	{
		short[] shortArray = null;
		
		DataInputStream dis;
		
		if (object == null)
		{
			object = new Object();
		}
		
		try
		{
			InputStream is;
			dis = new DataInputStream(is = object.getClass().getResourceAsStream(resource));
			
			// skip the preceding tables
			for (int i = 0; i < index; ++i)
			{
				short w = dis.readShort();
				short h = dis.readShort();
				int len = w*h;
				
				// Each short is two bytes, hence len * 2.
				AppUtil.skipFully(dis, len*2);
			}
			
			int nextLen;
			
			int w2 = dis.readShort();
			int h2 = dis.readShort();
			
			shortArray = new short[(nextLen = w2*h2) + 2];
			
			shortArray[shortArray.length - 2] = (short) w2;
			shortArray[shortArray.length - 1] = (short) h2;
			
			for (int i = 0; i < nextLen; ++i)
			{
				shortArray[i] = dis.readShort();
			}
			
			is.close();
		}
		catch (Exception e)
		{	}
		
		return shortArray;
	}
	
	/**
	 * /text.dat is a sequence of blocks, each prefixed by its int length, with five blocks per
	 * page. Page p and index i therefore skip p * 5 + i blocks, so page 4, index 2 skips 22, and
	 * index is not limited to its page. The chosen block holds a short count followed by that many
	 * strings read with readUTF. On an exception the method returns whatever table holds, which is
	 * null if the failure came before allocation.
	 */
	public static final String[] loadTextTable(int page, int index)
	{
		String[] table = null;
		
		InputStream is = null;
		DataInputStream dis = null;
		
		try
		{
			dis = new DataInputStream(is = (new Object()).getClass().getResourceAsStream("/text.dat"));
			
			// seek to page
			for (int i = 0; i < page; ++i)
			{
				for (int j = 0; j < 5; ++j)
				{
					int pageLength = dis.readInt();
					
					AppUtil.skipFully(dis, pageLength);
				}
			}
			
			// seek to text block within page
			for (int i = 0; i < index; ++i)
			{
				int len = dis.readInt();
				
				AppUtil.skipFully(dis, len);
			}
			
			// block length, not needed here
			dis.readInt();
			int stringCount = dis.readShort();
			table = new String[stringCount];
			
			for (int i = 0; i < table.length; ++i)
			{
				table[i] = dis.readUTF();
			}
			
			is.close();
		}
		catch (Exception e)
		{	}
		
		return table;
	}
	
	public static final Image loadImage(String resource)
	{
		Image img = null;
		
		try
		{
			// Only IOException is caught, and the result is then null.
			img = Image.createImage(resource);
		}
		catch (IOException e)
		{	}
		
		return img;
	}

	/**
	 * Interpolates between whole-degree entries in tenths. The step is divided by 10 before it is
	 * multiplied, so it is truncated: index 43 with 4 tenths gives 2845 + (51 / 10) * 4 = 2865.
	 * Index 90 has no next entry and returns 4096 as is.
	 */
	private static int sineLookup(int arrayIndex, int sub)
	{
		if (sub > 0 && sub < 10 && arrayIndex < 90)
		{
			return AppUtil.sineTable[arrayIndex] + (AppUtil.sineTable[arrayIndex + 1] - AppUtil.sineTable[arrayIndex]) / 10
					* sub;
		}
		
		return AppUtil.sineTable[arrayIndex];
	}
};
