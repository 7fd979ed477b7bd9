/*
 * Checks the bytes bitmapToEscPos makes for a 576-dot-wide bitmap with both flags false and zero
 * feed. It covers the leading bytes, one header before each chunk of at most 250 rows, and rows
 * packed with the leftmost dot in the top bit. It also checks that a mid gray is dithered rather
 * than thresholded.
 */
package com.biz.mybiz.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EscPosPrinterTest {

    /**
     * Bytes in each chunk header, which ends with the row width and then the chunk's row count,
     * each as a low byte and a high byte.
     */
    private static final int HEADER = 8;
    private static final int ROW = 72; // 576 dots

    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void rasterHasAHeaderPerChunkOf250RowsAndTheLeftmostDotInTheTopBit() throws Exception {
        // Black but for the rightmost column: nothing is cropped or scaled at 576 dots.
        Bitmap bitmap = filled(576, 300, Color.BLACK);
        for (int y = 0; y < 300; y++) bitmap.setPixel(575, y, Color.WHITE);

        byte[] out = EscPosPrinter.bitmapToEscPos(bitmap, 576, false, false, 0);

        // 300 rows split as 250 plus 50, so 5 + 8 + 18000 + 8 + 3600 = 21621 bytes, and nothing
        // follows the last row.
        assertEquals(5 + HEADER + 250 * ROW + HEADER + 50 * ROW, out.length);
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1B, 0x61, 0x01, 0x1D, 0x76, 0x30, 0x00, 72, 0, (byte) 250, 0},
                Arrays.copyOf(out, 5 + HEADER));
        int second = 5 + HEADER + 250 * ROW;
        assertArrayEquals(new byte[] {0x1D, 0x76, 0x30, 0x00, 72, 0, 50, 0}, Arrays.copyOfRange(out, second, second + HEADER));
        assertEquals((byte) 0xFF, out[5 + HEADER]);
        // The last byte of the first row holds dots 568 to 575, and only the white dot 575 is
        // clear, in the lowest bit.
        assertEquals((byte) 0xFE, out[5 + HEADER + ROW - 1]);
    }

    @Test
    public void grayIsDitheredToAboutHalfTheDots() throws Exception {
        byte[] out = EscPosPrinter.bitmapToEscPos(filled(576, 100, Color.rgb(128, 128, 128)), 576, false, false, 0);

        int black = 0;
        // Counting starts after the one header, since 100 rows fit in a single chunk.
        for (int i = 5 + HEADER; i < out.length; i++) black += Integer.bitCount(out[i] & 0xFF);
        double share = black / (576.0 * 100);
        assertTrue("share of black dots " + share, share > 0.4 && share < 0.6);
    }
}
