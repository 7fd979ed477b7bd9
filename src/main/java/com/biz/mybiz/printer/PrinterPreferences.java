/*
 * Stores the network receipt printer settings in a private SharedPreferences file, one key per
 * setting, and returns a default for any key never written. Setters save with apply, so writes
 * finish in the background. isConfigured combines the enabled flag with the stored IP.
 * getPrintWidthDots and getLineCharWidth derive print geometry from the stored paper size, and any
 * value other than 58mm or 104mm counts as 80mm.
 */
package com.biz.mybiz.printer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences repository for Wi-Fi network receipt printer configurations.
 */
public class PrinterPreferences {
    private static final String PREF_NAME = "mybiz_printer_prefs";

    private static final String KEY_NETWORK_PRINTING_ENABLED = "network_printing_enabled";
    private static final String KEY_PRINTER_IP = "printer_ip";
    private static final String KEY_PRINTER_PORT = "printer_port";
    private static final String KEY_PAPER_SIZE = "paper_size";
    private static final String KEY_AUTO_CUT = "auto_cut";
    private static final String KEY_OPEN_DRAWER = "open_drawer";
    private static final String KEY_FEED_LINES = "feed_lines";

    /**
     * Port used when none is stored or when the setter receives a non-positive value.
     */
    public static final int DEFAULT_PORT = 9100;
    public static final String PAPER_SIZE_80MM = "80mm";
    public static final String PAPER_SIZE_58MM = "58mm";
    public static final String PAPER_SIZE_104MM = "104mm";

    private final SharedPreferences prefs;

    public PrinterPreferences(Context context) {
        // The application context keeps this object from holding on to an Activity.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isNetworkPrintingEnabled() {
        return prefs.getBoolean(KEY_NETWORK_PRINTING_ENABLED, false);
    }

    public void setNetworkPrintingEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_NETWORK_PRINTING_ENABLED, enabled).apply();
    }

    public String getPrinterIp() {
        return prefs.getString(KEY_PRINTER_IP, "");
    }

    public void setPrinterIp(String ip) {
        // A null IP is stored as an empty string, and surrounding spaces are removed.
        prefs.edit().putString(KEY_PRINTER_IP, ip != null ? ip.trim() : "").apply();
    }

    public int getPrinterPort() {
        return prefs.getInt(KEY_PRINTER_PORT, DEFAULT_PORT);
    }

    public void setPrinterPort(int port) {
        // Zero or negative values become 9100; values above 65535 are stored as given.
        prefs.edit().putInt(KEY_PRINTER_PORT, port > 0 ? port : DEFAULT_PORT).apply();
    }

    public String getPaperSize() {
        return prefs.getString(KEY_PAPER_SIZE, PAPER_SIZE_80MM);
    }

    public void setPaperSize(String paperSize) {
        // Stored without checking. A value outside the three constants reads back unchanged but
        // maps to 80mm geometry in the width getters below.
        prefs.edit().putString(KEY_PAPER_SIZE, paperSize).apply();
    }

    public boolean isAutoCutEnabled() {
        return prefs.getBoolean(KEY_AUTO_CUT, true);
    }

    public void setAutoCutEnabled(boolean autoCut) {
        prefs.edit().putBoolean(KEY_AUTO_CUT, autoCut).apply();
    }

    public boolean isOpenDrawerEnabled() {
        return prefs.getBoolean(KEY_OPEN_DRAWER, false);
    }

    public void setOpenDrawerEnabled(boolean openDrawer) {
        prefs.edit().putBoolean(KEY_OPEN_DRAWER, openDrawer).apply();
    }

    public int getFeedLines() {
        // Defaults to 3 lines.
        return prefs.getInt(KEY_FEED_LINES, 3);
    }

    public void setFeedLines(int lines) {
        prefs.edit().putInt(KEY_FEED_LINES, lines).apply();
    }

    public boolean isConfigured() {
        String ip = getPrinterIp();
        // Needs both the enabled flag and a non-empty IP. The IP's format is not checked here.
        return isNetworkPrintingEnabled() && ip != null && !ip.isEmpty();
    }

    /**
     * Returns the print head width in dots (pixels) based on the configured paper size.
     */
    public int getPrintWidthDots() {
        String size = getPaperSize();
        if (PAPER_SIZE_104MM.equals(size)) {
            return 832;
        } else if (PAPER_SIZE_58MM.equals(size)) {
            return 384;
        }
        // Reached for 80mm and for any unrecognised size.
        return 576; // 80mm
    }

    /**
     * Returns recommended monospace characters per line for standard text printing.
     */
    public int getLineCharWidth() {
        String size = getPaperSize();
        if (PAPER_SIZE_104MM.equals(size)) {
            return 64;
        } else if (PAPER_SIZE_58MM.equals(size)) {
            return 32;
        }
        // For example, 48 characters for 80mm and 32 for 58mm.
        return 48; // 80mm
    }
}
