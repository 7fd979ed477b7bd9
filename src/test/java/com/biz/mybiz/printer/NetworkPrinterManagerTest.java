package com.biz.mybiz.printer;

import static com.biz.mybiz.printer.PrinterTestSupport.CLOSED_PORT;
import static com.biz.mybiz.printer.PrinterTestSupport.PRINTER_IP;
import static com.biz.mybiz.printer.PrinterTestSupport.PRINTER_PORT;
import static com.biz.mybiz.printer.PrinterTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

import lanprinter.LanPrinterStub;

@RunWith(RobolectricTestRunner.class)
public class NetworkPrinterManagerTest {

    /**
     * Exact message every print call passes to onFailure when printing is off or no address is
     * set.
     */
    private static final String NOT_CONFIGURED = "Printer is not configured or disabled.";

    @Rule
    public TemporaryFolder jobFolder = new TemporaryFolder();

    private LanPrinterStub printer;
    private NetworkPrinterManager manager;
    private PrinterPreferences prefs;

    /** Records what a print call reports. */
    private static class Result implements NetworkPrinterManager.PrintCallback {
        /**
         * Set by either callback so run can stop waiting; success stays false after a failure, and
         * message stays null after a success.
         */
        boolean done;
        boolean success;
        String message;

        @Override
        public void onSuccess() {
            done = true;
            success = true;
        }

        @Override
        public void onFailure(String message) {
            done = true;
            this.message = message;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Clears the singleton first so getInstance builds a manager bound to this test's
        // Application, not one left by an earlier test.
        PrinterTestSupport.resetManager();
        // Binds PRINTER_PORT anew for each test, and tearDown closes it so the next test can bind
        // again.
        printer = new LanPrinterStub(PRINTER_PORT, jobFolder.getRoot());
        manager = NetworkPrinterManager.getInstance(RuntimeEnvironment.getApplication());
        prefs = manager.getPreferences();
        prefs.setNetworkPrintingEnabled(true);
        prefs.setPrinterIp(PRINTER_IP);
        prefs.setPrinterPort(PRINTER_PORT);
        prefs.setPaperSize(PrinterPreferences.PAPER_SIZE_58MM);
        prefs.setFeedLines(2);
        prefs.setAutoCutEnabled(true);
        prefs.setOpenDrawerEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    /**
     * Starts the call, then runs the main looper until a callback has fired; idleUntil fails after
     * 20 seconds if none does.
     */
    private static Result run(Consumer<Result> printCall) throws InterruptedException {
        Result result = new Result();
        printCall.accept(result);
        idleUntil(() -> result.done);
        return result;
    }

    private byte[] receivedJob() throws InterruptedException {
        // Waits up to 5 seconds; if no job arrived, the list is empty and get(0) throws.
        return printer.awaitJobs(1, 5000).get(0);
    }

    @Test
    public void printBitmapSendsTheRasterForThePaperWidth() throws Exception {
        // Narrower than the 384 dots of 58 mm paper, with a black block and a gray block so both
        // solid and dithered areas are encoded.
        Bitmap receipt = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        receipt.eraseColor(Color.WHITE);
        for (int y = 30; y < 90; y++) {
            for (int x = 40; x < 160; x++) {
                receipt.setPixel(x, y, x < 100 ? Color.BLACK : Color.GRAY);
            }
        }

        Result result = run(callback -> manager.printBitmap(receipt, callback));

        assertTrue(result.message, result.success);
        byte[] received = receivedJob();
        // The expected job is the encoder's own output for the values setUp stored: 384 dots for
        // 58 mm, both flags true and 2 feed lines.
        assertArrayEquals(EscPosPrinter.bitmapToEscPos(receipt, 384, true, true, 2), received);
        // End of the job: the two feed newlines, then fixed trailing bytes.
        byte[] tail = {'\n', '\n', 0x1D, 0x56, 0x42, 0x00, 0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};
        assertArrayEquals(tail, Arrays.copyOfRange(received, received.length - tail.length, received.length));
    }

    @Test
    public void printTextSendsTextFeedAndCut() throws Exception {
        // With the flags true and false, the job ends in CUT_PAPER alone, although setUp enabled
        // the drawer setting.
        Result result = run(callback -> manager.printText("Total 12.50\n", true, false, callback));

        assertTrue(result.message, result.success);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(EscPosPrinter.INIT);
        expected.write("Total 12.50\n\n\n".getBytes(StandardCharsets.UTF_8));
        expected.write(EscPosPrinter.CUT_PAPER);
        assertArrayEquals(expected.toByteArray(), receivedJob());
    }

    @Test
    public void printRawBytesSendsThemUnchanged() throws Exception {
        byte[] data = new byte[10000]; // more than one 4096-byte piece
        // The bytes repeat a non-constant pattern, so a lost, doubled or reordered piece changes
        // the received array.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);

        Result result = run(callback -> manager.printRawBytes(data, callback));

        assertTrue(result.message, result.success);
        assertArrayEquals(data, receivedJob());
    }

    @Test
    public void printRawBytesReachesAPrinterThatReadsSlowly() throws Exception {
        byte[] data = new byte[60000];
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        try (ServerSocket slowPrinter = new ServerSocket()) {
            // Set before bind so the sockets it accepts start with a small receive buffer that the
            // sender fills quickly.
            slowPrinter.setReceiveBufferSize(4096);
            slowPrinter.bind(new InetSocketAddress(CLOSED_PORT));
            Thread reader = new Thread(() -> {
                try (InputStream in = slowPrinter.accept().getInputStream()) {
                    byte[] buffer = new byte[512];
                    // Reads 512 bytes, then sleeps 10 ms: about 118 reads and over a second for
                    // 60000 bytes, so the sender has to wait on a full buffer.
                    for (int n; (n = in.read(buffer)) > 0; Thread.sleep(10)) received.write(buffer, 0, n);
                } catch (Exception ignored) {
                }
            });
            reader.start();
            prefs.setPrinterPort(CLOSED_PORT);

            Result result = run(callback -> manager.printRawBytes(data, callback));

            // Lets the reader drain to end of stream before its count is compared; join also makes
            // the reader's writes visible here.
            reader.join(10000);
            assertTrue(result.message, result.success);
            assertEquals(data.length, received.size());
        }
    }

    @Test
    public void everyPrintCallRefusesWhenNotConfigured() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        prefs.setNetworkPrintingEnabled(false);
        assertEquals(NOT_CONFIGURED, run(manager::printTestReceipt).message);
        assertEquals(NOT_CONFIGURED, run(callback -> manager.printBitmap(bitmap, callback)).message);
        assertEquals(NOT_CONFIGURED, run(callback -> manager.printText("x", true, true, callback)).message);
        assertEquals(NOT_CONFIGURED, run(callback -> manager.printRawBytes(new byte[] {1}, callback)).message);

        prefs.setNetworkPrintingEnabled(true);
        // A null address counts as not configured even with printing enabled.
        prefs.setPrinterIp(null);
        assertEquals(NOT_CONFIGURED, run(callback -> manager.printRawBytes(new byte[] {1}, callback)).message);
        assertTrue(printer.awaitJobs(1, 500).isEmpty());
    }

    @Test
    public void printFailsAfterTheLastRetry() throws Exception {
        prefs.setPrinterPort(CLOSED_PORT);
        long start = System.currentTimeMillis();

        Result result = run(callback -> manager.printRawBytes(new byte[] {1, 2, 3}, callback));

        assertTrue(result.message, result.message.startsWith("Connection refused"));
        // Only the total is bounded: 2400 ms over two pauses means they average at least 1.2
        // seconds each.
        assertTrue("two pauses between three attempts", System.currentTimeMillis() - start >= 2400);
    }
}
