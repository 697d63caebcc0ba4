package com.fm.datamigration.sony;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;

import app.util.Logger;

/**
 * The application. It starts the crash log and remembers whether the main screen was opened in
 * this process: screens started from a shortcut see false and only close themselves.
 */
public class MigrationApplication extends Application {
    private static final String TAG = "MigrationApplication";

    private WeakReference<Activity> mainActivity;
    private boolean mainScreenOpened;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.init(this);
        Logger.debug(TAG, "onCreate");
    }

    /**
     * Called by the main screen once it starts its work.
     */
    public void c(Activity activity) {
        mainActivity = new WeakReference<>(activity);
        mainScreenOpened = true;
    }

    /**
     * True when the main screen was opened in this process. With clear, the mark is dropped after
     * reading it.
     */
    public boolean isReceiverRunning(boolean clear) {
        return readMainScreenOpened(clear);
    }

    /**
     * Same as isReceiverRunning: true when the user came through the main screen.
     */
    public boolean isFirstLaunch(boolean clear) {
        return readMainScreenOpened(clear);
    }

    private boolean readMainScreenOpened(boolean clear) {
        boolean opened = mainScreenOpened;
        if (clear) {
            mainScreenOpened = false;
            mainActivity = null;
        }
        return opened;
    }
}
