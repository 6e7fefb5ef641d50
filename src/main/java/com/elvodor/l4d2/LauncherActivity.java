/*
 * Start screen that runs Edition's default step before inflating its views, then lets the user
 * pick DLC files and GPU driver zips through the system document picker. Each pick comes back to
 * onActivityResult, which hands the URI to DlcManager or DriverManager and shows the result or the
 * error text in the status line. refresh then rebuilds both lists from what the managers report.
 * In the driver list, row 0 is the system driver and row n is drivers[n-1].
 */
package com.elvodor.l4d2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Start screen: applies the config defaults, then offers DLC and GPU driver import. */
public class LauncherActivity extends Activity {
    /** Keys that compatibility mode writes; Edition's V5 step removes them. */
    static final String[] COMPAT_KEYS = {
            "gpu_spirv_ieee_multiply",
            "gpu_spirv_implicit_lod_bias",
            "vulkan_compute_presentation",
            "vulkan_shared_memory_device_address",
            "gpu_spirv_specialize_texture_state",
            "gpu_spirv_specialize_vfetch_endian",
            "gpu_spirv_specialize_vertex_index_endian",
    };
    /**
     * Request codes that tell onActivityResult which picker answered.
     */
    private static final int PICK_DLC = 1;
    private static final int PICK_DRIVER = 2;

    private TextView status;
    private TextView dlcList;
    private ListView driverList;
    /** The rows of driverList after the system driver. */
    private final List<DriverManager.Driver> drivers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Edition.applyDefaultsOnce(this);
        setContentView(R.layout.activity_launcher);
        status = findViewById(R.id.status);
        dlcList = findViewById(R.id.dlc_list);
        driverList = findViewById(R.id.driver_list);
        findViewById(R.id.add_dlc).setOnClickListener(v -> pick(PICK_DLC, "*/*"));
        findViewById(R.id.import_driver).setOnClickListener(v -> pick(PICK_DRIVER, "application/zip"));
        driverList.setOnItemClickListener((parent, view, pos, id) -> {
            // Row 0 selects the system driver by passing null, and refresh redraws the checked
            // row.
            DriverManager.select(this, pos == 0 ? null : drivers.get(pos - 1).id);
            refresh();
        });
        driverList.setOnItemLongClickListener((parent, view, pos, id) -> {
            // Returning false leaves the long press unhandled, so the system row cannot be
            // removed.
            if (pos == 0) return false;
            DriverManager.remove(this, drivers.get(pos - 1));
            refresh();
            return true;
        });
        refresh();
    }

    private void pick(int request, String type) {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(type);
        startActivityForResult(intent, request);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled or empty pick returns before refresh, while any other result refreshes even
        // after an error.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        try {
            if (request == PICK_DLC) {
                status.setText(DlcManager.queue(this, data.getData()));
            } else if (request == PICK_DRIVER) {
                DriverManager.Driver d = DriverManager.install(this, data.getData());
                status.setText(d.name + " " + d.version);
            }
        } catch (IOException e) {
            // The exception text is shown as it is, for example Not an STFS package.
            status.setText(e.getMessage());
        }
        refresh();
    }

    private void refresh() {
        StringBuilder dlc = new StringBuilder();
        for (DlcManager.Dlc d : DlcManager.list(this)) {
            dlc.append(d.pending ? getString(R.string.dlc_pending, d.name) : d.name).append('\n');
        }
        dlcList.setText(dlc);

        drivers.clear();
        drivers.addAll(DriverManager.installed(this));
        DriverManager.Driver selected = DriverManager.selected(this);
        List<String> rows = new ArrayList<>();
        rows.add(getString(R.string.driver_system));
        int checked = 0;
        for (DriverManager.Driver d : drivers) {
            // rows.size() before the add is this driver's position, so with the second driver
            // selected it is 2; a null or unknown selection keeps row 0 checked.
            if (selected != null && selected.id.equals(d.id)) checked = rows.size();
            rows.add(getString(R.string.driver_row, d.name, d.version, d.description));
        }
        driverList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, rows));
        driverList.setItemChecked(checked, true);
    }
}
