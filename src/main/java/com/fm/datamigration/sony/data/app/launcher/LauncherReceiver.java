package com.fm.datamigration.sony.data.app.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import app.util.Logger;

/**
 * Restores the received launcher layout during setup: once setup reports the desktop ready, the
 * launcher is asked to restore from the layout file; when it reports the restore finished, the
 * file is removed and this receiver unregisters itself.
 */
public class LauncherReceiver extends BroadcastReceiver {
    private static final String TAG = "LauncherReceiver";
    private final String layoutPath;

    public LauncherReceiver(String layoutPath) {
        this.layoutPath = layoutPath;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        Logger.info(TAG, "onReceive " + action);
        if ("com.meizu.setup.intent.desktop.complete".equals(action)) {
            Intent restore = new Intent("com.meizu.flyme.local.restore");
            restore.putExtra("restorepath", layoutPath);
            context.sendBroadcast(restore);
        } else if ("com.meizu.flyme.local.restore.finished".equals(action)) {
            new File(layoutPath).delete();
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                Logger.warn(TAG, e.toString());
            }
        }
    }
}
