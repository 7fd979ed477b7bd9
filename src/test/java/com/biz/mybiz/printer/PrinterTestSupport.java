package com.biz.mybiz.printer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What the Robolectric tests share: the stand-in printer's address and waiting on the main looper. */
final class PrinterTestSupport {

    /** The test address of the test JVM's own network namespace (src/test/netns/bin/java). */
    static final String PRINTER_IP = "10.77.0.1";
    static final int PRINTER_PORT = 9100;
    static final int CLOSED_PORT = 9101;

    private PrinterTestSupport() {
    }

    /** The manager is a process-wide singleton: each test gets one bound to its own Application. */
    static void resetManager() throws Exception {
        Field instance = NetworkPrinterManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper, where results are posted, until done holds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
