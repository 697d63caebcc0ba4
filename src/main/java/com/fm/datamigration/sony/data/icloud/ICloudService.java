package com.fm.datamigration.sony.data.icloud;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.util.Logger;

/**
 * Bound by the iCloud import workers for as long as they run, so that the process and the import
 * stay alive while contacts and photos are being imported.
 */
public class ICloudService extends Service {

    private final IBinder binder = new ICloudBinder();

    /**
     * Binder handed to the workers; it gives access to the service itself.
     */
    public class ICloudBinder extends Binder {
        ICloudService getService() {
            return ICloudService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("ICloudService", "onBind");
        return binder;
    }
}
