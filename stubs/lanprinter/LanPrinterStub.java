/*
 * Stand-in for a LAN ESC/POS receipt printer, a device that is not rebuilt here. It listens on a
 * TCP port on all of the host's addresses and keeps the bytes of each connection that sends any as
 * one print job, in a file of its job folder; a connection that sends nothing (a connection test,
 * a scan probe) is no job. It prints nothing on paper and answers nothing.
 *
 *   java stubs/lanprinter/LanPrinterStub.java [port, 9100] [job folder, printer-jobs]
 *
 * The tests start it in-process.
 */
package lanprinter;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class LanPrinterStub implements Closeable {

    private final ServerSocket server = new ServerSocket();
    private final File jobFolder;
    private final List<byte[]> jobs = new ArrayList<>();

    public LanPrinterStub(int port, File jobFolder) throws IOException {
        this.jobFolder = jobFolder;
        jobFolder.mkdirs();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        Thread acceptor = new Thread(this::accept, "lan-printer-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> receive(socket)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void receive(Socket socket) {
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            in.transferTo(job);
        } catch (IOException resetByPeer) {
            // A sender that closes with a reset still leaves what arrived before it as the job.
        }
        if (job.size() > 0) {
            keep(job.toByteArray());
        }
    }

    private synchronized void keep(byte[] data) {
        File file = new File(jobFolder, String.format("job-%03d.bin", jobs.size() + 1));
        try {
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            System.out.println("could not write " + file + ": " + e.getMessage());
        }
        jobs.add(data);
        System.out.println("job " + jobs.size() + ": " + data.length + " bytes, " + file);
        notifyAll();
    }

    /** Waits up to timeoutMs for at least count jobs, and returns the jobs received so far. */
    public synchronized List<byte[]> awaitJobs(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (jobs.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<>(jobs);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        File folder = new File(args.length > 1 ? args[1] : "printer-jobs");
        new LanPrinterStub(port, folder);
        System.out.println("printer stand-in listening on port " + port + ", jobs in " + folder);
        Thread.currentThread().join();
    }
}
