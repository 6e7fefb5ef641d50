/*
 * Appends one entry per call to crash.log in the app's files folder: the tag and current time on
 * one line, then the stack trace.
 */
package com.elvodor.l4d2;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/** Appends caught failures to files/crash.log. */
final class CrashLog {
    private CrashLog() {
    }

    static void write(Context context, String tag, Throwable t) {
        // The true flag opens the file for appending, so earlier entries are kept.
        try (PrintWriter w = new PrintWriter(new FileWriter(new File(context.getFilesDir(), "crash.log"), true))) {
            w.println(tag + " " + new Date());
            t.printStackTrace(w);
        } catch (Throwable ignored) {
            // Logging never throws.
        }
    }
}
