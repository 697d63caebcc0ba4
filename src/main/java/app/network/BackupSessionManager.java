package app.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.fm.datamigration.sony.data.MigrationData;

import app.migration.MigrationConfig;

/**
 * Keeps what one migration session knows about both ends: the local capabilities that go out in
 * the protocol header (getHeaderBuilder), and the peer's header once it has arrived. The several
 * getters (getRemoteDevice, getRemoteInfo, getPeerInfo, getSessionInfo, getSession,
 * getConnectionInfo) are views on that one parsed peer header.
 */
public class BackupSessionManager {
    /** Boolean: this end can bring up a 5 GHz soft AP. */
    public static final int KEY_SUPPORT_5G = 263;
    /** Boolean: this end reads app data folders sent as tar streams directly. */
    public static final int KEY_DIRECT_COPY = 264;
    /** Integer: app version, major << 16 | minor << 8 | patch. */
    public static final int KEY_APP_VERSION = 1028;
    /** Integer: tar entry format version this end writes. */
    public static final int KEY_TAR_VERSION = 1029;
    /** String: Build.MANUFACTURER. */
    public static final int KEY_MANUFACTURER = 1797;

    /** Tar entry format this app writes (see MigrationItemFactory.flipMode). */
    private static final int TAR_VERSION = 2;

    private static volatile BackupSessionManager instance;

    private final Context context;
    private WlanMessage remoteHeader;
    private WlanMessage receiverHeader;
    private Boolean remoteTransMode;
    private boolean remoteSetup;
    private boolean support5gSoftAp;
    private boolean use5GHz;

    private final RemoteDevice remoteDevice = new RemoteDevice();
    private final RemoteInfo remoteInfo = new RemoteInfo();
    private final SessionInfo sessionInfo = new SessionInfo();
    private final Session session = new Session();
    private final ConnectionInfo connectionInfo = new ConnectionInfo();

    public static BackupSessionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BackupSessionManager.class) {
                if (instance == null) {
                    instance = new BackupSessionManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private BackupSessionManager(Context context) {
        this.context = context;
    }

    /** Forgets the peer; local settings (5G support) stay. */
    public synchronized void reset() {
        remoteHeader = null;
        receiverHeader = null;
        remoteTransMode = null;
        remoteSetup = false;
        use5GHz = false;
    }

    public HeaderBuilder getHeaderBuilder() {
        return new HeaderBuilder();
    }

    /**
     * Key 257 of the protocol header: true for a normal session, false when this end runs a
     * continued (retransmission) session.
     */
    public Boolean isNormalSession() {
        return MigrationData.getInstance(context).getStatus() != 2;
    }

    public synchronized void setRemoteHeader(WlanMessage header) {
        this.remoteHeader = header;
    }

    public synchronized void setReceiverHeader(WlanMessage header) {
        this.receiverHeader = header;
    }

    public synchronized void setRemoteTransMode(Boolean transMode) {
        this.remoteTransMode = transMode;
    }

    public synchronized void setRemoteSetup(boolean remoteSetup) {
        this.remoteSetup = remoteSetup;
    }

    public synchronized boolean isRemoteSetup() {
        return remoteSetup;
    }

    public synchronized void setSupport5gSoftAp(boolean support) {
        this.support5gSoftAp = support;
    }

    public synchronized void setUse5GHz(boolean use5GHz) {
        this.use5GHz = use5GHz;
    }

    /** True when the hotspot was made on 5 GHz or the joined network is a 5 GHz one. */
    public synchronized boolean isUsing5G() {
        if (use5GHz) {
            return true;
        }
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
            return info != null && info.getFrequency() > 4900;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Non-zero while the app's self-update exchange runs (role 0 or 1; role 2 is a normal
     * migration).
     */
    public int getUpdateStatus() {
        int role = MigrationConfig.getInstance(context).getRole();
        return (role == 0 || role == 1) ? 1 : 0;
    }

    /**
     * How the two app versions compare once the peer's header came: 1 when the peer's app is newer
     * (this phone takes the peer's app), 2 when this app is newer (this phone sends its app), 0
     * when they match or the peer's version is unknown.
     */
    public int getStatus() {
        int remote = remoteInfo.getVersion();
        int local = getLocalVersion();
        if (remote == 0 || local == 0 || remote == local) {
            return 0;
        }
        return remote > local ? 1 : 2;
    }

    /** 0 for a normal session, otherwise the self-update session. */
    public int getSessionType() {
        return getUpdateStatus();
    }

    /**
     * Whether an item type can go to this peer: the launcher layout (65795) only to a phone of the
     * same maker.
     */
    public boolean isTypeEnabled(int itemType) {
        if (itemType == 65795) {
            return sessionInfo.getManufacturer() == 1;
        }
        return true;
    }

    /** Local package check. */
    public boolean hasPackage(String packageName) {
        return isPackageInstalled(packageName);
    }

    public boolean isPackageInstalled(String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The receiver's package flags, key 775 of its protocol header (email 1, input 2, account 4). */
    public synchronized boolean hasRemotePackage(String packageName) {
        WlanMessage header = receiverHeader != null ? receiverHeader : remoteHeader;
        if (header == null) {
            return false;
        }
        Object flags = header.get(775);
        if (!(flags instanceof Integer)) {
            return false;
        }
        int bit = packageFlag(packageName);
        return bit != 0 && (((Integer) flags) & bit) != 0;
    }

    static int packageFlag(String packageName) {
        if ("com.android.email".equals(packageName)) {
            return 1;
        }
        if ("com.meizu.flyme.input".equals(packageName)) {
            return 2;
        }
        if ("com.meizu.account".equals(packageName)) {
            return 4;
        }
        return 0;
    }

    /** The peer's value for a key, or null before its header came. */
    private synchronized Object remote(int key) {
        return remoteHeader != null ? remoteHeader.get(key) : null;
    }

    /**
     * Capacity a settings item needs on the peer: the Android level of this phone, since settings
     * go only to a phone at the same level or newer.
     */
    public int getRequiredCapacity(int itemType) {
        return Build.VERSION.SDK_INT;
    }

    /** The app version that first supports a feature; features are named by that version. */
    public int getSupportVersion(int version) {
        return version;
    }

    public RemoteDevice getRemoteDevice() {
        return remoteDevice;
    }

    public RemoteInfo getRemoteInfo() {
        return remoteInfo;
    }

    public RemoteDevice getPeerInfo() {
        return remoteDevice;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public Session getSession() {
        return session;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    /** This app's version as major << 16 | minor << 8 | patch, from its version name. */
    int getLocalVersion() {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (name != null) {
                String[] parts = name.split("\\.");
                int v = 0;
                for (int i = 0; i < 3; i++) {
                    int part = 0;
                    if (i < parts.length) {
                        try {
                            part = Integer.parseInt(parts[i].replaceAll("[^0-9].*$", ""));
                        } catch (NumberFormatException e) {
                            part = 0;
                        }
                    }
                    v = (v << 8) | (part & 0xFF);
                }
                return v;
            }
        } catch (Exception e) {
            // unknown version
        }
        return 0;
    }

    /** Builds the local capability part of the protocol header. */
    public class HeaderBuilder {
        public WlanMessage build() {
            WlanMessage header = new WlanMessage();
            header.put(KEY_SUPPORT_5G, support5gSoftAp);
            header.put(KEY_DIRECT_COPY, true);
            header.put(KEY_APP_VERSION, getLocalVersion());
            header.put(KEY_TAR_VERSION, TAR_VERSION);
            header.put(KEY_MANUFACTURER, Build.MANUFACTURER);
            return header;
        }
    }

    /** The peer as its header describes it. */
    public class RemoteDevice {
        /** Tar entry version the peer writes; 0 before its header came. */
        public int getVersion() {
            Object v = remote(KEY_TAR_VERSION);
            return v instanceof Integer ? (Integer) v : 0;
        }

        public boolean isSupport5G() {
            return Boolean.TRUE.equals(remote(KEY_SUPPORT_5G));
        }

        public boolean supportsDirectCopy() {
            return Boolean.TRUE.equals(remote(KEY_DIRECT_COPY));
        }

        /** The peer's Android level (key 1027). */
        public int getCapacity() {
            Object v = remote(1027);
            return v instanceof Integer ? (Integer) v : 0;
        }
    }

    /** The peer's app. */
    public class RemoteInfo {
        /** The peer's app version (major << 16 | minor << 8 | patch); 0 before its header came. */
        public int getVersion() {
            Object v = remote(KEY_APP_VERSION);
            return v instanceof Integer ? (Integer) v : 0;
        }
    }

    /** Session-wide facts derived from both headers. */
    public class SessionInfo {
        /** 1 normal; 2 when the peer runs a continued (retransmission) session. */
        public int getTransferMode() {
            synchronized (BackupSessionManager.this) {
                return Boolean.FALSE.equals(remoteTransMode) ? 2 : 1;
            }
        }

        /** Larger storage blocks are counted on a fast (5 GHz) link. */
        public boolean isLargeBlockMode() {
            return isUsing5G();
        }

        /** 1 when the peer is made by the same maker as this phone, else 0. */
        public int getManufacturer() {
            Object maker = remote(KEY_MANUFACTURER);
            return maker != null && Build.MANUFACTURER != null
                    && Build.MANUFACTURER.equalsIgnoreCase(maker.toString()) ? 1 : 0;
        }
    }

    /** The current session's mode and state. */
    public class Session {
        /** 1 when the peer is of the same maker. */
        public int getMode() {
            return sessionInfo.getManufacturer();
        }

        /** 0 in a normal session, 1 in the self-update exchange. */
        public int getState() {
            return getUpdateStatus();
        }

        public boolean isSelfUpdated() {
            return getUpdateStatus() != 0;
        }

        /** Received app data folders are used as they are (tar stream), not unpacked. */
        public boolean isSelectMode() {
            return remoteDevice.supportsDirectCopy();
        }
    }

    public class ConnectionInfo {
        public boolean is5g() {
            return isUsing5G();
        }
    }
}
