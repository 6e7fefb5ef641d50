/*
 * Imports GPU driver zips into one directory per driver under the app's files, lists the installed
 * ones, and keeps the chosen id in shared preferences. install streams the zip into a staging
 * directory, holding meta.json in memory and writing each .so under its base name. It then checks
 * the metadata, writes meta.json next to the libraries and renames staging into root() under an id
 * built from name and version. installed() reads each directory's meta.json back, and selected()
 * matches the stored id against that list. select() and remove() both work through the "selected"
 * preference.
 */
package com.elvodor.l4d2;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Imported GPU drivers. A driver zip carries a meta.json (name / description /
 * driverVersion / packageVersion / libraryName) and one or more .so libraries;
 * each is stored under files `gpu_drivers/<id>/`.
 */
final class DriverManager {
    /**
     * Preference file holding the "selected" id and a "chosen" flag that every select() call sets
     * to true.
     */
    private static final String PREFS = "gpu_driver";
    /**
     * 200L << 20 = 209,715,200 bytes, the cap for each .so library, enforced by copyLimited.
     */
    private static final long MAX_LIB_BYTES = 200L << 20;

    private DriverManager() {
    }

    static File root(Context context) {
        return new File(context.getFilesDir(), "gpu_drivers");
    }

    /**
     * Built by fromMeta; id and dir are filled in only once the directory is known.
     */
    static final class Driver {
        String id;          // directory name under root()
        String name;
        String description;
        String version;     // driverVersion, else packageVersion
        String libraryName; // driver library file name
        File dir;
    }

    /**
     * Returns an empty list when root() does not exist; a directory is listed only if its
     * meta.json parses and the file named by libraryName exists there.
     */
    static List<Driver> installed(Context context) {
        ArrayList<Driver> out = new ArrayList<>();
        File[] dirs = root(context).listFiles(File::isDirectory);
        if (dirs == null) return out;
        for (File d : dirs) {
            try {
                Driver drv = fromMeta(new JSONObject(readText(new File(d, "meta.json"))));
                drv.id = d.getName();
                drv.dir = d;
                if (new File(d, drv.libraryName).isFile()) out.add(drv);
            } catch (Throwable ignored) {
                // Unreadable entries are left out of the list.
            }
        }
        return out;
    }

    static String selectedId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("selected", null);
    }

    /**
     * Passing null clears the selection but still records "chosen" as true.
     */
    static void select(Context context, String id) {
        // A changed selection resets the GPU safety state.
        String prev = selectedId(context);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("selected", id).putBoolean("chosen", true).apply();
        // A null-aware comparison: "a" to "a" or null to null keeps GpuSafety as is, while "a" to
        // null or null to "b" resets it.
        if (prev == null ? id != null : !prev.equals(id)) GpuSafety.reset(context);
    }

    /** null if none is selected or the selected one is no longer installed. */
    static Driver selected(Context context) {
        String id = selectedId(context);
        if (id == null) return null;
        for (Driver d : installed(context)) if (d.id.equals(id)) return d;
        return null;
    }

    /** Imports a driver zip URI. Returns the installed driver. */
    static Driver install(Context context, Uri uri) throws IOException {
        // Keyed only by "meta.json"; a later meta.json entry in any folder of the zip replaces an
        // earlier one.
        Map<String, byte[]> meta = new HashMap<>();
        File staging = new File(context.getFilesDir(), "gpu_driver.installing");
        // The staging path is fixed, so files left by an earlier run are cleared before new ones
        // are written.
        GameImporter.deleteRecursive(staging); // leftover from an interrupted import
        if (!staging.mkdirs()) throw new IOException("Cannot create " + staging);
        List<String> libs = new ArrayList<>();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException(context.getString(R.string.err_open_file));
            final String tooBig = context.getString(R.string.err_file_too_big);
            ZipInputStream zin = new ZipInputStream(in);
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String entry = e.getName();
                // "lib/arm64/libx.so" becomes "libx.so"; two entries with the same base name
                // overwrite one file and add the name to libs twice.
                String base = new File(entry).getName();
                if (base.equals("meta.json")) {
                    // Caps meta.json at 1 << 20 = 1,048,576 bytes.
                    meta.put(base, readAll(zin, 1 << 20, tooBig));
                } else if (base.endsWith(".so")) {
                    // Directory components are dropped; only the base name is kept.
                    copyLimited(zin, new File(staging, base), MAX_LIB_BYTES, tooBig);
                    libs.add(base);
                }
            }
        }
        byte[] metaBytes = meta.get("meta.json");
        if (metaBytes == null) throw new IOException(context.getString(R.string.err_driver_no_meta));
        Driver drv;
        try {
            // JSON parse errors become the bad-meta message; missing fields take fromMeta's
            // defaults instead.
            drv = fromMeta(new JSONObject(new String(metaBytes, "UTF-8")));
        } catch (Exception e) {
            throw new IOException(context.getString(R.string.err_driver_bad_meta, e.getMessage()));
        }
        // libraryName must be a plain name ending in ".so" and one of the copied libraries; the
        // default empty string fails the pattern, as does "../x.so" because '/' is not allowed.
        if (!drv.libraryName.matches("[A-Za-z0-9._-]+\\.so") || !libs.contains(drv.libraryName)) {
            throw new IOException(context.getString(R.string.err_driver_no_lib, drv.libraryName));
        }
        // Write meta.json into staging so installed() can read it back later.
        try (OutputStream out = new FileOutputStream(new File(staging, "meta.json"))) {
            out.write(metaBytes);
        }
        // For example, name "Foo Bar" and version "1.0 rc" give "Foo_Bar_1.0_rc"; an import with
        // the same name and version replaces the existing directory.
        String id = (drv.name + "_" + drv.version).replaceAll("[^A-Za-z0-9._-]", "_");
        File dst = new File(root(context), id);
        GameImporter.deleteRecursive(dst);
        if (!root(context).isDirectory() && !root(context).mkdirs()) {
            throw new IOException("Cannot create " + root(context));
        }
        // Moves the whole staging directory, libraries and meta.json together, into place.
        if (!staging.renameTo(dst)) throw new IOException("Cannot move driver into place");
        drv.id = id;
        drv.dir = dst;
        return drv;
    }

    static void remove(Context context, Driver driver) {
        // Clearing the selection through select() also resets GpuSafety.
        if (driver.id.equals(selectedId(context))) select(context, null);
        GameImporter.deleteRecursive(driver.dir);
    }

    private static Driver fromMeta(JSONObject j) {
        Driver d = new Driver();
        d.name = j.optString("name", "Driver");
        d.description = j.optString("description", "");
        // Falls back from driverVersion to packageVersion, then to "?".
        d.version = j.optString("driverVersion", j.optString("packageVersion", "?"));
        d.libraryName = j.optString("libraryName", "");
        return d;
    }

    private static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in, 1 << 20, "meta.json too large"), "UTF-8");
        }
    }

    /**
     * The size is checked after each write, so exactly cap bytes pass and cap + 1 throws.
     */
    private static byte[] readAll(InputStream in, int cap, String tooBig) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
            if (bos.size() > cap) throw new IOException(tooBig);
        }
        return bos.toByteArray();
    }

    /**
     * The check runs before each write, so the file never grows past cap; a partial file stays in
     * staging until the next install clears it.
     */
    private static void copyLimited(InputStream in, File out, long cap, String tooBig) throws IOException {
        try (OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[65536];
            int n;
            long total = 0;
            while ((n = in.read(buf)) > 0) {
                if ((total += n) > cap) throw new IOException(tooBig);
                os.write(buf, 0, n);
            }
        }
    }
}
