/*
 * Each call is sent to logcat through Log.println. After initialize has opened a file, the same
 * message is also appended to it with a time stamp, a level letter and the short tag name, when
 * its level is at least the configured one. The writer and the level are static and shared by all
 * callers, and writing is synchronized.
 */
package com.zalsaza.mrlog;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to android.util.Log and, once initialize has succeeded, appends every line of at least
 * logLevel (android.util.Log's levels) to rootDir/logFileName.
 */
public class MRLog {

    public static class LogOptions {
        public int buffSizeInBytes;
        public String logFileName;
        public int logLevel;
    }

    private static Writer sWriter = null;
    /**
     * Before initialize no file writer exists, so only logcat receives lines, whatever this level
     * is.
     */
    private static int sLogLevel = Log.VERBOSE;

    public static synchronized boolean initialize(String rootDir, LogOptions options) {
        try {
            File dir = new File(rootDir);
            dir.mkdirs();
            // The file is opened in append mode, so lines from earlier runs stay; the new writer
            // replaces and closes any previous one.
            Writer writer = new FileWriter(new File(dir, options.logFileName), true);
            if (sWriter != null) sWriter.close();
            sWriter = writer;
            sLogLevel = options.logLevel;
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e("MRLog", "initialize fail: " + e);
            return false;
        }
    }

    public static void debug(Object tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void debug(Object tag, String msg, Throwable tr) {
        write(Log.DEBUG, tag, msg + '\n' + stackTrace(tr));
    }

    public static void warn(Object tag, String msg) {
        write(Log.WARN, tag, msg);
    }

    public static void error(Object tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void error(Object tag, Throwable tr) {
        write(Log.ERROR, tag, stackTrace(tr));
    }

    private static String stackTrace(Throwable tr) {
        StringWriter out = new StringWriter();
        tr.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    private static synchronized void write(int level, Object tag, String msg) {
        String name = tag instanceof String ? (String) tag : tag.getClass().getName();
        // Keeps the text after the last dot, so "com.zalsaza.mediarecord2.VideoTranscode" becomes
        // "VideoTranscode".
        name = name.substring(name.lastIndexOf('.') + 1);
        Log.println(level, name, msg);
        if (sWriter == null || level < sLogLevel) return;
        try {
            sWriter.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + "VVVDIWE".charAt(level) + "/" + name + ": " + msg + "\n");
            // Flushed after each line, so the file holds every line written so far even if the
            // process ends.
            sWriter.flush();
        } catch (IOException e) {
            Log.e("MRLog", "write fail: " + e);
        }
    }
}
