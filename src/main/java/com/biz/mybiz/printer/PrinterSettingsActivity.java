/*
 * Settings screen where the user turns network printing on, finds or types a printer address,
 * picks paper size and cutter and drawer options, then tests and saves. onCreate finds the views,
 * fills them from PrinterPreferences and wires the buttons. The scan button toggles a
 * NetworkScanner scan whose callbacks add one row per responding host, and each row can copy its
 * address into the form. Test connection uses the typed IP and port directly. Test print and save
 * both write every field to preferences through applyFieldsToPrefs, so a test print keeps the
 * form's values even if the user never presses save.
 */
package com.biz.mybiz.printer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.biz.mybiz.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.List;
import java.util.regex.Pattern;

public class PrinterSettingsActivity extends AppCompatActivity {

    private PrinterPreferences prefs;
    private NetworkPrinterManager printerManager;
    /**
     * One scanner per screen; onDestroy stops it.
     */
    private NetworkScanner networkScanner;

    // UI Components
    private SwitchMaterial switchEnablePrinter;
    private TextView tvDeviceIp;
    private Button btnScanNetwork;
    private LinearLayout layoutScanProgress;
    private ProgressBar progressBarScan;
    private TextView tvScanStatus;
    private LinearLayout containerDiscoveredPrinters;
    private EditText etPrinterIp;
    private EditText etPrinterPort;
    private RadioGroup rgPaperSize;
    private RadioButton rb80mm;
    private RadioButton rb58mm;
    private RadioButton rb104mm;
    private CheckBox cbAutoCut;
    private CheckBox cbOpenDrawer;
    private Button btnTestConnection;
    private Button btnTestPrint;
    private TextView tvDiagnosticStatus;
    private Button btnSaveSettings;

    private static final Pattern IP_PATTERN = Pattern.compile(
            "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_settings);

        // Pads the root by the system bars and display cutout so content is not drawn beneath
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.printerSettingsRoot), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });

        prefs = new PrinterPreferences(this);
        printerManager = NetworkPrinterManager.getInstance(this);
        networkScanner = new NetworkScanner(this);

        // Order matters: views must be found before loadSettings fills them and before
        // setupListeners attaches handlers.
        initViews();
        loadSettings();
        setupListeners();

        // Display local device IP on load
        displayLocalIp();
    }

    private void initViews() {
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        switchEnablePrinter = findViewById(R.id.switchEnablePrinter);
        tvDeviceIp = findViewById(R.id.tvDeviceIp);
        btnScanNetwork = findViewById(R.id.btnScanNetwork);
        layoutScanProgress = findViewById(R.id.layoutScanProgress);
        progressBarScan = findViewById(R.id.progressBarScan);
        tvScanStatus = findViewById(R.id.tvScanStatus);
        containerDiscoveredPrinters = findViewById(R.id.containerDiscoveredPrinters);
        etPrinterIp = findViewById(R.id.etPrinterIp);
        etPrinterPort = findViewById(R.id.etPrinterPort);
        rgPaperSize = findViewById(R.id.rgPaperSize);
        rb80mm = findViewById(R.id.rb80mm);
        rb58mm = findViewById(R.id.rb58mm);
        rb104mm = findViewById(R.id.rb104mm);
        cbAutoCut = findViewById(R.id.cbAutoCut);
        cbOpenDrawer = findViewById(R.id.cbOpenDrawer);
        btnTestConnection = findViewById(R.id.btnTestConnection);
        btnTestPrint = findViewById(R.id.btnTestPrint);
        tvDiagnosticStatus = findViewById(R.id.tvDiagnosticStatus);
        btnSaveSettings = findViewById(R.id.btnSaveSettings);
    }

    private void loadSettings() {
        switchEnablePrinter.setChecked(prefs.isNetworkPrintingEnabled());
        etPrinterIp.setText(prefs.getPrinterIp());
        etPrinterPort.setText(String.valueOf(prefs.getPrinterPort()));

        String paper = prefs.getPaperSize();
        if (PrinterPreferences.PAPER_SIZE_104MM.equals(paper)) {
            rb104mm.setChecked(true);
        } else if (PrinterPreferences.PAPER_SIZE_58MM.equals(paper)) {
            rb58mm.setChecked(true);
        } else {
            // Any stored size other than 58mm or 104mm selects 80mm, the same fallback the
            // preferences use for geometry.
            rb80mm.setChecked(true);
        }

        cbAutoCut.setChecked(prefs.isAutoCutEnabled());
        cbOpenDrawer.setChecked(prefs.isOpenDrawerEnabled());
    }

    private void displayLocalIp() {
        String ip = networkScanner.getDeviceLocalIp();
        if (ip != null && !ip.isEmpty()) {
            tvDeviceIp.setText(getString(R.string.device_network_info, ip));
        } else {
            // A null or empty address from the scanner shows the not-on-Wi-Fi message.
            tvDeviceIp.setText(R.string.device_not_on_wifi);
        }
    }

    private void setupListeners() {
        // Subnet Scan Button
        btnScanNetwork.setOnClickListener(v -> startNetworkScan());

        // Test connection Button
        btnTestConnection.setOnClickListener(v -> testConnection());

        // Test Print Button
        btnTestPrint.setOnClickListener(v -> testPrint());

        // Save Button
        btnSaveSettings.setOnClickListener(v -> saveSettings());
    }

    /**
     * Acts as a toggle: while a scan runs, a click stops it. The scanner's later onScanCompleted
     * resets the button again, and if nothing was found it shows the progress area with the
     * no-printers message.
     */
    private void startNetworkScan() {
        if (networkScanner.isScanning()) {
            networkScanner.stopScan();
            btnScanNetwork.setText(R.string.btn_scan_network);
            layoutScanProgress.setVisibility(View.GONE);
            return;
        }

        // Clear any previous scan items
        containerDiscoveredPrinters.removeAllViews();
        layoutScanProgress.setVisibility(View.VISIBLE);
        tvScanStatus.setText(R.string.scanning_network);
        progressBarScan.setProgress(0);
        btnScanNetwork.setText("Stop Scanning");

        // The scan probes the port currently typed in the form; empty or invalid text falls back
        // to 9100.
        int port = parsePort();

        // The scanner posts these callbacks to the main thread, so they update views directly.
        networkScanner.startScan(port, new NetworkScanner.ScanListener() {
            @Override
            public void onDeviceIpFound(String deviceIp) {
                tvDeviceIp.setText(getString(R.string.device_network_info, deviceIp));
            }

            @Override
            public void onPrinterFound(String ip, int portNum) {
                addDiscoveredPrinterView(ip, portNum);
            }

            @Override
            public void onScanProgress(int scanned, int total) {
                // Float division avoids integer division yielding 0 until the end. For example,
                // 127 of 254 gives 50.
                int progressPercent = (int) (((float) scanned / total) * 100);
                progressBarScan.setProgress(progressPercent);
            }

            @Override
            public void onScanCompleted(List<String> foundPrinters) {
                btnScanNetwork.setText(R.string.btn_scan_network);
                layoutScanProgress.setVisibility(View.GONE);

                if (foundPrinters.isEmpty()) {
                    tvScanStatus.setText(R.string.no_printers_found);
                    // The progress area was hidden just above and is shown again here to carry the
                    // no-printers message.
                    layoutScanProgress.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(PrinterSettingsActivity.this,
                            getString(R.string.scan_complete, foundPrinters.size()),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void addDiscoveredPrinterView(String ip, int port) {
        // Passing the parent without attaching it gives the row correct layout params; it is added
        // explicitly at the end.
        View itemView = LayoutInflater.from(this).inflate(R.layout.item_discovered_printer, containerDiscoveredPrinters, false);
        TextView tvIp = itemView.findViewById(R.id.tvPrinterIp);
        TextView tvPort = itemView.findViewById(R.id.tvPrinterPort);
        Button btnSelect = itemView.findViewById(R.id.btnSelectPrinter);

        tvIp.setText(ip);
        tvPort.setText("Port " + port + " (ESC/POS RAW)");

        // Selecting a row only fills the form and turns the switch on. Nothing is persisted until
        // save or test print.
        btnSelect.setOnClickListener(v -> {
            etPrinterIp.setText(ip);
            etPrinterPort.setText(String.valueOf(port));
            switchEnablePrinter.setChecked(true);
            Toast.makeText(this, "Printer IP set to " + ip, Toast.LENGTH_SHORT).show();
        });

        containerDiscoveredPrinters.addView(itemView);
    }

    private void testConnection() {
        String ip = etPrinterIp.getText().toString().trim();
        int port = parsePort();

        // An invalid IP marks the field and skips the test. The port needs no check because
        // parsePort always returns a value from 1 to 65535.
        if (!isValidIp(ip)) {
            etPrinterIp.setError(getString(R.string.invalid_ip_error));
            return;
        }

        tvDiagnosticStatus.setText(getString(R.string.testing_connection, ip, port));
        tvDiagnosticStatus.setTextColor(0xFF555555);

        // On failure the manager's message is appended in parentheses after the generic failure
        // text.
        printerManager.testConnection(ip, port, (success, message) -> {
            if (success) {
                tvDiagnosticStatus.setText("SUCCESS: " + getString(R.string.connection_success, ip, port));
                tvDiagnosticStatus.setTextColor(0xFF2E7D32); // Green
            } else {
                tvDiagnosticStatus.setText("ERROR: " + getString(R.string.connection_failed, ip, port) + " (" + message + ")");
                tvDiagnosticStatus.setTextColor(0xFFC62828); // Red
            }
        });
    }

    private void testPrint() {
        String ip = etPrinterIp.getText().toString().trim();

        if (!isValidIp(ip)) {
            etPrinterIp.setError(getString(R.string.invalid_ip_error));
            return;
        }

        // Apply fields to prefs so the test print uses the current entries
        applyFieldsToPrefs();

        tvDiagnosticStatus.setText(R.string.print_in_progress);
        tvDiagnosticStatus.setTextColor(0xFF555555);

        // Unlike testConnection, this call receives no address or port.
        printerManager.printTestReceipt(new NetworkPrinterManager.PrintCallback() {
            @Override
            public void onSuccess() {
                tvDiagnosticStatus.setText("SUCCESS: " + getString(R.string.test_print_sent));
                tvDiagnosticStatus.setTextColor(0xFF2E7D32);
                Toast.makeText(PrinterSettingsActivity.this, R.string.test_print_sent, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String errorMessage) {
                tvDiagnosticStatus.setText("ERROR: " + getString(R.string.test_print_failed, errorMessage));
                tvDiagnosticStatus.setTextColor(0xFFC62828);
                Toast.makeText(PrinterSettingsActivity.this, getString(R.string.test_print_failed, errorMessage), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void saveSettings() {
        String ip = etPrinterIp.getText().toString().trim();
        boolean enabled = switchEnablePrinter.isChecked();

        // The IP is checked only when printing is enabled, so a disabled configuration can be
        // saved with an empty or malformed address.
        if (enabled && !isValidIp(ip)) {
            etPrinterIp.setError(getString(R.string.invalid_ip_error));
            return;
        }

        applyFieldsToPrefs();

        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
        // RESULT_OK tells the caller that settings were saved; a test print alone does not set it.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Writes every form field. The port passes through parsePort, so invalid text is stored as
     * 9100.
     */
    private void applyFieldsToPrefs() {
        prefs.setNetworkPrintingEnabled(switchEnablePrinter.isChecked());
        prefs.setPrinterIp(etPrinterIp.getText().toString().trim());
        prefs.setPrinterPort(parsePort());

        // Starting from 80mm means it is stored whenever neither the 104mm nor the 58mm button is
        // checked.
        String paperSize = PrinterPreferences.PAPER_SIZE_80MM;
        if (rb104mm != null && rb104mm.isChecked()) {
            paperSize = PrinterPreferences.PAPER_SIZE_104MM;
        } else if (rb58mm != null && rb58mm.isChecked()) {
            paperSize = PrinterPreferences.PAPER_SIZE_58MM;
        }
        prefs.setPaperSize(paperSize);

        prefs.setAutoCutEnabled(cbAutoCut.isChecked());
        prefs.setOpenDrawerEnabled(cbOpenDrawer.isChecked());
    }

    /**
     * Empty, non-numeric, zero, negative or above-65535 input returns 9100. For example, "70000"
     * gives 9100 and " 515 " gives 515.
     */
    private int parsePort() {
        String portStr = etPrinterPort.getText().toString().trim();
        if (TextUtils.isEmpty(portStr)) return PrinterPreferences.DEFAULT_PORT;
        try {
            int p = Integer.parseInt(portStr);
            if (p > 0 && p <= 65535) return p;
        } catch (NumberFormatException ignored) {}
        return PrinterPreferences.DEFAULT_PORT;
    }

    private boolean isValidIp(String ip) {
        // TextUtils.isEmpty also treats null as empty, so the pattern only sees real text.
        return !TextUtils.isEmpty(ip) && IP_PATTERN.matcher(ip).matches();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the scanner's flag and interrupts its pool so probes stop when the screen is
        // destroyed.
        if (networkScanner != null) {
            networkScanner.stopScan();
        }
    }
}
