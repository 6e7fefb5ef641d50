package com.elvodor.l4d2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * DLC packages: user-picked packages are validated and copied into an inbox
 * under user data; installed ones are found by their directory layout.
 */
final class DlcManager {
    /** STFS content type of marketplace (DLC) packages. */
    static final int CONTENT_MARKETPLACE = 2;
    /** Per-package copy cap. */
    private static final long MAX_PACKAGE_BYTES = 4L << 30;
    /**
     * The same title ID that queue() checks, as eight uppercase hex digits; collectInstalled
     * compares it case-insensitively.
     */
    private static final String TITLE_DIR =
            String.format("%08X", 0x454108D4);

    private DlcManager() {
    }

    /** Directory holding queued packages. */
    static File inbox(Context context) {
        return new File(GameImporter.userDir(context), "dlc_inbox");
    }

    /**
     * Validates one marketplace package and copies it into the inbox.
     * Returns its display title, or the sanitized file name if it has none.
     */
    static String queue(Context context, Uri uri) throws IOException {
        // The name is resolved before anything is opened. A missing or empty provider name becomes
        // a timestamp name, so the copy always has a target.
        String name = displayFileName(context, uri);
        String title;
        // The header is read through its own descriptor before anything is written, so a package
        // that fails the title or content-type check never reaches the inbox.
        try (ParcelFileDescriptor pfd = context.getContentResolver()
                .openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
             FileChannel ch = in.getChannel()) {
            StfsPackage sp = new StfsPackage(ch);
            if (sp.titleId != 0x454108D4) {
                throw new IOException(context.getString(R.string.err_dlc_not_cc,
                        String.format("%08X", sp.titleId)));
            }
            if (sp.contentType != CONTENT_MARKETPLACE) {
                throw new IOException(context.getString(R.string.err_not_dlc));
            }
            title = sp.displayName.isEmpty() ? name : sp.displayName;
        }
        File dir = inbox(context);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The URI is reopened as a plain stream from the start. A queued file with the same
        // sanitized name is overwritten.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(new File(dir, name))) {
            if (in == null) throw new IOException(context.getString(R.string.err_open_file));
            byte[] buf = new byte[65536];
            int n;
            long total = 0;
            while ((n = in.read(buf)) > 0) {
                // The total is checked before the write, so the chunk that crosses the 4 GiB cap
                // is never written. A package of exactly 4 GiB passes.
                if ((total += n) > MAX_PACKAGE_BYTES) {
                    throw new IOException(context.getString(R.string.err_dlc_too_big));
                }
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // A copy that fails partway is removed, so no truncated package is listed as pending.
            new File(dir, name).delete();
            throw e;
        }
        return title;
    }

    /** Queued packages first (marked pending), then installed ones. */
    static List<Dlc> list(Context context) {
        ArrayList<Dlc> out = new ArrayList<>();
        // listFiles returns null when the inbox does not exist yet; then only installed packages
        // are listed.
        File[] queued = inbox(context).listFiles(File::isFile);
        if (queued != null) {
            for (File f : queued) {
                Dlc d = new Dlc();
                d.name = displayNameOf(f);
                d.pending = true;
                out.add(d);
            }
        }
        collectInstalled(GameImporter.userDir(context), out, 0);
        return out;
    }

    /** Installed packages sit at .../<TITLE_DIR>/00000002/<package>; searched up to depth 6. */
    private static void collectInstalled(File dir, List<Dlc> out, int depth) {
        // Depth 0 lists the children of userDir, so directories down to seven levels below it are
        // examined.
        if (depth > 6) return;
        File[] kids = dir.listFiles(File::isDirectory);
        if (kids == null) return;
        for (File k : kids) {
            // The parent of k is dir itself, so a match means dir is "00000002" and dir's parent
            // is the title directory.
            File typeDir = k.getParentFile();
            File titleDir = typeDir == null ? null : typeDir.getParentFile();
            if (typeDir != null && titleDir != null
                    && typeDir.getName().equals("00000002")
                    && titleDir.getName().equalsIgnoreCase(TITLE_DIR)) {
                Dlc d = new Dlc();
                d.name = k.getName();
                d.pending = false;
                out.add(d);
            } else if (!k.getName().equals("dlc_inbox")) {
                collectInstalled(k, out, depth + 1);
            }
        }
    }

    static final class Dlc {
        String name;
        boolean pending;
    }

    private static String displayNameOf(File pkg) {
        try (FileInputStream in = new FileInputStream(pkg);
             FileChannel ch = in.getChannel()) {
            StfsPackage sp = new StfsPackage(ch);
            return sp.displayName.isEmpty() ? pkg.getName() : sp.displayName;
        } catch (Throwable t) {
            return pkg.getName();
        }
    }

    /** Name reported by the content provider, sanitized for use as a file name. */
    private static String displayFileName(Context context, Uri uri) {
        String name = null;
        try (Cursor c = context.getContentResolver().query(uri,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (Throwable ignored) {
        }
        if (name == null || name.isEmpty()) name = "dlc_" + System.currentTimeMillis();
        // Every character outside the set becomes '_', e.g. "my pack (1).bin" gives
        // "my_pack__1_.bin".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
