/*
 * Holds process-wide migration session settings in one lazily created instance: remote device
 * identity, session id, role, mode, progress, timeout, protocol version and an enabled flag.
 * Callers read and write the fields through plain accessors. reset puts back only the session id,
 * remote IMEI, role and status message.
 */
package app.migration;

import android.content.Context;

public final class MigrationConfig {
    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built instance that
     * was published inside the lock.
     */
    private static volatile MigrationConfig instance = null;
    private Context appContext = null;
    /**
     * reset restores this same default of 2.
     */
    private int role = 2;

    private int progress = 0;
    /**
     * Stays at Long.MAX_VALUE until setTimeoutMillis is called.
     */
    private long timeoutMillis = Long.MAX_VALUE;

    private String remoteDevice = null;
    private String remoteName;
    private String remoteImei = null;
    private boolean remoteIsMeizu = true;
    private String sessionId = null;
    private String statusMessage;

    private int mode = 0;
    private int protocolVersion = 21;

    private boolean enabled;

    private static Object lock = new Object();
    private int retryCount = 0;

    /**
     * Double-checked locking: only the first call constructs the instance, and the context passed
     * then is the one kept. Later calls ignore their argument.
     */
    public static MigrationConfig getInstance(Context context) {
        if (MigrationConfig.instance == null) {
            synchronized (lock) {
                if (MigrationConfig.instance == null) {
                    MigrationConfig.instance = new MigrationConfig(context);
                }
            }
        }
        return MigrationConfig.instance;
    }

    private MigrationConfig(Context context) {
        // Keeps the application context, so the singleton holds no reference to the caller's
        // activity or service.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Clears the session id and remote IMEI, sets role back to 2 and the status message to an
     * empty string. Remote name, device, mode, progress, timeout, protocol version and the enabled
     * flag keep their values.
     */
    public void reset() {
        this.sessionId = null;
        this.remoteImei = null;
        this.role = 2;
        this.statusMessage = "";
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRemoteImei(String remoteImei) {
        this.remoteImei = remoteImei;
    }

    public void setRemoteMeizu(boolean isMeizu) {
        this.remoteIsMeizu = isMeizu;
    }

    public void setRemoteDevice(String remoteDevice) {
        this.remoteDevice = remoteDevice;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setProtocolVersion(int version) {
        this.protocolVersion = version;
    }

    public long getTimeoutMillis() {
        return this.timeoutMillis;
    }

    public String getRemoteName() {
        return this.remoteName;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getRemoteImei() {
        return this.remoteImei;
    }

    public boolean isRemoteMeizu() {
        return this.remoteIsMeizu;
    }

    public String getRemoteDevice() {
        return this.remoteDevice;
    }

    public int getMode() {
        return this.mode;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public int getProgress() {
        return this.progress;
    }

    public int getRole() {
        return this.role;
    }

    public int getProtocolVersion() {
        return this.protocolVersion;
    }
}
