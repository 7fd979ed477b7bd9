package com.biz.mybiz.printer;

import static com.biz.mybiz.printer.PrinterTestSupport.CLOSED_PORT;
import static com.biz.mybiz.printer.PrinterTestSupport.PRINTER_IP;
import static com.biz.mybiz.printer.PrinterTestSupport.PRINTER_PORT;
import static com.biz.mybiz.printer.PrinterTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.biz.mybiz.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import lanprinter.LanPrinterStub;

@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsActivityTest {

    @Rule
    public TemporaryFolder jobFolder = new TemporaryFolder();

    private LanPrinterStub printer;
    private PrinterPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Drops any manager left by an earlier test, so the activity's print calls use one bound
        // to this test's Application.
        PrinterTestSupport.resetManager();
        printer = new LanPrinterStub(PRINTER_PORT, jobFolder.getRoot());
        // Reads the same stored settings the activity writes on save, and seeds those it loads on
        // start.
        prefs = new PrinterPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    private static String text(Activity activity, int id) {
        // The TextView cast also covers the edit fields and buttons, whose text is read the same
        // way.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /**
     * CompoundButton covers the switch, the radio buttons and the check boxes alike.
     */
    private static void check(Activity activity, int id, boolean checked) {
        ((CompoundButton) activity.findViewById(id)).setChecked(checked);
    }

    private static boolean isChecked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static void click(Activity activity, int id) {
        // Runs the click listener at once on the test thread; any work it starts elsewhere needs
        // idleUntil.
        activity.findViewById(id).performClick();
    }

    /** The scan button shows its first label again when the scan has completed. */
    private static void awaitScanEnd(Activity activity) throws InterruptedException {
        String scanLabel = activity.getString(R.string.btn_scan_network);
        // Relies on the label changing while a scan runs; if it stayed the same, the wait would
        // end at once.
        idleUntil(() -> text(activity, R.id.btnScanNetwork).equals(scanLabel));
    }

    private static String withoutDate(byte[] receipt) {
        // ISO-8859-1 maps each byte to one char, so command bytes survive the round trip. Only the
        // first date line is dropped, since it depends on when the receipt was built.
        return new String(receipt, StandardCharsets.ISO_8859_1).replaceFirst("Date: [^\n]*", "");
    }

    @Test
    public void opensWithSavedSettingsAndClosesFromToolbar() {
        prefs.setNetworkPrintingEnabled(true);
        prefs.setPrinterIp(PRINTER_IP);
        prefs.setPrinterPort(9101);
        prefs.setPaperSize(PrinterPreferences.PAPER_SIZE_58MM);
        prefs.setAutoCutEnabled(false);
        prefs.setOpenDrawerEnabled(true);

        // setupActivity runs create, start and resume, so the form is filled from the saved
        // settings before the checks.
        PrinterSettingsActivity activity = Robolectric.setupActivity(PrinterSettingsActivity.class);

        assertTrue(isChecked(activity, R.id.switchEnablePrinter));
        assertEquals(PRINTER_IP, text(activity, R.id.etPrinterIp));
        assertEquals("9101", text(activity, R.id.etPrinterPort));
        assertTrue(isChecked(activity, R.id.rb58mm));
        assertFalse(isChecked(activity, R.id.cbAutoCut));
        assertTrue(isChecked(activity, R.id.cbOpenDrawer));
        // PRINTER_IP is the test JVM's own address, so the device address line shows it too.
        assertEquals(activity.getString(R.string.device_network_info, PRINTER_IP), text(activity, R.id.tvDeviceIp));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, which includes its navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanFindsThePrinterAndSelectFillsTheForm() throws Exception {
        PrinterSettingsActivity activity = Robolectric.setupActivity(PrinterSettingsActivity.class);
        type(activity, R.id.etPrinterPort, ""); // an empty port field scans 9100

        click(activity, R.id.btnScanNetwork);
        // Progress shows as soon as the click returns, before any probe has answered.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutScanProgress).getVisibility());
        awaitScanEnd(activity);

        // After the end, the bar stands at 100 and the toast counts one printer found.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBarScan)).getProgress());
        assertEquals(activity.getString(R.string.scan_complete, 1), ShadowToast.getTextOfLatestToast());
        LinearLayout found = activity.findViewById(R.id.containerDiscoveredPrinters);
        assertEquals(1, found.getChildCount());
        View row = found.getChildAt(0);
        assertEquals(PRINTER_IP, ((TextView) row.findViewById(R.id.tvPrinterIp)).getText().toString());

        // Selecting copies the row's address and port into the form and also turns printing on.
        row.findViewById(R.id.btnSelectPrinter).performClick();
        assertEquals(PRINTER_IP, text(activity, R.id.etPrinterIp));
        assertEquals(String.valueOf(PRINTER_PORT), text(activity, R.id.etPrinterPort));
        assertTrue(isChecked(activity, R.id.switchEnablePrinter));
    }

    @Test
    public void scanWithNoAnswerSaysNoPrintersFound() throws Exception {
        PrinterSettingsActivity activity = Robolectric.setupActivity(PrinterSettingsActivity.class);
        // Scanning a port with no listener gets no answers.
        type(activity, R.id.etPrinterPort, String.valueOf(CLOSED_PORT));

        click(activity, R.id.btnScanNetwork);
        awaitScanEnd(activity);

        assertEquals(activity.getString(R.string.no_printers_found), text(activity, R.id.tvScanStatus));
        // The progress area stays visible after an empty scan, so its status line can show the
        // no-printers text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutScanProgress).getVisibility());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.containerDiscoveredPrinters)).getChildCount());
    }

    @Test
    public void scanButtonStopsARunningScanAndANewScanRunsToItsEnd() throws Exception {
        PrinterSettingsActivity activity = Robolectric.setupActivity(PrinterSettingsActivity.class);

        click(activity, R.id.btnScanNetwork);
        Thread.sleep(100); // the first scan's probes are under way
        // A click while a scan runs stops it; the label and progress area reset at once, as
        // checked without pumping the looper.
        click(activity, R.id.btnScanNetwork);

        assertEquals(activity.getString(R.string.btn_scan_network), text(activity, R.id.btnScanNetwork));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutScanProgress).getVisibility());

        // A new scan after the stop still runs to 100, so the stopped scan leaves nothing behind
        // that blocks it.
        click(activity, R.id.btnScanNetwork);
        awaitScanEnd(activity);
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBarScan)).getProgress());
    }

    @Test
    public void testConnectionReportsSuccessAndError() throws Exception {
        PrinterSettingsActivity activity = Robolectric.setupActivity(PrinterSettingsActivity.class);
        TextView status = activity.findViewById(R.id.tvDiagnosticStatus);
        type(activity, R.id.etPrinterIp, PRINTER_IP);
        type(activity, R.id.etPrinterPort, String.valueOf(PRINTER_PORT));

        click(activity, R.id.btnTestConnection);
        // The status is set before the connection attempt, which finishes later through the
        // looper.
        assertEquals(activity.getString(R.string.testing_connection, PRINTER_IP, PRINTER_PORT), status.getText().toString());
        // The wait ends on the first status that no longer begins with the testing text.
        idleUntil(() -> !status.getText().toString().startsWith("Testing"));
        assertEquals("SUCCESS: " + activity.getString(R.string.connection_success, PRINTER_IP, PRINTER_PORT),
                status.getText().toString());
        // The text color also marks the outcome: one value on success, another on error.
        assertEquals(0xFF2E7D32, status.getCurrentTextColor());

        type(activity, R.id.etPrinterPort, String.valueOf(CLOSED_PORT));
        click(activity, R.id.btnTestConnection);
        idleUntil(() -> !status.getText().toString().startsWith("Testing"));
        // The failure text adds the connection error in parentheses after the fixed message.
        assertTrue(status.getText().toString(), status.getText().toString().startsWith(
                "ERROR: " + activity.getString(R.string.connection_failed, PRINTER_IP, CLOSED_PORT) + " (Connection refused"));
        assertEquals(0xFFC62828, status.getCurrentTextColor());
    }

    @Test
    public void testPrintSendsTheTestReceiptAndFailsWhenPrintingIsOff() throws Exception {
        PrinterSettingsActivity activity = Robolectric.setupActivity(PrinterSettingsActivity.class);
        TextView status = activity.findViewById(R.id.tvDiagnosticStatus);
        check(activity, R.id.switchEnablePrinter, true);
        type(activity, R.id.etPrinterIp, PRINTER_IP);
        type(activity, R.id.etPrinterPort, String.valueOf(PRINTER_PORT));
        check(activity, R.id.rb104mm, true);

        click(activity, R.id.btnTestPrint);
        // The progress text appears on the click, before the job is sent.
        assertEquals(activity.getString(R.string.print_in_progress), status.getText().toString());
        idleUntil(() -> status.getText().toString().startsWith("SUCCESS"));
        assertEquals(activity.getString(R.string.test_print_sent), ShadowToast.getTextOfLatestToast());
        String received = withoutDate(printer.awaitJobs(1, 5000).get(0));
        // The job must equal a receipt built from the stored preferences, date aside, and carry
        // the 104mm line. So the test expects the form's unsaved choices to reach the preferences
        // before the job is built.
        assertEquals(withoutDate(EscPosPrinter.buildTestReceipt(prefs)), received);
        assertTrue(received.contains("Paper Size: 104mm (832 dots)"));

        check(activity, R.id.switchEnablePrinter, false);
        click(activity, R.id.btnTestPrint);
        // With printing switched off, the print call refuses with the manager's not-configured
        // text.
        idleUntil(() -> status.getText().toString().startsWith("ERROR"));
        assertEquals("ERROR: " + activity.getString(R.string.test_print_failed, "Printer is not configured or disabled."),
                status.getText().toString());
        // Still one job after 500 ms: the refused test print sent nothing.
        assertEquals(1, printer.awaitJobs(2, 500).size());
    }

    @Test
    public void saveStoresEveryFieldAndCloses() {
        PrinterSettingsActivity activity = Robolectric.setupActivity(PrinterSettingsActivity.class);
        check(activity, R.id.switchEnablePrinter, true);
        // Spaces around the address are trimmed before storing.
        type(activity, R.id.etPrinterIp, " 10.77.0.9 ");
        type(activity, R.id.etPrinterPort, "9300");
        check(activity, R.id.rb58mm, true);
        check(activity, R.id.cbAutoCut, false);
        check(activity, R.id.cbOpenDrawer, true);

        click(activity, R.id.btnSaveSettings);

        assertEquals(activity.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.isNetworkPrintingEnabled());
        assertEquals("10.77.0.9", prefs.getPrinterIp());
        assertEquals(9300, prefs.getPrinterPort());
        assertEquals(PrinterPreferences.PAPER_SIZE_58MM, prefs.getPaperSize());
        assertFalse(prefs.isAutoCutEnabled());
        assertTrue(prefs.isOpenDrawerEnabled());
        // Saving sets RESULT_OK as well as closing the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invalidIpIsRefusedOnTheFieldUnlessSavedWithPrintingOff() {
        PrinterSettingsActivity activity = Robolectric.setupActivity(PrinterSettingsActivity.class);
        TextView ipField = activity.findViewById(R.id.etPrinterIp);
        check(activity, R.id.switchEnablePrinter, true);
        // 256 exceeds the largest value one part of an address can take.
        type(activity, R.id.etPrinterIp, "10.77.0.256");

        for (int button : new int[] {R.id.btnTestConnection, R.id.btnTestPrint, R.id.btnSaveSettings}) {
            // Clears the error before each click so each button is shown to set it anew.
            ipField.setError(null);
            click(activity, button);
            assertEquals(activity.getString(R.string.invalid_ip_error), String.valueOf(ipField.getError()));
        }
        // An empty status line shows that neither test started.
        assertEquals("", text(activity, R.id.tvDiagnosticStatus));
        assertFalse(activity.isFinishing());

        check(activity, R.id.switchEnablePrinter, false);
        // With printing off, the address is not checked and is saved as typed.
        click(activity, R.id.btnSaveSettings);
        assertEquals("10.77.0.256", prefs.getPrinterIp());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void portFallsBackTo9100() {
        PrinterSettingsActivity activity = Robolectric.setupActivity(PrinterSettingsActivity.class);
        // An empty field, plain text and a number above 65535, the largest TCP port, each save as
        // DEFAULT_PORT.
        for (String port : new String[] {"", "printer", "70000"}) {
            // A value other than the default beforehand, so the check fails unless save wrote the
            // fallback.
            prefs.setPrinterPort(1234);
            type(activity, R.id.etPrinterPort, port);
            click(activity, R.id.btnSaveSettings);
            assertEquals(port, PrinterPreferences.DEFAULT_PORT, prefs.getPrinterPort());
        }
        // Zero stored directly also reads back as the default, so the preferences themselves apply
        // the fallback.
        prefs.setPrinterPort(0);
        assertEquals(PrinterPreferences.DEFAULT_PORT, prefs.getPrinterPort());
    }
}
