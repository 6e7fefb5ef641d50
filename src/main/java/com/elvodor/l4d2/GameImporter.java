package com.elvodor.l4d2;

import android.content.Context;

import java.io.File;

/** The user's game data folder and file clean-up. */
final class GameImporter {
    private GameImporter() {
    }

    /** Holds the DLC inbox, installed content and the config file. */
    static File userDir(Context context) {
        return new File(context.getFilesDir(), "user");
    }

    /** Deletes a file or a whole folder; nothing happens where there is none. */
    static void deleteRecursive(File file) {
        File[] kids = file.listFiles();
        if (kids != null) {
            for (File k : kids) deleteRecursive(k);
        }
        file.delete();
    }
}
