package app.launcher;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.util.Logger;

/**
 * Watches the launcher's folder after it was asked to export its layout. When the launcher has
 * written a file named like the target, it is copied to the target path on the given handler's
 * thread.
 */
public class LauncherFileObserver extends FileObserver {
    private static final String TAG = "LauncherFileObserver";
    private final String watchDir;
    private final String targetPath;
    private final Handler handler;

    public LauncherFileObserver(Context context, String watchDir, String targetPath, Handler handler) {
        super(watchDir, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO);
        this.watchDir = watchDir;
        this.targetPath = targetPath;
        this.handler = handler;
    }

    @Override
    public void onEvent(int event, String path) {
        if (path == null || !path.equals(new File(targetPath).getName())) {
            return;
        }
        Logger.info(TAG, "launcher exported " + path);
        final File source = new File(watchDir, path);
        Runnable copy = new Runnable() {
            @Override
            public void run() {
                copyFile(source, new File(targetPath));
            }
        };
        if (handler != null) {
            handler.post(copy);
        } else {
            copy.run();
        }
    }

    private static void copyFile(File source, File target) {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            Logger.info(TAG, "layout copied to " + target);
        } catch (IOException e) {
            Logger.error(TAG, "copy launcher layout failed", e);
        }
    }
}
