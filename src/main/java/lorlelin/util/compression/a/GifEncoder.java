package lorlelin.util.compression.a;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lorlelin.util.compression.a.a.GifWriter;

/**
 * This class provides static methods for: <br>
 * Encoding RGB integer arrays into gif image streams
 */
public class GifEncoder {
    /**
     * Encode a Gif from the given pixel data.  <br>
     * The pixel data must be formated as an integer array starting in the
     * upper left hand corner going across then down to the right bottom corner. <br>
     * The pixels must be stored as an integer with the blue in the lowest 8 bits,
     * green in the next 8 bits, red in the next 8 bits and the alpha in the upper 8 bits. <br>
     * 
     * @param data The pixel data
     * @param resX the width of the picture
     * @param resY the height of the picture
     * @param useTransparentBack true to allow transparent backgrounds in the gif
     * @return the Gif data or null if their was an error
     */
    public static byte[] encodeAsGif(int[] data, int resX, int resY, boolean useTransparentBack) {
        byte[] retVal = null;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            byteStream.reset();
            // A false result from the stream encoder becomes a null return here.
            if (!GifEncoder.encodeAsGif(data, resX, resY, byteStream,useTransparentBack))
                return null;

            retVal = byteStream.toByteArray();
            byteStream.close();
        } catch (IOException e) {
            return null;
        }
        return retVal;
    }
    
    /**
     * Encode a Gif from the given pixel data. <br>
     * The pixel data must be formated as an integer array starting in the
     * upper left hand corner going across then down to the right bottom corner.
     * <br>
     * The pixels must be stored as an integer with the blue in the lowest 8 bits,
     * green in the next 8 bits, red in the next 8 bits and the alpha in the upper 8 bits.
     * <br>
     * 
     * @param data The pixel data
     * @param resX the width of the picture
     * @param resY the height of the picture
     * @param outputStream the stream to write the gif image to
     * @param useTransparentBack true to allow transparent backgrounds in the gif
     * @return true if successful, false if not
     */
    public static boolean encodeAsGif(int[] data, int resX, int resY, OutputStream outputStream, boolean useTransparentBack) {
        // data must hold at least resX*resY entries, and any extra entries are ignored.
        int numPixels = resX * resY;
        // Works on a copy because limitColorCount rewrites its array in place, which leaves the
        // caller's pixels untouched.
        int[] reducedColorData = new int[numPixels];

        // Copy the data
        for (int i = 0; i < numPixels; i++)
            reducedColorData[i] = data[i];

        // Limit the number of colors
        GifEncoder.limitColorCount(reducedColorData, numPixels, useTransparentBack);

        try {
            // The scanline stride is resX, so rows must be packed with no padding.
            MemoryImageSource memoryImageSource = new MemoryImageSource(resX, resY, reducedColorData, 0, resX);
            Image image = Toolkit.getDefaultToolkit().createImage(memoryImageSource);
            GifWriter gif = new GifWriter(image, outputStream);
            gif.encode();
            outputStream.flush();
        } catch (IOException e) {
            return false;
        }
        return true;
    }
    
    /**
     * Reduce the color count to 256, as necessary <br>
     * This method is very inefficient: O(n^2)!
     * 
     * @param data The image to reduce to 12 bit, 4096 colors and then limit to 256 colors
     * @param length The number of pixels in the data array
     * @param hasTransparency True if color #0 should be preserved for transparency
     */
    public static void limitColorCount(int[] data, int length, boolean hasTransparency) {
        // The palette reduction works in place on the first length entries of data.
        int i;

        // Throw out the lower bits and assume 4 bits per channel, 4096 colors
        for (i = 0; i < length; i++)
            data[i] &= ~0x000F0F0F;

        // The color usage array
        int[] colorUsage = new int[0x1000];

        // Reset the color-usage array
        for (i = 0; i < colorUsage.length; i++)
            colorUsage[i] = 0;

        // For each pixel
        for (i = 0; i < length; i++) {
            // Extract a packed index
            int p = data[i];
            // Packs the top nibble of each channel into 12 bits: blue goes to bits 0-3, green to
            // 4-7 and red to 8-11. For example, 0xFF80C040 gives index 0x8C4.
            int index = ((p >> 4) & 0xF) + ((p >> 8) & 0xF0) + ((p >> 12) & 0xF00);

            // A pixel whose top two alpha bits are clear (alpha below 0x40) becomes 0 and is not
            // counted, so it never takes a palette slot.
            if (hasTransparency && (p & 0xC0000000) == 0)
                data[i] = 0;
            else
                colorUsage[index]++;
        }

        // Determine the number of colors in use
        int colorsInUse = 0;
        for (i = 0; i < colorUsage.length; i++)
            if (colorUsage[i] != 0)
                colorsInUse++;

        // If <= 256, then we're set
        if (i <= 256)
            return;

        // Determine the 12bit index of all colors in use
        int[] colorsInUseValue = new int[colorsInUse];

        // Determine the usage count of each color in use
        int[] colorsInUseCount = new int[colorsInUse];

        // Compacts the used colors into two parallel arrays in ascending index order, reusing
        // colorsInUse as the fill position.
        for (i = 0, colorsInUse = 0; i < colorUsage.length; i++)
            if (colorUsage[i] != 0) {
                colorsInUseValue[colorsInUse] = i;
                colorsInUseCount[colorsInUse] = colorUsage[i];
                colorsInUse++;
            }

        // Initial color map
        int[] colorMap = new int[0x1000];
        // The map starts as the identity: each 12-bit index maps to its own opaque color with
        // zeroed low nibbles, for example 0x8C4 to 0xFF80C040.
        for (i = 0; i < colorMap.length; i++)
            colorMap[i] = 0xFF000000 + ((i & 0xF) << 4) + ((i & 0xF0) << 8) + ((i & 0xF00) << 12);

        // Remove colors until only 256 remain
        int lastBestCost = 1;
        // When 256 or fewer colors are in use this is zero or negative, and no merge runs.
        int colorsToRemove = colorsInUse - 256;
        int removed;
        for (removed = 0; removed < colorsToRemove; removed++) {
            // Determine the two colors with least error when combined...
            int bestCost = 1000000;
            int d1 = 0;
            int d2 = 1;

            // For every colors
            for (int c1 = 0; c1 < colorsInUse; c1++) {
                // Ignore unused colors
                if (colorsInUseCount[c1] <= 0)
                    continue;

                int col1 = colorsInUseValue[c1];
                for (int c2 = c1 + 1; c2 < colorsInUse; c2++) {
                    // Ignore unused colors
                    if (colorsInUseCount[c2] <= 0)
                        continue;

                    int col2 = colorsInUseValue[c2];
                    // This is the Manhattan distance over the three 4-bit channels, from 1 to 45
                    // for distinct colors.
                    int val = Math.abs((col1 & 0xF) - (col2 & 0xF))
                            + Math.abs(((col1 >> 4) & 0xF) - ((col2 >> 4) & 0xF)) + Math.abs(((col1 >> 8) & 0xF) - ((col2 >> 8) & 0xF));

                    // If best pair so far
                    if (val < bestCost) {
                        bestCost = val;
                        d1 = c1;
                        d2 = c2;

                        // Break if the absolute best pair
                        if (bestCost == lastBestCost)
                            break;
                    }
                }

                // Merging only removes colors, so the closest distance can never drop below the
                // previous merge's cost. A pair at that cost is therefore a minimum, and the
                // search can stop at once. The inner break leaves only the inner loop, which is
                // why this check is repeated.
                if (bestCost == lastBestCost) {
                    break;
                }
            }

            // Now merge d1 and d2 into a single color
            lastBestCost = bestCost;

            // Replace only the color that is used least
            if (colorsInUseCount[d1] < colorsInUseCount[d2]) {
                // Keeps the more used color in d1, and d2 is retired.
                int t = d1;
                d1 = d2;
                d2 = t;
            }

            int color1 = 0xFF000000 + ((colorsInUseValue[d1] & 0xF) << 4) + ((colorsInUseValue[d1] & 0xF0) << 8) + ((colorsInUseValue[d1] & 0xF00) << 12);
            int color2 = 0xFF000000 + ((colorsInUseValue[d2] & 0xF) << 4) + ((colorsInUseValue[d2] & 0xF0) << 8) + ((colorsInUseValue[d2] & 0xF00) << 12);

            // Redirects every index that points at color2, including indexes merged into it
            // earlier, so chains of merges all end at the survivor.
            for (int j = 0; j < colorMap.length; j++)
                if (colorMap[j] == color2)
                    colorMap[j] = color1;

            // Remove it from the palette
            colorsInUseCount[d2] = 0;
        }

        // Now replace all pixels of data with the proper entry from colorMap
        // For each pixel
        for (i = 0; i < length; i++) {
            // Pixels made transparent during counting hold exactly 0.
            int p = data[i];
            // Skip transparent pixels
            if (hasTransparency && p == 0)
                continue;

            // Extract a packed index
            int index = ((p >> 4) & 0xF) + ((p >> 8) & 0xF0) + ((p >> 12) & 0xF00);
            // An index whose color was merged away now yields its survivor's color.
            int newCol = colorMap[index];

            // Opaque white with 4-bit channels (0xF0F0F0) is widened to full white.
            if ((newCol & 0x00FFFFFF) == 0x00F0F0F0)
                newCol = 0xFFFFFFFF;

            data[i] = newCol;
        }
    }
    
    /**
     * Replace every instance of oldCol with newCol in data
     * 
     * @param oldColor The old color
     * @param newColor The new color
     * @param data
     *            the actual image
     * @param len
     *            the length of the image
     */
    static void replaceColor(int oldColor, int newColor, int[] data, int len) {
        // Only exact matches on the whole int, alpha included, are replaced, and only within the
        // first len entries.
        for (int i = 0; i < len; i++)
            if (data[i] == oldColor)
                data[i] = newColor;
    }
}
