package com.elvodor.l4d2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Title id written into packages that should be accepted; its lowercase hex appears in the
     * installed content path used below.
     */
    private static final int TITLE = 0x454108D4;

    /** Serves files from the test's folder by name, as a document picker's provider would. */
    public static class Picked extends ContentProvider {
        /**
         * Set by pick before the provider is registered, and openFile reads from it.
         */
        static File dir;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            // One row carrying the URI's last segment as the display name, so the importer sees
            // the picked file's name.
            c.addRow(new Object[]{uri.getLastPathSegment()});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // getLastPathSegment decodes the encoded name, so two%20pack.bin opens two pack.bin.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * JUnit makes a new test instance for each method, so every test starts with a fresh activity
     * whose onCreate has already run the default step.
     */
    private final LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

    /** Clicks the button, then answers its document picker with the named file. */
    private String pick(int button, String name, byte[] data) throws IOException {
        Picked.dir = activity.getCacheDir();
        // Registers Picked under the authority picked, which matches the URI built below.
        Robolectric.setupContentProvider(Picked.class, "picked");
        Files.write(new File(Picked.dir, name).toPath(), data);
        activity.findViewById(button).performClick();
        // The shadow records the click's startActivityForResult instead of opening a picker.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked/" + Uri.encode(name))));
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private static byte[] stfs(String magic, int type, int title, String name) {
        // 0x1000 zeroed bytes with the magic at 0, the type at 0x344, the title at 0x360 and the
        // UTF-16BE name at 0x411, matching StfsPackage's offsets; the zeros after the name end it.
        ByteBuffer b = ByteBuffer.allocate(0x1000);
        b.put(magic.getBytes(StandardCharsets.US_ASCII)).putInt(0x344, type).putInt(0x360, title);
        b.position(0x411);
        b.put(name.getBytes(StandardCharsets.UTF_16BE));
        return b.array();
    }

    private static byte[] driverZip(String meta, String lib) throws IOException {
        File f = File.createTempFile("driver", ".zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            if (meta != null) {
                z.putNextEntry(new ZipEntry("meta.json"));
                z.write(meta.getBytes(StandardCharsets.UTF_8));
            }
            z.putNextEntry(new ZipEntry(lib));
            z.write(new byte[]{0x7f, 'E', 'L', 'F'});
        }
        return Files.readAllBytes(f.toPath());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startFillsFastPathDefaultsOnce() throws IOException {
        File config = new File(GameImporter.userDir(activity), "config.toml");
        // Starting the activity field has already written the config.
        String first = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        for (String key : LauncherActivity.COMPAT_KEYS) {
            if (!key.equals("gpu_spirv_ieee_multiply")) assertTrue(key, first.contains(key + " = "));
        }
        assertFalse(first.contains("vulkan_dynamic_rendering"));

        // A second start must leave the file the same, byte for byte.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(first, new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void addDlcQueuesPackagesAndListsInstalledOnes() throws IOException {
        assertEquals("Pack One", pick(R.id.add_dlc, "one.bin", stfs("CON ", 2, TITLE, "Pack One")));
        // The space in the file name becomes an underscore in the inbox, and the padding around
        // the display name is trimmed.
        assertEquals("Pack Two", pick(R.id.add_dlc, "two pack.bin", stfs("LIVE", 2, TITLE, " Pack Two ")));
        assertTrue(text(R.id.dlc_list), text(R.id.dlc_list).contains("Pack One (pending)\n"));
        assertTrue(text(R.id.dlc_list).contains("Pack Two (pending)\n"));
        File inbox = DlcManager.inbox(activity);
        assertTrue(new File(inbox, "one.bin").isFile());
        assertTrue(new File(inbox, "two_pack.bin").isFile());

        // An Installed folder under the content path makes a new activity list it after the
        // pending entries.
        assertTrue(new File(GameImporter.userDir(activity), "content/0/454108d4/00000002/Installed").mkdirs());
        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(((TextView) again.findViewById(R.id.dlc_list)).getText().toString().endsWith("\nInstalled\n"));
    }

    @Test
    public void addDlcShowsWhyAFileIsRefused() throws IOException {
        // A foreign title is refused with its id in hex, type 1 as not DLC, a PNG header as not
        // STFS, and four bytes as too short.
        assertEquals(activity.getString(R.string.err_dlc_not_cc, "41560817"),
                pick(R.id.add_dlc, "other.bin", stfs("CON ", 2, 0x41560817, "Other")));
        assertEquals(activity.getString(R.string.err_not_dlc),
                pick(R.id.add_dlc, "save.bin", stfs("CON ", 1, TITLE, "Save")));
        assertEquals("Not an STFS package", pick(R.id.add_dlc, "pic.png", stfs("\u0089PNG", 2, TITLE, "")));
        assertEquals("File too short for an STFS header", pick(R.id.add_dlc, "short.bin", "CON ".getBytes()));
        // No refusal may create the inbox or add a list row.
        assertFalse(DlcManager.inbox(activity).exists());
        assertEquals("", text(R.id.dlc_list));

        // The header reads whole, then the copy's stream fails after 100 bytes.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(Uri.parse("content://picked/cut.bin"),
                () -> new InputStream() {
                    int left = 100;
                    @Override public int read() throws IOException {
                        // Because left-- is a post-decrement, the stream returns 100 zero bytes
                        // and then throws on the 101st read.
                        if (left-- <= 0) throw new IOException("Read failed");
                        return 0;
                    }
                });
        assertEquals("Read failed", pick(R.id.add_dlc, "cut.bin", stfs("CON ", 2, TITLE, "Cut")));
        // The partly copied file must be gone after the failure.
        assertFalse(new File(DlcManager.inbox(activity), "cut.bin").exists());
        assertEquals("", text(R.id.dlc_list));
    }

    @Test
    public void driversImportChooseAndRemove() throws IOException {
        assertEquals("Turnip 24.1", pick(R.id.import_driver, "turnip.zip", driverZip(
                "{\"name\":\"Turnip\",\"description\":\"Mesa\",\"driverVersion\":\"24.1\","
                        + "\"libraryName\":\"vulkan.ad07.so\"}", "vulkan.ad07.so")));
        assertEquals("Pan 2", pick(R.id.import_driver, "pan.zip", driverZip(
                "{\"name\":\"Pan\",\"packageVersion\":\"2\",\"libraryName\":\"libpan.so\"}", "lib/libpan.so")));
        ListView list = activity.findViewById(R.id.driver_list);
        assertEquals(3, list.getCount());
        // The test does not fix the install order, so Turnip's row is found from its text, and 3 -
        // turnip gives the other of rows 1 and 2.
        int turnip = list.getItemAtPosition(1).toString().startsWith("Turnip 24.1\nMesa") ? 1 : 2;
        int pan = 3 - turnip;

        list.performItemClick(null, turnip, 0);
        // The selected id is the name and the version joined by an underscore.
        assertEquals("Turnip_24.1", DriverManager.selectedId(activity));
        ListView rebuilt = Robolectric.buildActivity(LauncherActivity.class).setup().get().findViewById(R.id.driver_list);
        // A new activity reads the saved selection back into the checked row.
        assertEquals(turnip, rebuilt.getCheckedItemPosition());

        // commit stores a crash count synchronously, and choosing another driver is expected to
        // clear every gpu_safety value.
        activity.getSharedPreferences("gpu_safety", 0).edit().putInt("crashes", 2).commit();
        list.performItemClick(null, pan, 0);
        assertTrue(activity.getSharedPreferences("gpu_safety", 0).getAll().isEmpty());

        // Long-pressing the selected Pan must clear the selection, delete its folder and leave the
        // system row checked.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pan, 0);
        assertEquals(null, DriverManager.selectedId(activity));
        assertFalse(new File(DriverManager.root(activity), "Pan_2").exists());
        assertEquals(2, list.getCount());
        assertEquals(0, list.getCheckedItemPosition());
    }

    @Test
    public void driverImportShowsWhyAZipIsRefused() throws IOException {
        assertEquals(activity.getString(R.string.err_driver_no_meta),
                pick(R.id.import_driver, "bare.zip", driverZip(null, "libx.so")));
        assertEquals(activity.getString(R.string.err_driver_no_lib, "liby.so"), pick(R.id.import_driver, "wrong.zip",
                driverZip("{\"name\":\"X\",\"libraryName\":\"liby.so\"}", "libx.so")));
        assertEquals(1, ((ListView) activity.findViewById(R.id.driver_list)).getCount());
    }
}
