/*
 * Builds ESC/POS byte streams for a receipt printer: buildTestReceipt composes a text page from
 * PrinterPreferences, while bitmapToEscPos crops, scales, grays and dithers an image into raster
 * blocks. Both write into a ByteArrayOutputStream in the same order: an INIT reset first, then
 * content, then the configured blank feed lines, then an optional cut and an optional drawer
 * pulse. The public byte arrays are command sequences that callers also use to assemble their own
 * streams; arrays are mutable, so writing into one would change every later print.
 */
package com.biz.mybiz.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EscPosPrinter {

    /**
     * ESC @ resets the printer's modes, so each stream starts from defaults whatever an earlier
     * job left set.
     */
    public static final byte[] INIT = {0x1B, 0x40};
    public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
    public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
    public static final byte[] ALIGN_RIGHT = {0x1B, 0x61, 0x02};
    public static final byte[] BOLD_ON = {0x1B, 0x45, 0x01};
    public static final byte[] BOLD_OFF = {0x1B, 0x45, 0x00};
    public static final byte[] TEXT_NORMAL = {0x1D, 0x21, 0x00};
    public static final byte[] TEXT_DOUBLE_HEIGHT = {0x1D, 0x21, 0x01};
    public static final byte[] TEXT_DOUBLE_WIDTH = {0x1D, 0x21, 0x10};
    public static final byte[] TEXT_DOUBLE_SIZE = {0x1D, 0x21, 0x11};
    public static final byte[] CUT_PAPER = {0x1D, 0x56, 0x42, 0x00};
    public static final byte[] CASH_DRAWER_PULSE = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};

    /**
     * Alignment and the bold and size modes stay in force until changed, so TEXT_NORMAL and
     * BOLD_OFF must follow the title or every later line would print large and bold. The separator
     * length comes from getLineCharWidth, so a width of 32 gives 32 dashes and a newline.
     */
    public static byte[] buildTestReceipt(PrinterPreferences prefs) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int charWidth = prefs.getLineCharWidth();

        out.write(INIT);
        out.write(ALIGN_CENTER);

        out.write(BOLD_ON);
        out.write(TEXT_DOUBLE_SIZE);
        out.write("MYBIZ CLOUD\n".getBytes(StandardCharsets.UTF_8));
        out.write(TEXT_NORMAL);
        out.write(BOLD_OFF);
        out.write("Network Printer Test\n".getBytes(StandardCharsets.UTF_8));
        out.write(buildSeparator(charWidth).getBytes(StandardCharsets.UTF_8));

        out.write(ALIGN_LEFT);
        // The timestamp is taken when the receipt is built, in the device's default time zone and
        // locale.
        out.write(("Date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) + "\n").getBytes(StandardCharsets.UTF_8));
        out.write(("Printer IP: " + prefs.getPrinterIp() + "\n").getBytes(StandardCharsets.UTF_8));
        out.write(("Port: " + prefs.getPrinterPort() + "\n").getBytes(StandardCharsets.UTF_8));
        out.write(("Paper Size: " + prefs.getPaperSize() + " (" + prefs.getPrintWidthDots() + " dots)\n").getBytes(StandardCharsets.UTF_8));
        out.write("Status: CONNECTED & READY\n".getBytes(StandardCharsets.UTF_8));
        out.write(buildSeparator(charWidth).getBytes(StandardCharsets.UTF_8));

        out.write(ALIGN_CENTER);
        out.write(BOLD_ON);
        out.write("TEST PRINT SUCCESSFUL!\n".getBytes(StandardCharsets.UTF_8));
        out.write(BOLD_OFF);
        out.write("Your LAN printer is ready for\nreceipts, orders and invoices.\n".getBytes(StandardCharsets.UTF_8));
        out.write("https://app.printdesk.example\n".getBytes(StandardCharsets.UTF_8));

        // A feed count of zero or less writes no blank lines; the feed comes before the cut, so
        // the cut falls below the blank space.
        int feedLines = prefs.getFeedLines();
        for (int i = 0; i < feedLines; i++) {
            out.write("\n".getBytes(StandardCharsets.UTF_8));
        }

        if (prefs.isAutoCutEnabled()) {
            out.write(CUT_PAPER);
        }
        if (prefs.isOpenDrawerEnabled()) {
            out.write(CASH_DRAWER_PULSE);
        }
        return out.toByteArray();
    }

    /**
     * Returns a sub-bitmap bounded by the content pixels plus a 12-pixel margin clamped to the
     * image edges, or null for null input. It reads one row at a time into a buffer of width w
     * instead of copying the whole image.
     */
    public static Bitmap cropWhitespace(Bitmap src) {
        if (src == null) return null;
        int w = src.getWidth();
        int h = src.getHeight();
        
        int minX = w, maxX = 0, minY = h, maxY = 0;
        int[] row = new int[w];

        for (int y = 0; y < h; y++) {
            src.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int color = row[x];
                int alpha = Color.alpha(color);
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);

                // Threshold: If it's not white/transparent, it's content
                if (alpha > 30 && (r < 235 || g < 235 || b < 235)) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }

        // If the bitmap is empty or contains no valid content, return the original
        if (maxX <= minX || maxY <= minY) {
            return src;
        }

        // Slight padding around the content
        int pad = 12;
        // Content spanning x 5..300 in a 384-wide image becomes 0..312 after padding, so cropW is
        // 313.
        minX = Math.max(0, minX - pad);
        maxX = Math.min(w - 1, maxX + pad);
        minY = Math.max(0, minY - pad);
        maxY = Math.min(h - 1, maxY + pad);

        int cropW = maxX - minX + 1;
        int cropH = maxY - minY + 1;

        if (cropW > 0 && cropH > 0) {
            return Bitmap.createBitmap(src, minX, minY, cropW, cropH);
        }
        return src;
    }

    /**
     * Returns an empty array for a null bitmap. Pixels with alpha below 128 become white paper,
     * and the remaining ones are reduced to pure black or white before packing.
     */
    public static byte[] bitmapToEscPos(Bitmap sourceBitmap, int targetWidthDots, boolean autoCut, boolean openDrawer, int feedLines) throws IOException {
        if (sourceBitmap == null) {
            return new byte[0];
        }

        // 1. Crop white space around the receipt
        Bitmap cropped = cropWhitespace(sourceBitmap);
        if (cropped == null) cropped = sourceBitmap;

        int origW = cropped.getWidth();
        int origH = cropped.getHeight();

        // 2. Scale based on target dots
        float scale = (float) targetWidthDots / origW;
        int targetHeight = Math.round(origH * scale);

        Bitmap scaled = Bitmap.createScaledBitmap(cropped, targetWidthDots, targetHeight, true);
        int w = scaled.getWidth();
        int h = scaled.getHeight();

        int[] pixels = new int[w * h];
        scaled.getPixels(pixels, 0, w, 0, 0, w, h);

        int[][] gray = new int[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                int r = Color.red(p);
                int g = Color.green(p);
                int b = Color.blue(p);
                int a = Color.alpha(p);

                if (a < 128) {
                    gray[y][x] = 255;
                } else {
                    // Standard Luminance formula
                    gray[y][x] = (int) (0.299 * r + 0.587 * g + 0.114 * b);
                }
            }
        }

        // 3. Threshold to black/white with error diffusion
        int threshold = 168;
        int[][] binary = new int[h][w];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int oldPixel = gray[y][x];
                int newPixel = (oldPixel < threshold) ? 0 : 255;
                binary[y][x] = newPixel;
                int err = oldPixel - newPixel;

                // Floyd-Steinberg Error Distribution
                if (x + 1 < w) gray[y][x + 1] = clamp(gray[y][x + 1] + err * 7 / 16);
                if (x - 1 >= 0 && y + 1 < h) gray[y + 1][x - 1] = clamp(gray[y + 1][x - 1] + err * 3 / 16);
                if (y + 1 < h) gray[y + 1][x] = clamp(gray[y + 1][x] + err * 5 / 16);
                if (x + 1 < w && y + 1 < h) gray[y + 1][x + 1] = clamp(gray[y + 1][x + 1] + err * 1 / 16);
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(INIT);
        out.write(ALIGN_CENTER);

        // Break it into chunks of 250 rows
        int chunkHeight = 250;
        int totalChunks = (h + chunkHeight - 1) / chunkHeight;
        int widthBytes = (w + 7) / 8;

        for (int chunk = 0; chunk < totalChunks; chunk++) {
            int startY = chunk * chunkHeight;
            int currentChunkHeight = Math.min(chunkHeight, h - startY);

            out.write(0x1D); // GS
            out.write(0x76); // v
            out.write(0x30); // 0
            out.write(0x00); // m

            // Width in bytes and height in rows are each sent as a low byte followed by a high
            // byte.
            out.write(widthBytes & 0xFF); // xL
            out.write((widthBytes >> 8) & 0xFF); // xH

            out.write(currentChunkHeight & 0xFF); // yL
            out.write((currentChunkHeight >> 8) & 0xFF); // yH

            for (int y = startY; y < startY + currentChunkHeight; y++) {
                for (int xByte = 0; xByte < widthBytes; xByte++) {
                    int bitValue = 0;
                    // Pixel x goes to bit 7 - (x % 8), so the leftmost pixel of each byte is its
                    // most significant bit; bits past w stay 0 and print nothing.
                    for (int bit = 0; bit < 8; bit++) {
                        int x = xByte * 8 + bit;
                        if (x < w) {
                            // 0 is black (ink), 255 is white (paper).
                            // ESC/POS raster bits: 1 is print black, 0 is print white.
                            if (binary[y][x] == 0) {
                                bitValue |= (1 << (7 - bit));
                            }
                        }
                    }
                    out.write(bitValue);
                }
            }
        }

        for (int i = 0; i < feedLines; i++) {
            out.write("\n".getBytes(StandardCharsets.UTF_8));
        }

        if (autoCut) {
            out.write(CUT_PAPER);
        }
        if (openDrawer) {
            out.write(CASH_DRAWER_PULSE);
        }

        return out.toByteArray();
    }

    /**
     * Keeps diffused gray values within 0..255 so accumulated error cannot push a pixel out of
     * range.
     */
    private static int clamp(int val) {
        return Math.max(0, Math.min(255, val));
    }

    /**
     * A length of zero or less yields only the newline.
     */
    private static String buildSeparator(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append("-");
        sb.append("\n");
        return sb.toString();
    }
}
