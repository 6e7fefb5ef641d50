/*
 * Reads and edits single `key = value` lines of config.toml in the user folder, with one
 * whole-file read per call. Each public method gets the lines as a mutable list from read and
 * finds the key with indexOf, which returns the first line whose text before its first '=' equals
 * the key. set and remove then hand every line back to write, so comment lines and unrelated lines
 * keep their order. A missing file reads as an empty list.
 */
package com.elvodor.l4d2;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The app's config: `key = value` lines of one TOML file under the user folder. */
final class ConfigToml {
    private ConfigToml() {
    }

    private static File file(Context context) {
        return new File(GameImporter.userDir(context), "config.toml");
    }

    /** The value as text without quotes, or null when the key or the file is missing. */
    static String get(Context context, String key) {
        try {
            List<String> lines = read(context);
            int i = indexOf(lines, key);
            if (i < 0) return null;
            // Limit 2 keeps any further '=' inside the value, and one pair of surrounding quotes
            // is stripped, so name = "Zoey" gives Zoey while a lone " stays as it is.
            String v = lines.get(i).split("=", 2)[1].trim();
            return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
        } catch (IOException e) {
            return null;
        }
    }

    static int getInt(Context context, String key, int def) {
        try {
            // A missing key makes get return null, which parseInt rejects just like the text high,
            // so both cases give def.
            return Integer.parseInt(get(context, key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Replaces the key's line in place, else appends it. */
    static void set(Context context, String key, String value) throws IOException {
        List<String> lines = read(context);
        int i = indexOf(lines, key);
        // Only the first matching line is replaced, and the value is written as given, so callers
        // must add any quotes themselves.
        if (i < 0) lines.add(key + " = " + value);
        else lines.set(i, key + " = " + value);
        write(context, lines);
    }

    static void remove(Context context, String key) throws IOException {
        List<String> lines = read(context);
        int i = indexOf(lines, key);
        // An absent key leaves the file untouched and creates no file.
        if (i < 0) return;
        lines.remove(i);
        write(context, lines);
    }

    private static int indexOf(List<String> lines, String key) {
        for (int i = 0; i < lines.size(); i++) {
            String[] kv = lines.get(i).split("=", 2);
            if (kv.length == 2 && kv[0].trim().equals(key)) return i;
        }
        return -1;
    }

    private static List<String> read(Context context) throws IOException {
        File f = file(context);
        return f.isFile() ? new ArrayList<>(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) : new ArrayList<>();
    }

    private static void write(Context context, List<String> lines) throws IOException {
        File f = file(context);
        if (!f.getParentFile().isDirectory() && !f.getParentFile().mkdirs()) {
            throw new IOException("Cannot create " + f.getParentFile());
        }
        Files.write(f.toPath(), lines, StandardCharsets.UTF_8);
    }
}
