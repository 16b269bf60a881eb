import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AppUtils {
    // Shared software key commands.
    public static Command addMenuCommand = null;
    public static Command addLabelledCommand = null;
    public static Command backCommand = null;
    public static Command cancelCommand = null;
    public static Command exitCommand = null;
    public static Command selectCommand = null;
    public static Command okCommand = null;
    public static Command labelCommand = null;
    public static Command backLabelCommand = null;
    public static Command extraCommand = null;

    // Reusable scratch array.
    public static final Object[] scratch = new Object[3];

    // Tile masks used by hasFlag.
    public static int lowMask = 0x3F;
    public static int highMask = 0xFF;

    // Turn angles of 23 and 300 degrees in fixed point; a car turning by an angle between them
    // leaves a skid trail.
    public static final int skidAngleMin =
            fixedMultiply(fixedDivide(25736, toFixed(360)), toFixed(23));
    public static final int skidAngleMax =
            fixedMultiply(fixedDivide(25736, toFixed(360)), toFixed(300));
    public static final Font plainFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);
    public static final Font boldFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                    Font.SIZE_SMALL);

    // Localization resources and order.
    public static final String[][] labelTable = {
            {"English", "Select", "Exit"},
            {"Français", "Sélect.", "Quitter"},
            {"Italiano", "Sel.", "Esci"},
            {"Deutsch", "Ausw.", "Beenden"},
            {"Español", "Selec.", "Salir"}
    };
    public static final String[] pauseLabels = {
            "Pause", "Pause", "Pausa", "Pause", "Pausa"
    };
    public static final int[] localeOrder = {1, 3, 4, 0, 2};

    // Sine lookup table for 0 to 90 degrees in 20.12 fixed point.
    private static final short[] sineTable = {
            0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921,
            990, 1060, 1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665,
            1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349,
            2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946,
            2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434,
            3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797,
            3823, 3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020,
            4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096
    };

    // Start of each car type's image data; the last entry ends car type 3.
    public static final int[] carImageOffsets = {0, 977, 2214, 3265, 4506};

    // Glyph start offsets within the font image; a glyph's width is the
    // difference between neighbouring entries.
    private static final byte[] charWidths = {
            0, 8, 13, 21, 29, 37, 45, 53, 61, 69, 77, 81, 89
    };
    private static final Image fontImage = loadImage("/font.png");
    private static String[] texts;
    private static final Random random = new Random();
    public static final Image loaderImage = loadImage("/loader.png");
    public static final Image logoImage = loadImage("/logoSmall.png");

    public static final void addMenuCommand(
            GameCanvas canvas, int command, boolean set) {
        switch (command) {
            // Add select key to the canvas.
            case 8:
                if (selectCommand == null) {
                    selectCommand = new Command(getText(8), Command.OK, 1);
                }
                canvas.setSoftKey(selectCommand, set);
                break;

            // Add cancel key to the canvas.
            case 9:
                if (cancelCommand == null) {
                    cancelCommand = new Command(getText(9), Command.BACK, 1);
                }
                canvas.setSoftKey(cancelCommand, set);
                break;

            // Add menu/back key to the canvas.
            case 10:
                if (backCommand == null) {
                    backCommand = new Command(getText(10), Command.BACK, 1);
                }
                canvas.setSoftKey(backCommand, set);
                break;

            // Add options key to the canvas.
            case 46:
                if (addMenuCommand == null) {
                    addMenuCommand =
                            new Command(getText(46), Command.OK, 1);
                }
                canvas.setSoftKey(addMenuCommand, set);
                break;

            // Add exit key to the canvas.
            case 49:
                if (exitCommand == null) {
                    exitCommand = new Command(getText(49), Command.OK, 1);
                }
                canvas.setSoftKey(exitCommand, set);
                break;

            // Add add key to the canvas.
            case 55:
                if (addLabelledCommand == null) {
                    addLabelledCommand =
                            new Command(getText(55), Command.OK, 1);
                }
                canvas.setSoftKey(addLabelledCommand, set);
                break;

            // Add OK key to the canvas.
            case 76:
                if (okCommand == null) {
                    okCommand = new Command(getText(76), Command.OK, 1);
                }
                canvas.setSoftKey(okCommand, set);
                break;

            // Otherwise clear the soft key.
            default:
                canvas.clearSoftKey(set);
        }
    }

    // Load a labelled string and add it to a canvas.
    public static final void addLabelledCommand(
            GameCanvas canvas, int locale, int page, boolean set) {
        String label = labelTable[locale][page];
        if (set && (labelCommand == null || labelCommand != null
                && !labelCommand.getLabel().equals(label))) {
            // Make a new label command.
            labelCommand = new Command(label, Command.OK, 1);
            canvas.setSoftKey(labelCommand, set);
        }
        else if (!set && (backLabelCommand == null || backLabelCommand != null
                && !backLabelCommand.getLabel().equals(label))) {
            // Make a new label command.
            backLabelCommand = new Command(label, Command.BACK, 1);
            canvas.setSoftKey(backLabelCommand, set);
        }
    }

    // Load text set.
    public static final void loadTextSet(int set) {
        texts = loadStringTable(4, set);
    }

    // Free text resources.
    public static final void releaseTexts() {
        texts = null;
        System.gc();
    }

    // Format a message from a text string and a list of objects.
    public static final String formatMessage(
            String message, Object[] objects) {
        StringBuffer result = new StringBuffer();
        int position = 0;
        int left = 0;
        int right = 0;

        // Scan through the message substituting as we go.
        while ((left = message.indexOf("{", position)) != -1) {
            // Locate the next right brace.
            if ((right = message.indexOf("}", left)) == -1) {
                // Append remaining text and exit.
                result.append(
                        message.substring(position, message.length()));
                position = message.length();
            }
            else {
                // Copy up to the left brace.
                result.append(message.substring(position, left));
                try {
                    // Fetch the object and its string representation.
                    Object object =
                            objects[Integer.parseInt(message.substring(
                                    left + 1, right))];
                    result.append(String.valueOf(object));
                    position = right + 1;
                } catch (Exception ex) {
                    position = right + 1;
                }
            }
        }

        // Append any left-hand string.
        if (position < message.length()) {
            result.append(message.substring(position, message.length()));
        }

        return result.toString();
    }

    // Return text string.
    public static final String getText(int index) {
        return texts[index - 1];
    }

    // Returns the name of world 0 to 3.
    public static final String getWorldName(int index) {
        switch (index) {
            case 0: return getText(33);
            case 1: return getText(34);
            case 2: return getText(62);
            default: return getText(93);
        }
    }

    // Load a grid of shorts from a resource, skipping the given number of
    // preceding grids. The width and height are stored in the last two
    // entries of the result.
    public static final short[] loadShortGrid(
            Object owner, String fileName, int ignore) {
        short[] result = null;
        int i = 0;

        if (owner == null) {
            owner = new Object();
        }

        try {
            // Open the file.
            InputStream input =
                    owner.getClass().getResourceAsStream(fileName);
            DataInputStream handle = new DataInputStream(input);

            // Skip preceding grids.
            for (i = 0; i < ignore; i++) {
                skipFully(handle,
                        handle.readShort() * handle.readShort() * 2);
            }

            // Read grid dimensions and array contents.
            int width = handle.readShort();
            int height = handle.readShort();
            result = new short[width * height + 2];
            result[result.length - 2] = (short) width;
            result[result.length - 1] = (short) height;
            for (i = 0; i < width * height; i++) {
                result[i] = handle.readShort();
            }
            input.close();
        } catch (Exception ex) {}

        return result;
    }

    // Integer and fixed-point math helpers.
    public static final int randomInt(int range) {
        return Math.abs(random.nextInt()) % range;
    }

    public static final int toFixed(int n) {
        return n << 12;
    }

    // Parse a decimal number into a fixed-point representation.
    public static final int parseFixed(String input) {
        int negative = 0;
        if (input.charAt(0) == '-') {
            negative = 1;
        }
        int dot = input.indexOf(46);
        if (dot == -1) {
            return toFixed(Integer.parseInt(input));
        }
        String decimal =
                new StringBuffer().append(
                input.substring(dot + 1, input.length())).append("0000").
                toString();
        if (decimal.length() > 4) {
            decimal = decimal.substring(0, 4);
        }
        int intValue = Integer.parseInt(input.substring(negative, dot));
        int mantissa = Integer.parseInt(decimal);
        int result =
                toFixed(intValue) + toFixed(mantissa) / 10000;
        if (negative == 1) {
            result = -result;
        }
        return result;
    }

    // Fixed-point to integer conversion.
    public static final int fixedToInt(int f) {
        return f >> 12;
    }

    public static final int fixedMultiply(int a, int b) {
        if ((a & 0xfff) == 0) {
            return (a >> 12) * b;
        }
        if ((b & 0xfff) == 0) {
            return a * (b >> 12);
        }
        boolean flip = false;
        if (a < 0 && b > 0 || a > 0 && b < 0) {
            flip = true;
        }
        int productA = a < 0 ? -a : a;
        int productB = b < 0 ? -b : b;
        int product1Hi = productA >> 16;
        int product1Lo = productA & 0xffff;
        int product2Hi = productB >> 16;
        int product2Lo = productB & 0xffff;
        int tempHi = product1Hi * product2Hi;
        if (tempHi < 0) {
            throw new ArithmeticException("overflow");
        }
        int tempMid = product1Hi * product2Lo + product2Hi * product1Lo;
        if (tempMid < 0) {
            throw new ArithmeticException("overflow");
        }
        tempHi <<= 20;
        tempMid <<= 4;
        int tempLo = (product1Lo * product2Lo >>> 11) + 1 >> 1;
        int result = tempHi + tempLo + tempMid;
        if (result < 0) {
            throw new ArithmeticException("overflow");
        }
        return flip ? -result : result;
    }

    // Compute the fixed point division of two numbers.
    public static final int fixedDivide(int a, int b) {
        // Trap some common cases.
        if (b == 4096) {
            return a;
        }
        if ((b & 0xfff) == 0) {
            return a / (b >> 12);
        }

        // Adjust sign of result.
        boolean flip = false;
        int productA;
        if (a < 0) {
            productA = -a;
            flip = true;
        }
        else {
            productA = a;
        }
        int productB;
        if (b < 0) {
            productB = -b;
            flip = flip ? false : true;
        }
        else {
            productB = b;
        }

        // Scale values down to avoid overflow.
        int shift = 0;
        if (productA > 413695) {
            shift = 3;
        }
        if (productA > 4100095) {
            shift = 4;
        }
        if (productA > 8257535) {
            shift = 6;
        }
        if (productA > 32833535) {
            shift = 8;
        }
        if (productA > 132120575) {
            shift = 10;
        }
        if (shift > 0) {
            int offset = (2 << shift - 1);
            productA += offset;
            productB += offset;
        }

        // Work out result.
        productA = productA << 12 - shift;
        productB = productB >> shift;
        int result = productA / productB;
        return flip ? -result : result;
    }

    public static final int fixedSqrt(int number) {
        // Use a quick Newton sqroot algorithm iterating it 16 times.
        if (number <= 0) {
            return 0;
        }
        int result = number + 1 >> 1;
        int i;
        for (i = 16; i > 0; i--) {
            result = (result + number / result) >> 1;
        }
        return result;
    }

    public static final int fixedSinFromAngle(int angle) {
        // Transform to an angle between 0 and 360.
        while (angle < 0) {
            angle += 25736;
        }
        if (angle > 25736) {
            angle %= 25736;
        }

        // Find the sin of this angle.
        int intpart = angle * 10 / 714;
        int fracpart = 0;
        if (angle != 0 && angle != 6434 && angle != 12868 && angle != 19302 &&
                angle != 25736) {
            fracpart = angle * 100 / 714 - intpart * 10;
        }
        if (intpart <= 90) {
            return interpolateSine(intpart, fracpart);
        }
        if (intpart <= 180) {
            return interpolateSine(180 - intpart, fracpart);
        }
        if (intpart <= 270) {
            return -interpolateSine(intpart - 180, fracpart);
        }
        else {
            return -interpolateSine(360 - intpart, fracpart);
        }
    }

    // Calculate the cosine function.
    public static final int fixedCos(int angle) {
        return fixedSinFromAngle(angle + 6435);
    }

    public static final int angleToUnits(int angle) {
        int multiplier = fixedMultiply(toFixed(2), 12868);
        int value = fixedDivide(angle, toFixed(360));
        return fixedMultiply(value, multiplier);
    }

    // Compute width in pixels of a string.
    public static final int measureText(String string) {
        int width = 0;
        string = string.toLowerCase();
        for (int i = 0; i < string.length(); i++) {
            width += charWidth(string.charAt(i)) - 1;
        }
        return width + 1;
    }

    // Draw a string at a position.
    public static final void drawText(Graphics canvas, String string, int x,
            int y) {
        int offset = x;
        string = string.toLowerCase();
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c != ' ') {
                // Set the clip to constrain the string to the character size.
                canvas.setClip(offset, y, charWidth(c), fontImage.getHeight());
                canvas.drawImage(
                        fontImage, offset - charWidths[charIndex(c)], y,
                        Graphics.TOP | Graphics.LEFT);
            }

            // Update the string offset.
            offset += (charWidth(c) - 1);
        }
    }

    // Split a string of words into a series of words.
    public static final String[] splitWords(String words) {
        int i = 0;
        int parts = 0;

        // Initially, there is one word for each space plus the first word.
        for (i = 0; i < words.length(); i++) {
            if (words.charAt(i) == ' ') {
                parts++;
            }
        }
        parts++;

        // Split the string into words.
        int subIndex = 0;
        int spaceIndex = 0;
        String[] split = new String[parts];
        for (i = 0; i < words.length(); i++) {
            if (words.charAt(i) == ' ') {
                split[subIndex++] = words.substring(spaceIndex, i);
                spaceIndex = i + 1;
            }
        }

        // Add the last word.
        split[subIndex] =
                words.substring(spaceIndex, words.length());
        return split;
    }

    // Determine whether the masked value has a tile category for the option.
    public static final boolean hasFlag(int value, int flag, int sequence) {
        if (tileCategory(
                value & (sequence < 9 ? lowMask : highMask), flag) > 0) {
            return true;
        }
        return false;
    }

    // Return the tile category of a specific area.
    public static final byte tileCategory(int mode, int options) {
        switch (mode) {
            case 25:
                return 5;
            case 6:
            case 15:
            case 22:
                return 2;
            case 4:
            case 7:
            case 12:
            case 13:
            case 14:
            case 20:
            case 23:
                return 1;
            case 8:
            case 24:
            case 40:
            case 48:
                return 3;
            case 9:
            case 49:
                return 8;
            case 10:
            case 50:
                return 4;
            case 11:
            case 51:
                return 9;

            // Categories that depend on the option.
            case 33:
                if (options == 2) {
                    return 1;
                }
                return 0;
            case 34:
                if (options == 2) {
                    return 6;
                }
                return 0;
            case 35:
                if (options == 0) {
                    return 1;
                }
                return 0;
            case 36:
                if (options == 0) {
                    return 1;
                }
                if (options == 2) {
                    return 7;
                }
                return 0;
            case 41:
                return (byte) (options == 3 ? 9 : 8);
            case 42:
                return (byte) (options == 3 ? 3 : 4);
            case 43:
                return (byte) (options == 3 ? 4 : 9);

            case 56:
                return (byte) (options == 3 ? 3 : 0);
            case 57:
                return (byte) (options == 3 ? 8 : 0);
            case 58:
                return (byte) (options == 3 ? 4 : 0);
            case 59:
                return (byte) (options == 3 ? 9 : 0);
            default:
                return 0;
        }
    }

    // Returns the name of race type 0 (circuit), 2 (sprint) or any other (duel).
    public static final String getRaceTypeName(int index) {
        switch (index) {
            case 0: return getText(11);
            case 2: return getText(12);
            default: return getText(56);
        }
    }

    // Used to skip a certain amount of bytes in a stream.
    public static final void skipFully(DataInputStream stream, long bytes)
            throws Exception {
        long total = 0;
        while (total < bytes) {
            total += stream.skip(bytes - total);
        }
    }

    // Calculate an interpolated sine value between an integer interval.  Any
    // invalid value is simply returned as a table lookup.
    private static int interpolateSine(int intpart, int fracpart) {
        // Interpolate the sine value using the fractional part to index it
        // against the table.
        if (fracpart <= 0 || fracpart >= 10 || intpart >= 90) {
            return sineTable[intpart];
        }
        return sineTable[intpart] +
            (sineTable[intpart + 1] - sineTable[intpart]) /
            10 * fracpart;
    }

    public static final int expandNibbles(short value) {
        int result = 0;
        result |= (value & 0xf000) << 16;
        result |= (value & 0xf00) << 12;
        result |= (value & 0xf0) << 8;
        result |= (value & 0xf) << 4;
        return result;
    }

    // Load a list of strings from a data file.
    public static final String[] loadStringTable(int skipSets,
            int targetEntry) {
        // Open the text data file.
        String[] array = null;
        try {
            Object owner = new Object();
            InputStream input =
                    owner.getClass().getResourceAsStream("/text.dat");
            DataInputStream handle = new DataInputStream(input);

            // Skip the appropriate sets and entries.
            for (int i = 0; i < skipSets; i++) {
                for (int j = 0; j < 5; j++) {
                    skipFully(handle, handle.readInt());
                }
            }
            for (int i = 0; i < targetEntry; i++) {
                skipFully(handle, handle.readInt());
            }

            // Skip the entry length and read the array.
            handle.readInt();
            array = new String[handle.readShort()];
            for (int i = 0; i < array.length; i++) {
                array[i] = handle.readUTF();
            }
            input.close();
        } catch (Exception ex) {}
        return array;
    }

    // Try and load an image from the jar.
    public static final Image loadImage(String fileName) {
        Image result = null;
        try {
            result = Image.createImage(fileName);
        } catch (IOException ex) {}
        return result;
    }

    // Return time as a string in the format mm:ss:ff.
    public static final String formatTime(int milliseconds) {
        // Work out minutes, seconds and hundredths of a second.
        int minutes = milliseconds / 60000;
        int seconds = (milliseconds - minutes * 60000) / 1000;
        int fractions =
                (milliseconds - minutes * 60000 - seconds * 1000) / 10;

        // Return the time as minutes, seconds and fractions of a second.
        return new StringBuffer().append(minutes < 10 ? "0" : "").
                append(minutes).append(":").
                append(seconds < 10 ? "0" : "").
                append(seconds).append(":").
                append(fractions < 10 ? "0" : "").
               append(fractions).toString();
    }

    // Determine the width of a character.
    private static int charWidth(char c) {
        int index = charIndex(c);
        if (c == ' ') {
            return 4;
        }
        return charWidths[index + 1] - charWidths[index];
    }

    // Determine the index for a given character.
    private static int charIndex(char c) {
        if (c == ':') {
            return charWidths.length - 3;
        }
        if (c == '/') {
            return charWidths.length - 2;
        }
        return c - '0';
    }
}
