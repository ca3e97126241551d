package com.torsarix.agora.utils;

import android.content.Context;

import java.io.File;

public class FileUtil {
    private static final String LOG_FOLDER = "agora";
    private static final String LOG_FILE = "agora-rtc.log";

    /**
     * Path of the engine's log file in the app's own storage. Its folder is made if missing.
     */
    public static String initializeLogFile(Context context) {
        File folder = new File(context.getFilesDir(), LOG_FOLDER);
        folder.mkdirs();
        return new File(folder, LOG_FILE).getAbsolutePath();
    }
}
