/*
 * Appends one line per call to a per-day text file under the given directory, creating the
 * directory when it is missing. Each call opens, writes and closes the file itself, so nothing is
 * held between calls, and failures are logged through DHLogger instead of being thrown.
 */
package com.dh.log.server.util;

import com.dh.log.DHLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileUtils {

    /** Appends "level/content" as a line to dir/dh_log_<yyyyMMdd>.txt. */
    public static void writeLog(String dir, String content, String type, char level) {
        if (dir == null) {
            DHLogger.e("no log directory for " + type);
            return;
        }
        File folder = new File(dir);
        folder.mkdirs();
        // The day comes from the device clock at each call, so lines written after local midnight
        // go to the next day's file.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        // The append flag keeps earlier lines; try-with-resources closes the writer even when
        // write fails.
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(new File(folder, "dh_log_" + day + ".txt"), true), StandardCharsets.UTF_8)) {
            writer.write(level + "/" + content + "\n");
        } catch (Exception e) {
            DHLogger.e(e.toString());
        }
    }
}
