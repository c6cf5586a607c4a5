/*
 * Keeps two small rolling text logs in the app's internal files directory: crash stack traces
 * written by a default uncaught-exception handler, and timestamped lifecycle lines. install() must
 * run first; until it sets the file fields, log() does nothing and the tail methods return an
 * empty string. Each write reads the whole file, appends the new lines, trims from the front to
 * the line cap and rewrites it, all under one lock that reads share.
 */
package com.dalvabex.tici;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 本地日志（应用内部存储）：
 *   - install() 安装默认未捕获异常处理器，把崩溃栈追加到 asr-crash.log（保留最近 300 行）
 *   - log() 把生命周期事件追加到 asr-life.log（保留最近 200 行）
 */
public final class CrashReporter {

    /**
     * Null until install() sets them; a non-null crashFile also marks install as done.
     */
    private static File crashFile, lifeFile;
    /**
     * The handler that was the default before install(); when present, each crash is passed on to
     * it after logging.
     */
    private static Thread.UncaughtExceptionHandler prev;
    private static final Object LOCK = new Object();

    private CrashReporter() {}

    /** 幂等：安装默认未捕获异常处理器，记录后转交原 handler。 */
    public static void install(Context ctx) {
        if (ctx == null || crashFile != null) return;
        try {
            File dir = ctx.getFilesDir();
            if (dir == null) return;
            crashFile = new File(dir, "asr-crash.log");
            lifeFile = new File(dir, "asr-life.log");
            prev = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                try {
                    StringBuilder sb = new StringBuilder();
                    // The header line holds a MM-dd HH:mm:ss stamp, with no year, and the thread
                    // name, or ? when the thread is null.
                    sb.append("=== ").append(ts()).append(" thread=")
                      .append(t == null ? "?" : t.getName()).append('\n');
                    sb.append(Log.getStackTraceString(e));
                    // The 300-line cap covers the whole file, so one long stack trace can push out
                    // older crashes entirely.
                    appendTo(crashFile, sb.toString(), 300);
                } catch (Throwable ignore) {}
                // Called outside the try, so it still runs when writing the log fails.
                if (prev != null) prev.uncaughtException(t, e);
            });
        } catch (Throwable ignore) {}
    }

    /** 生命周期事件（保留最近 200 行）。 */
    public static void log(String line) {
        if (lifeFile == null) return;
        appendTo(lifeFile, ts() + " " + line, 200);
    }

    public static String tailCrash(int maxLines) { return tail(crashFile, maxLines); }

    public static String tailLife(int maxLines) { return tail(lifeFile, maxLines); }

    private static String ts() {
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe class between the
        // crash handler and log callers.
        return new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static void appendTo(File f, String block, int maxLines) {
        synchronized (LOCK) {
            try {
                ArrayList<String> lines = new ArrayList<>();
                if (f.exists()) {
                    BufferedReader r = new BufferedReader(new FileReader(f));
                    try { String l; while ((l = r.readLine()) != null) lines.add(l); }
                    finally { try { r.close(); } catch (Throwable ig) {} }
                }
                // split drops trailing empty strings, so a block ending in a newline adds no blank
                // line. Example: 199 kept lines plus a 3-line block under a 200 cap gives 202
                // lines, and the 2 oldest are removed.
                for (String x : block.split("\n")) lines.add(x);
                while (lines.size() > maxLines) lines.remove(0);
                // FileWriter with append false truncates the file and rewrites the kept lines; I/O
                // errors are swallowed and never reach the caller.
                PrintWriter w = new PrintWriter(new FileWriter(f, false));
                try { for (String l : lines) w.println(l); } finally { try { w.close(); } catch (Throwable ig) {} }
            } catch (Throwable ignore) {}
        }
    }

    private static String tail(File f, int maxLines) {
        synchronized (LOCK) {
            if (f == null || !f.exists()) return "";
            try {
                ArrayList<String> lines = new ArrayList<>();
                BufferedReader r = new BufferedReader(new FileReader(f));
                // Keeps a sliding window while reading, so at most maxLines + 1 lines are held; a
                // maxLines of 0 or less returns an empty string.
                try { String l; while ((l = r.readLine()) != null) { lines.add(l); if (lines.size() > maxLines) lines.remove(0); } }
                finally { try { r.close(); } catch (Throwable ig) {} }
                StringBuilder sb = new StringBuilder();
                // Lines are joined with '\n' and no trailing newline.
                for (int i = 0; i < lines.size(); i++) { if (i > 0) sb.append('\n'); sb.append(lines.get(i)); }
                return sb.toString();
            } catch (Throwable ignore) { return ""; }
        }
    }
}
