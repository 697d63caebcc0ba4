// Stand-in for the Sony helper app's AIDL interface jp.co.sony.mc.mlc.flyme.helper.IAssistantManager.
package jp.co.sony.mc.mlc.flyme.helper;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * The helper app's privileged Wi-Fi, soft AP, install and SMS-op service, in the form the AIDL
 * tool generates. Only the methods that app.hotspot.WifiAssistantClient calls are declared.
 */
public interface IAssistantManager extends IInterface {
    boolean checkOpsWriteSMSEnable() throws RemoteException;
    boolean checkPermissionWriteSMSEnable() throws RemoteException;
    void requireWriteSMSOps(boolean grant) throws RemoteException;
    void connectWifi(WifiConfiguration config, IActionListener listener) throws RemoteException;
    void forget(int networkId, IActionListener listener) throws RemoteException;
    boolean addNetWork(WifiConfiguration config) throws RemoteException;
    List<WifiConfiguration> getSavedWifiList() throws RemoteException;
    WifiInfo getConnectionInfo() throws RemoteException;
    SoftApConfiguration getSoftApConfiguration() throws RemoteException;
    void setSoftApConfiguration(SoftApConfiguration config) throws RemoteException;
    void setSoftApConfigurationBySsidAndPass(String ssid, String passphrase) throws RemoteException;
    boolean isWifiApEnabled() throws RemoteException;
    void startTehering() throws RemoteException;
    void stopTehering() throws RemoteException;
    boolean setWifiEnabled(boolean enabled) throws RemoteException;
    void installApk(String apkPath) throws RemoteException;

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements IAssistantManager {
        private static final String DESCRIPTOR = "jp.co.sony.mc.mlc.flyme.helper.IAssistantManager";
        static final int TRANSACTION_checkOpsWriteSMSEnable = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_checkPermissionWriteSMSEnable = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_requireWriteSMSOps = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_connectWifi = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_forget = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_addNetWork = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getSavedWifiList = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getConnectionInfo = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getSoftApConfiguration = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setSoftApConfiguration = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setSoftApConfigurationBySsidAndPass = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_isWifiApEnabled = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_startTehering = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_stopTehering = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_setWifiEnabled = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_installApk = IBinder.FIRST_CALL_TRANSACTION + 15;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Casts an IBinder into this interface, making a proxy when the binder is remote. */
        public static IAssistantManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAssistantManager) {
                return (IAssistantManager) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_checkOpsWriteSMSEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = checkOpsWriteSMSEnable();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_checkPermissionWriteSMSEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = checkPermissionWriteSMSEnable();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_requireWriteSMSOps: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean grant = data.readInt() != 0;
                    requireWriteSMSOps(grant);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_connectWifi: {
                    data.enforceInterface(DESCRIPTOR);
                    WifiConfiguration config = data.readInt() != 0 ? WifiConfiguration.CREATOR.createFromParcel(data) : null;
                    IActionListener listener = IActionListener.Stub.asInterface(data.readStrongBinder());
                    connectWifi(config, listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_forget: {
                    data.enforceInterface(DESCRIPTOR);
                    int networkId = data.readInt();
                    IActionListener listener = IActionListener.Stub.asInterface(data.readStrongBinder());
                    forget(networkId, listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addNetWork: {
                    data.enforceInterface(DESCRIPTOR);
                    WifiConfiguration config = data.readInt() != 0 ? WifiConfiguration.CREATOR.createFromParcel(data) : null;
                    boolean result = addNetWork(config);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getSavedWifiList: {
                    data.enforceInterface(DESCRIPTOR);
                    List<WifiConfiguration> result = getSavedWifiList();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_getConnectionInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    WifiInfo result = getConnectionInfo();
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getSoftApConfiguration: {
                    data.enforceInterface(DESCRIPTOR);
                    SoftApConfiguration result = getSoftApConfiguration();
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setSoftApConfiguration: {
                    data.enforceInterface(DESCRIPTOR);
                    SoftApConfiguration config = data.readInt() != 0 ? SoftApConfiguration.CREATOR.createFromParcel(data) : null;
                    setSoftApConfiguration(config);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSoftApConfigurationBySsidAndPass: {
                    data.enforceInterface(DESCRIPTOR);
                    String ssid = data.readString();
                    String passphrase = data.readString();
                    setSoftApConfigurationBySsidAndPass(ssid, passphrase);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isWifiApEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isWifiApEnabled();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_startTehering: {
                    data.enforceInterface(DESCRIPTOR);
                    startTehering();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopTehering: {
                    data.enforceInterface(DESCRIPTOR);
                    stopTehering();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setWifiEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean enabled = data.readInt() != 0;
                    boolean result = setWifiEnabled(enabled);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_installApk: {
                    data.enforceInterface(DESCRIPTOR);
                    String apkPath = data.readString();
                    installApk(apkPath);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAssistantManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean checkOpsWriteSMSEnable() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_checkOpsWriteSMSEnable, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean checkPermissionWriteSMSEnable() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_checkPermissionWriteSMSEnable, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requireWriteSMSOps(boolean grant) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(grant ? 1 : 0);
                    remote.transact(TRANSACTION_requireWriteSMSOps, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void connectWifi(WifiConfiguration config, IActionListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (config != null) {
                        data.writeInt(1);
                        config.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_connectWifi, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void forget(int networkId, IActionListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(networkId);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_forget, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean addNetWork(WifiConfiguration config) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (config != null) {
                        data.writeInt(1);
                        config.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_addNetWork, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<WifiConfiguration> getSavedWifiList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getSavedWifiList, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(WifiConfiguration.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public WifiInfo getConnectionInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getConnectionInfo, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? WifiInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public SoftApConfiguration getSoftApConfiguration() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getSoftApConfiguration, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? SoftApConfiguration.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setSoftApConfiguration(SoftApConfiguration config) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (config != null) {
                        data.writeInt(1);
                        config.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_setSoftApConfiguration, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setSoftApConfigurationBySsidAndPass(String ssid, String passphrase) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(ssid);
                    data.writeString(passphrase);
                    remote.transact(TRANSACTION_setSoftApConfigurationBySsidAndPass, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isWifiApEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isWifiApEnabled, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startTehering() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_startTehering, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopTehering() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_stopTehering, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setWifiEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enabled ? 1 : 0);
                    remote.transact(TRANSACTION_setWifiEnabled, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void installApk(String apkPath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(apkPath);
                    remote.transact(TRANSACTION_installApk, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
