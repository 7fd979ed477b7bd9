/*
 * Sends ESC/POS jobs to a network printer over raw TCP, using settings held in one
 * PrinterPreferences instance. Each print method checks isConfigured on the caller's thread, then
 * hands the work to a single background thread, so print jobs and connection tests run one at a
 * time in submission order. That thread builds the bytes, through EscPosPrinter where needed, and
 * passes them to sendRawBytes, which connects, streams and retries. Outcomes go through the
 * callback helpers, which post to the main looper so callbacks run on the main thread.
 */
package com.biz.mybiz.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkPrinterManager {

    private static final String TAG = "NetworkPrinterManager";
    /**
     * SOCKET_TIMEOUT_MS also sets the linger time in sendRawBytes: 10000 / 1000 gives 10 seconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 7000;
    private static final int SOCKET_TIMEOUT_MS = 10000;
    private static final int MAX_RETRY_ATTEMPTS = 3;
    private static final int RETRY_DELAY_MS = 1200;

    /**
     * Created lazily by getInstance, whose synchronized lock keeps two threads from creating
     * separate instances.
     */
    private static NetworkPrinterManager instance;

    private final Context context;
    private final PrinterPreferences prefs;
    private final ExecutorService executor;
    private final Handler mainHandler;

    public interface ConnectionTestCallback {
        void onResult(boolean success, String message);
    }

    public interface PrintCallback {
        void onSuccess();
        void onFailure(String message);
    }

    private NetworkPrinterManager(Context context) {
        // Keeping the application context rather than the one passed in keeps this long-lived
        // singleton from holding on to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.prefs = new PrinterPreferences(this.context);
        // A single worker thread serialises all network work, so two print jobs cannot interleave
        // bytes on the printer.
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only the first caller's context is used; later calls ignore the argument.
     */
    public static synchronized NetworkPrinterManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkPrinterManager(context);
        }
        return instance;
    }

    public PrinterPreferences getPreferences() {
        return prefs;
    }

    // ════════════════════════════════════════════════════════════════════════════
    // CONNECTIVITY TESTING
    // ════════════════════════════════════════════════════════════════════════════

    public void testConnection(String ip, int port, ConnectionTestCallback callback) {
        executor.execute(() -> {
            Socket socket = null;
            try {
                if (ip == null || ip.trim().isEmpty()) {
                    notifyTestResult(callback, false, "IP address is empty");
                    return;
                }
                socket = new Socket();
                socket.setTcpNoDelay(true);
                socket.setReuseAddress(true);
                // A linger time of 0 makes close reset the connection at once instead of a normal
                // shutdown, since nothing needs to be delivered.
                socket.setSoLinger(true, 0);
                socket.connect(new InetSocketAddress(ip.trim(), port), CONNECT_TIMEOUT_MS);
                socket.close();
                notifyTestResult(callback, true, "Connection successful! Printer is online.");
            } catch (Exception e) {
                Log.e(TAG, "Connection test failed: " + ip + ":" + port, e);
                notifyTestResult(callback, false, e.getMessage() != null ? e.getMessage() : "Connection timed out");
            } finally {
                try {
                    if (socket != null && !socket.isClosed()) {
                        socket.close();
                    }
                } catch (Exception ignored) {}
            }
        });
    }

    // ════════════════════════════════════════════════════════════════════════════
    // PRINTING METHODS
    // ════════════════════════════════════════════════════════════════════════════

    public void printTestReceipt(PrintCallback callback) {
        // The configuration check runs before queuing, so the failure is posted without waiting
        // behind jobs already on the worker thread.
        if (!prefs.isConfigured()) {
            notifyFailure(callback, "Printer is not configured or disabled.");
            return;
        }
        executor.execute(() -> {
            try {
                byte[] data = EscPosPrinter.buildTestReceipt(prefs);
                sendRawBytes(prefs.getPrinterIp(), prefs.getPrinterPort(), data);
                notifySuccess(callback);
            } catch (Exception e) {
                Log.e(TAG, "Failed to print test receipt", e);
                notifyFailure(callback, e.getMessage() != null ? e.getMessage() : "Print failed");
            }
        });
    }

    public void printBitmap(Bitmap bitmap, PrintCallback callback) {
        if (!prefs.isConfigured()) {
            notifyFailure(callback, "Printer is not configured or disabled.");
            return;
        }
        // A null bitmap is rejected here, so the empty-array path in bitmapToEscPos is never
        // reached from this method.
        if (bitmap == null) {
            notifyFailure(callback, "Bitmap is null");
            return;
        }
        executor.execute(() -> {
            try {
                // Preferences are read when the job runs on the worker thread, so a setting
                // changed after the call but before the job starts is the one used.
                byte[] data = EscPosPrinter.bitmapToEscPos(
                        bitmap,
                        prefs.getPrintWidthDots(),
                        prefs.isAutoCutEnabled(),
                        prefs.isOpenDrawerEnabled(),
                        prefs.getFeedLines()
                );
                sendRawBytes(prefs.getPrinterIp(), prefs.getPrinterPort(), data);
                notifySuccess(callback);
            } catch (Exception e) {
                Log.e(TAG, "Failed to print bitmap", e);
                notifyFailure(callback, e.getMessage() != null ? e.getMessage() : "Print failed");
            }
        });
    }

    public void printText(String text, boolean cut, boolean openDrawer, PrintCallback callback) {
        if (!prefs.isConfigured()) {
            notifyFailure(callback, "Printer is not configured or disabled.");
            return;
        }
        executor.execute(() -> {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(EscPosPrinter.INIT);
                // The text is sent as UTF-8 with no alignment or style commands, so the defaults
                // restored by INIT apply.
                out.write(text.getBytes(StandardCharsets.UTF_8));
                int feedLines = prefs.getFeedLines();
                for (int i = 0; i < feedLines; i++) {
                    out.write("\n".getBytes(StandardCharsets.UTF_8));
                }
                if (cut) {
                    out.write(EscPosPrinter.CUT_PAPER);
                }
                if (openDrawer) {
                    out.write(EscPosPrinter.CASH_DRAWER_PULSE);
                }
                sendRawBytes(prefs.getPrinterIp(), prefs.getPrinterPort(), out.toByteArray());
                notifySuccess(callback);
            } catch (Exception e) {
                Log.e(TAG, "Failed to print text", e);
                notifyFailure(callback, e.getMessage() != null ? e.getMessage() : "Print failed");
            }
        });
    }

    /**
     * The bytes go out as given, with no INIT, feed, cut or drawer command added.
     */
    public void printRawBytes(byte[] data, PrintCallback callback) {
        if (!prefs.isConfigured()) {
            notifyFailure(callback, "Printer is not configured or disabled.");
            return;
        }
        executor.execute(() -> {
            try {
                sendRawBytes(prefs.getPrinterIp(), prefs.getPrinterPort(), data);
                notifySuccess(callback);
            } catch (Exception e) {
                Log.e(TAG, "Failed to print raw bytes", e);
                notifyFailure(callback, e.getMessage() != null ? e.getMessage() : "Print failed");
            }
        });
    }

    /**
     * Up to MAX_RETRY_ATTEMPTS tries, each on a fresh socket, with RETRY_DELAY_MS between them. A
     * failure at any step, including partway through writing, restarts the whole payload from its
     * first byte on the next attempt.
     */
    private void sendRawBytes(String ip, int port, byte[] data) throws Exception {
        Exception lastException = null;
        for (int attempt = 1; attempt <= MAX_RETRY_ATTEMPTS; attempt++) {
            Socket socket = null;
            try {
                Log.d(TAG, "Connecting to printer at " + ip + ":" + port + " (attempt " + attempt + "/" + MAX_RETRY_ATTEMPTS + ")...");
                socket = new Socket();
                socket.setTcpNoDelay(true);
                socket.setReuseAddress(true);
                // Close waits until the printer has taken every byte, as an abort would drop them.
                socket.setSoLinger(true, SOCKET_TIMEOUT_MS / 1000);
                socket.setSoTimeout(SOCKET_TIMEOUT_MS);
                socket.connect(new InetSocketAddress(ip.trim(), port), CONNECT_TIMEOUT_MS);
                
                OutputStream out = socket.getOutputStream();
                
                // Send the print data in pieces of 4096 bytes, pausing between them
                // when the data spans more than one piece.
                int chunkSize = 4096;
                int offset = 0;
                while (offset < data.length) {
                    int currentChunkSize = Math.min(chunkSize, data.length - offset);
                    out.write(data, offset, currentChunkSize);
                    out.flush();
                    offset += currentChunkSize;
                    if (data.length > chunkSize) {
                        Thread.sleep(15);
                    }
                }
                out.flush();
                
                try {
                    // Half-closing the output tells the printer the job has ended while the socket
                    // stays open; errors here are ignored because the data has already been
                    // flushed.
                    socket.shutdownOutput();
                } catch (Exception ignored) {}
                
                // Short pause before the socket is closed
                Thread.sleep(250);
                
                Log.d(TAG, "Print data sent successfully on attempt " + attempt);
                return;
            } catch (Exception e) {
                lastException = e;
                Log.w(TAG, "Print attempt " + attempt + " failed: " + e.getMessage());
                if (attempt < MAX_RETRY_ATTEMPTS) {
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException ignored) {}
                }
            } finally {
                try {
                    if (socket != null && !socket.isClosed()) {
                        socket.close();
                    }
                } catch (Exception ignored) {}
            }
        }
        // Every failed attempt sets lastException and a successful one returns early, so once the
        // loop ends this holds and the caller's catch receives the last failure.
        if (lastException != null) {
            throw lastException;
        }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // CALLBACK HELPERS
    // ════════════════════════════════════════════════════════════════════════════

    private void notifySuccess(PrintCallback callback) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) {
            mainHandler.post(callback::onSuccess);
        }
    }

    private void notifyFailure(PrintCallback callback, String message) {
        if (callback != null) {
            mainHandler.post(() -> callback.onFailure(message));
        }
    }

    private void notifyTestResult(ConnectionTestCallback callback, boolean success, String message) {
        if (callback != null) {
            mainHandler.post(() -> callback.onResult(success, message));
        }
    }
}
