/*
 * Finds hosts on the device's local subnet that accept a TCP connection on a given port. startScan
 * takes the device's IPv4 address from getDeviceLocalIp and keeps everything up to its last dot as
 * a prefix. A dedicated thread then submits one probe per host number 1 to 254 to a fixed pool,
 * and each probe tries a socket connect with a short timeout. Every listener callback is posted to
 * the main looper. The isScanning flag and the executor field are shared by startScan, stopScan
 * and the scan thread, and clearing the flag makes both the submit loop and pending probes quit
 * early.
 */
package com.biz.mybiz.printer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility to scan the local subnet for hosts with an open printer port.
 * Performs concurrent TCP port probing of the subnet IP ranges (1-254).
 */
public class NetworkScanner {
    private static final String TAG = "NetworkScanner";
    /**
     * Connect timeout for each probe. With 25 threads and 254 hosts, a subnet where nothing
     * answers takes about ceil(254/25) = 11 rounds × 500 ms ≈ 5.5 s, well inside the 20 s wait
     * used at the end of a scan.
     */
    private static final int SCAN_TIMEOUT_MS = 500;
    private static final int THREAD_POOL_SIZE = 25;

    private final Context context;
    private final Handler mainHandler;
    /**
     * True from startScan until the scan thread finishes or stopScan clears it; read by the submit
     * loop and by each probe before it connects.
     */
    private final AtomicBoolean isScanning = new AtomicBoolean(false);
    /**
     * Pool of the most recent scan; the scan thread compares it with its own pool to learn whether
     * a newer scan has replaced it.
     */
    private ExecutorService executor;

    /**
     * Every callback is posted through mainHandler, so implementations run on the main thread and
     * may update views directly.
     */
    public interface ScanListener {
        void onDeviceIpFound(String deviceIp);
        void onPrinterFound(String ip, int port);
        void onScanProgress(int scanned, int total);
        void onScanCompleted(List<String> foundPrinters);
    }

    public NetworkScanner(Context context) {
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public boolean isScanning() {
        return isScanning.get();
    }

    /**
     * shutdownNow interrupts running probes and drops queued ones. onScanCompleted still arrives
     * afterwards, with the hits found so far, unless a newer scan has replaced this one.
     */
    public void stopScan() {
        isScanning.set(false);
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
    }

    /**
     * Returns the device's local non-loopback IPv4 address, or null if none is found.
     */
    public String getDeviceLocalIp() {
        // Prefers the active network's link addresses and returns the first non-loopback IPv4 one;
        // otherwise it walks the interfaces. Any exception is logged and yields null.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetwork needs API 23 (M); on older devices only the interface walk below
            // runs.
            if (cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = cm.getActiveNetwork();
                if (activeNetwork != null) {
                    LinkProperties linkProperties = cm.getLinkProperties(activeNetwork);
                    if (linkProperties != null) {
                        for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                            InetAddress address = linkAddress.getAddress();
                            if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                                return address.getHostAddress();
                            }
                        }
                    }
                }
            }

            // Fallback: enumerate all network interfaces
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                // Skipping down interfaces keeps an address of an inactive adapter from being
                // used. The walk also runs when the active network has only IPv6 addresses.
                if (ni.isLoopback() || !ni.isUp()) continue;
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting local device IP", e);
        }
        return null;
    }

    /**
     * Start subnet scan for the given port.
     */
    public synchronized void startScan(int port, ScanListener listener) {
        // A second call while a scan runs is ignored and gets no callbacks. The method is
        // synchronized on the same monitor as the completion check below.
        if (isScanning.get()) return;

        String deviceIp = getDeviceLocalIp();
        // Without a usable address the scan completes at once with an empty list, and isScanning
        // is never set.
        if (deviceIp == null || !deviceIp.contains(".")) {
            if (listener != null) {
                mainHandler.post(() -> listener.onScanCompleted(new ArrayList<>()));
            }
            return;
        }

        // Notify the UI of local adapter IP first
        if (listener != null) {
            mainHandler.post(() -> listener.onDeviceIpFound(deviceIp));
        }

        isScanning.set(true);
        // A probe submitted after a stop has shut the pool is dropped, not thrown on the scan thread.
        ExecutorService pool = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy());
        executor = pool;

        String subnetPrefix = deviceIp.substring(0, deviceIp.lastIndexOf('.') + 1);
        // Probes add hits from pool threads, so the list must be synchronized.
        List<String> foundPrinters = Collections.synchronizedList(new ArrayList<>());
        // A one-element array lets the probe lambdas change the count. It is locked so that each
        // probe reports a distinct value.
        final int[] progressCounter = {0};

        // Submission runs on its own thread so startScan returns immediately to the caller.
        new Thread(() -> {
            for (int i = 1; i <= 254; i++) {
                if (!isScanning.get()) break;

                final String targetIp = subnetPrefix + i;
                pool.execute(() -> {
                    // A probe still in the queue after a stop returns without connecting and
                    // without reporting progress.
                    if (!isScanning.get()) return;

                    if (probePort(targetIp, port)) {
                        foundPrinters.add(targetIp);
                        if (listener != null) {
                            mainHandler.post(() -> listener.onPrinterFound(targetIp, port));
                        }
                    }

                    synchronized (progressCounter) {
                        progressCounter[0]++;
                        int currentProgress = progressCounter[0];
                        if (listener != null) {
                            // The total is fixed at 254. After a stop, the reported count ends
                            // short of it.
                            mainHandler.post(() -> listener.onScanProgress(currentProgress, 254));
                        }
                    }
                });
            }

            // This scan's own pool: a stopped scan may be replaced by a new one before it ends.
            pool.shutdown();
            try {
                // Waits at most 20 s. If probes are still running then, completion is reported
                // anyway with the hits found so far.
                pool.awaitTermination(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }

            // Locks the same monitor as startScan, so this check and the flag reset cannot
            // interleave with a new scan setting them.
            synchronized (NetworkScanner.this) {
                // A replaced scan leaves the flag and the completion to the new one.
                if (executor != pool) return;
                isScanning.set(false);
            }
            if (listener != null) {
                // A copy gives the listener a snapshot that later adds cannot change.
                mainHandler.post(() -> listener.onScanCompleted(new ArrayList<>(foundPrinters)));
            }
        }).start();
    }

    /**
     * Returns true only when the connect completes within SCAN_TIMEOUT_MS. A refusal, a timeout,
     * an unreachable host or an interrupt all give false, and the socket is closed either way.
     */
    private boolean probePort(String ip, int port) {
        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), SCAN_TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null && !socket.isClosed()) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
