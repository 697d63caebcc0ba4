/*
 * Appends timestamped lines and exception stack traces to a per-instance log file from a dedicated
 * background thread. getInstance creates the single instance, and its constructor starts a
 * HandlerThread and queues message 1, which picks the directory, trims old logs, names the file
 * and writes a header. log and logException queue message 2 with the text to append. Because the
 * looper handles messages in order, the file path is set before any later write runs. Until
 * getInstance has been called, both static log methods do nothing.
 */
package app.migration;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import app.util.FeatureFlags;
import app.util.Logger;

public class CrashLogger {

    private  static CrashLogger instance;
    private static Object instanceLock = new Object();


    /**
     * Orders files by last-modified time in ascending order, oldest first.
     */
    private class FileAgeComparator implements Comparator<File> {
        @Override
        public int compare(File o1, File o2) {
            if (o1.lastModified() > o2.lastModified()) {
                return 1;
            } else if (o1.lastModified() == o2.lastModified()) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Shared by every thread, so currentTimestamp is synchronized because SimpleDateFormat is not
     * thread-safe.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yy-MM-dd_HH-mm-ss_SSS", Locale.CHINA);

    private  Context context;
    private String logFilePath;

    class LogWriterHandler extends Handler {
        public LogWriterHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted once by the constructor, ahead of any code-2 message, because writeToFile
                // needs logFilePath to be set.
                case 1:
                    initLogFile();
                    break;
                case 2:
                    writeToFile((String) msg.obj);
                    break;
            }
        }
    }

    private LogWriterHandler writerHandler;

    private CrashLogger(Context context) {
        this.context = context.getApplicationContext();
        HandlerThread handlerThread = new HandlerThread("ExceptionCatchHandler");
        handlerThread.start();
        this.writerHandler = new LogWriterHandler(handlerThread.getLooper());
        this.writerHandler.sendEmptyMessage(1);
    }

    public static void log(String str) {
        if (instance != null) {
            instance.enqueue(currentTimestamp() + " : " + str + "\n");
        }
    }

    /**
     * The text starts with a blank line to separate the stack trace from earlier entries.
     */
    public static void logException(String tips, Exception e) {
        if (instance != null) {
            instance.enqueue("\n" + currentTimestamp() + " : " + tips + "\n" + Log.getStackTraceString(e));
        }
    }

    private void initLogFile() {
        String dir = getLogDirectory();
        // Trimming runs before the new file exists, so up to eleven files can remain afterwards.
        trimOldLogs(dir);
        StringBuilder builder = new StringBuilder();
        // The name embeds the current timestamp, so each instance writes to a new file.
        builder.append(dir).append(File.separator).append("Migration_").append(currentTimestamp()).append(".log");
        this.logFilePath = builder.toString();
        writeToFile(buildHeader());
    }

    private String getLogDirectory() {
        // Falls back to internal app storage when the external documents directory is null or does
        // not exist.
        File expFileDir = this.context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (expFileDir == null || !expFileDir.exists()) {
            return this.context.getFilesDir().toString();
        }
        return expFileDir.toString();
    }

    private String buildHeader() {
        StringBuilder builder = new StringBuilder();
        builder.append("--------------------- Start Header ------------------------ \n");
        builder.append("time = ").append(currentTimestamp()).append("\n");
        builder.append("model = ").append(Build.MODEL).append("\n");
        builder.append("display = ").append(Build.DISPLAY).append("\n");
        builder.append("imei = ").append(FeatureFlags.getAppId(this.context)).append("\n");
        builder.append("sn = ").append(Build.SERIAL).append("\n");
        builder.append("versionName = 3.70.14\n");
        builder.append("versionCode = 3070014\n");
        builder.append("--------------------  End Header  ------------------------ \n");
        return builder.toString();
    }

    public static CrashLogger getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new CrashLogger(context);
            }
            return instance;
        }
    }

    // Keeps only the ten most recently modified files in the log directory
    private void trimOldLogs(String dirPath) {
        // Example: with 13 files, the sort puts the 3 oldest first and the loop deletes indexes 0
        // to 2. Trimming runs only while external storage is mounted, even when the directory is
        // the internal fallback.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File logDir = new File(dirPath);
            if (logDir.exists()) {
                File[] files = logDir.listFiles();
                if (files != null) {
                    int count = files.length;
                    if (count > 10) {
                        Arrays.sort(files, new FileAgeComparator());
                        for (int i = 0; i < count - 10; i++) {
                            files[i].delete();
                        }
                    }
                }
            }
        }
    }

    private void writeToFile(String buf) {
        FileOutputStream fos = null;
        File fp = new File(this.logFilePath);
        try {
            // Creates the file if it is missing; if creation fails, the text is dropped.
            if (!fp.exists() && !fp.createNewFile()) {
                return;
            }
            // Opens in append mode on every call, and getBytes uses the platform default charset.
            fos = new FileOutputStream(fp, true);
            fos.write(buf.getBytes());
            fos.flush();
        } catch (Exception e) {
            Logger.error("ExceptionCatchHandler", "saveMessage Exception \uff1a " + e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void enqueue(String buf) {
        if (this.writerHandler != null) {
            // Only queues the text; the file write happens later on the background thread.
            Message msg = this.writerHandler.obtainMessage(2, buf);
            this.writerHandler.sendMessage(msg);
        }
    }

    private static synchronized String currentTimestamp() {
        return timeFormat.format(Long.valueOf(System.currentTimeMillis()));
    }

}
