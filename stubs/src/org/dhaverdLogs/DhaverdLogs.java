/*
 * Stand-in for the DhaverdLogs logging library, which cannot be had here. It holds only the members
 * the program calls: one log file a day in the log dir, each line echoed to the console.
 */
package org.dhaverdLogs;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

public class DhaverdLogs {
    public static String osSeparator = File.separator;
    private static String logDir = "logs";
    private static String logName = "log";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void setLogDir(String dir) {
        logDir = dir;
    }

    public static void setLogName(String name) {
        logName = name;
    }

    /**
     * With true, deletes the files in the log dir that were last modified more than seven days ago.
     */
    public static void logCleaner(boolean deleteBySevenDays) {
        if (!deleteBySevenDays) return;
        File[] files = new File(logDir).listFiles();
        if (files == null) return;
        long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
        for (File file : files) {
            if (file.isFile() && file.lastModified() < oldest) file.delete();
        }
    }

    /**
     * withHeader puts the date-time and context in front; asDetail indents the line as a detail of
     * the one before.
     */
    public static synchronized void setLog(String context, String message, boolean withHeader, boolean asDetail) throws IOException {
        String line = (asDetail ? "\t" : "") + (withHeader ? LocalDateTime.now().format(TIME) + " [" + context + "] " : "") + message;
        System.out.println(line);
        Files.createDirectories(Path.of(logDir));
        Files.writeString(Path.of(logDir, logName + "_" + LocalDate.now() + ".log"), line + System.lineSeparator(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    public static void exeptionActions(String context, Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        try {
            setLog(context, trace.toString(), true, false);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
