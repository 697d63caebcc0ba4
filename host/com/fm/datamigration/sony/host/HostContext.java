package com.fm.datamigration.sony.host;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The phone's part of bindService: as Android would, it creates the app's own service before the
 * binding reaches it, and ends a service that nobody started once its last binding goes.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Phone.current.bindingService(intent, connection);
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        super.unbindService(connection);
        Phone.current.unboundService(connection);
    }
}
