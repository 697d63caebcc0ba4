/*
 * Wraps a remote Wi-Fi and hotspot helper service behind a single shared client. getInstance
 * builds that client, and its constructor creates a ServiceConnection and binds to a fixed
 * component with BIND_AUTO_CREATE. The binder proxy arrives later, in onServiceConnected, and is
 * stored in assistant, which each public method checks before forwarding its call. Asynchronous
 * remote operations hand the service a MainThreadListener, which reposts the result onto the main
 * looper before calling an ActionCallback. unbind releases the binding and clears the shared
 * instance so that a later getInstance binds afresh.
 */
package app.hotspot;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.List;

import jp.co.sony.mc.mlc.flyme.helper.IActionListener;
import jp.co.sony.mc.mlc.flyme.helper.IAssistantManager;
import app.util.Logger;

/**
 * Client for the assistant service, reached through a bound binder. Every call returns a fallback
 * (false, null, -1 or nothing; forgetNetworkAsync tells its callback of the failure) when the
 * service is not connected yet or the remote call throws.
 */
public class WifiAssistantClient {
    private final String tag = WifiAssistantClient.class.getSimpleName();
    /**
     * Created once in initConnection and passed to both bindService and unbindService, so both
     * calls refer to the same connection.
     */
    private ServiceConnection connection = null;
    /**
     * Stays null until onServiceConnected runs, so calls made right after getInstance fall back.
     */
    private IAssistantManager assistant = null;
    /**
     * Holds the result of bindService, that is whether the bind request was accepted, not whether
     * the proxy has arrived.
     */
    private boolean bound = false;
    private static volatile WifiAssistantClient instance;

    /**
     * Application context, so the singleton holds no reference to an activity.
     */
    private Context context;

    /**
     * Binder callbacks run on a binder thread. This stub reposts each result to the handler's
     * looper, so the ActionCallback runs on that looper's thread.
     */
    public class MainThreadListener extends IActionListener.Stub {
        private final String action;
        private final Handler handler;
        private final ActionCallback callback;

        MainThreadListener(String action, Looper looper, ActionCallback callback) {
            this.action = action;
            this.handler = new Handler(looper);
            this.callback = callback;
        }

        private void dispatchFailure(int failureReason) {
            callback.onFailure(failureReason);
        }

        @Override
        public void onFailure(final int failureReason) {
            handler.post(
                    () -> {
                        dispatchFailure(failureReason);
                    });
        }

        @Override
        public void onSuccess() {
            handler.post(callback::onSuccess);
        }
    }

    /**
     * Binds as soon as it is built, using the application context.
     */
    private WifiAssistantClient(Context context) {
        this.context = context.getApplicationContext();
        init(this.context);
    }

    private void bindService(Context context) {
        try {
            Intent intent = new Intent();
            // The target is named explicitly by package and class, so the intent resolves to this
            // one service.
            intent.setComponent(new ComponentName("jp.co.sony.mc.mlc.flyme.helper",
                    "jp.co.sony.mc.mlc.flyme.helper.AssistantManagerService"));
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            Logger.info(tag, "bound bindService: " + bound);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Double-checked locking on the volatile field. Inside the lock, an instance whose bind was
     * not accepted is replaced by a new one, which tries to bind again.
     */
    public static WifiAssistantClient getInstance(Context context) {
        if (instance == null) {
            synchronized (WifiAssistantClient.class) {
                if (instance == null)
                    instance = new WifiAssistantClient(context);
                else if (instance != null && !instance.bound)
                    instance = new WifiAssistantClient(context);
            }
        }
        return instance;
    }

    private void init(Context context) {
        initConnection();
        bind(context);
    }

    /**
     * Does nothing unless a bind was accepted. Clearing instance makes the next getInstance create
     * and bind a new client.
     */
    public void unbind(Context context) {
        if (bound) {
            try {
                Logger.info(tag, "unbindSoftApService");
                // Unbinds through the stored application context, the same one used to bind.
                this.context.unbindService(connection);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            bound = false;
            instance = null;
        }
    }

    /**
     * Skips the request when a bind has already been accepted, so repeated calls don't bind twice.
     */
    public void bind(Context context) {
        if (!bound)
            bindService(context);
        else
            Logger.info(tag, "has already bound bindService");
    }

    public boolean isWriteSmsOpsEnabled() {
        Logger.info(tag, "checkOpsWriteSMSEnable.");
        if (assistant != null) {
            try {
                return assistant.checkOpsWriteSMSEnable();
            } catch (RemoteException ex) {
                ex.printStackTrace();
                return false;
            }
        } else {
            logServiceUnavailable("checkOpsWriteSMSEnable");
            return false;
        }
    }

    public boolean isWriteSmsPermissionEnabled() {
        Logger.info(tag, "checkPermissionWriteSMSEnable.");
        if (assistant != null) {
            try {
                return assistant.checkPermissionWriteSMSEnable();
            } catch (RemoteException ex) {
                ex.printStackTrace();
                // On a remote failure this requests a new binding before returning false.
                bindService(context);
            }
            return false;
        }
        logServiceUnavailable("checkPermissionWriteSMSEnable");
        return false;
    }

    public void connectWifi(WifiConfiguration wifiConfiguration) {
        Logger.info(tag, "connectWifi.");
        if (assistant != null) {
            try {
                // Results are only logged; the caller gets no outcome.
                assistant.connectWifi(wifiConfiguration, new MainThreadListener("connect", Looper.getMainLooper(),
                        new ActionCallback() {
                            @Override
                            public void onFailure(int failureReason) {
                                Logger.info(tag, "connectWifi    onFailure ");
                            }

                            @Override
                            public void onSuccess() {
                                Logger.info(tag, "connectWifi    onSuccess ");
                            }
                        }));
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            logServiceUnavailable("connectWifi");
        }
    }

    /**
     * When the service is missing or the call throws, actionCallback.onFailure(0) runs at once on
     * the calling thread. The listener's results, by contrast, arrive later on the main looper.
     */
    public void forgetNetworkAsync(int networkId, ActionCallback actionCallback) {
        Logger.info(tag, " forgetWifi. networkId: " + networkId);
        if (assistant != null) {
            try {
                assistant.forget(networkId, new MainThreadListener("forget", Looper.getMainLooper(), actionCallback));
            } catch (RemoteException ex) {
                ex.printStackTrace();
                // 0: WifiManager's ActionListener reason ERROR
                actionCallback.onFailure(0);
            }
        } else {
            logServiceUnavailable("forgetWifi");
            actionCallback.onFailure(0);
        }

    }

    /**
     * Returns null both when the service is not connected and when the remote call fails.
     */
    public List<WifiConfiguration> getConfiguredNetworks() {
        Logger.info(tag, "getConfiguredNetworks.");
        if (assistant != null) {
            try {
                return assistant.getSavedWifiList();
            } catch (RemoteException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        logServiceUnavailable("getConfiguredNetworks");
        return null;
    }

    /**
     * Returns -1 when the service is not connected, when the connection info is null, or when the
     * remote call fails.
     */
    public int getCurrentNetworkId() {
        Logger.info(tag, " getCurNetworkId.");
        if (assistant != null) {
            try {
                WifiInfo wifiInfo = assistant.getConnectionInfo();
                if (wifiInfo != null)
                    return wifiInfo.getNetworkId();
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            logServiceUnavailable("getCurNetworkId");
        }
        return -1;
    }

    public SoftApConfiguration getSoftApConfiguration() {
        Logger.info(tag, "getSoftApConfiguration.");
        if (assistant != null) {
            try {
                return assistant.getSoftApConfiguration();
            } catch (RemoteException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        logServiceUnavailable("getSoftApConfiguration");
        return null;
    }

    /**
     * A remote failure falls through to the shared false return.
     */
    public boolean isWifiApEnabled() {
        Logger.info(tag, " getWifiApEnabled.");
        if (assistant != null) {
            try {
                return assistant.isWifiApEnabled();
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            logServiceUnavailable("getWifiApEnabled");
        }
        return false;
    }

    public void installApp(String appPath) {
        Logger.info(tag, "installApp.");
        if (assistant != null) {
            try {
                assistant.installApk(appPath);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            logServiceUnavailable("installApp");
        }
    }

    public void requestWriteSmsPerm(boolean grantPermission) {
        Logger.info(tag, "requestWriteSmsPerm: " + grantPermission);
        if (assistant != null) {
            try {
                assistant.requireWriteSMSOps(grantPermission);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            logServiceUnavailable("requestWriteSmsPerm");
        }
    }

    /**
     * The result is the service's addNetWork answer, or false on any failure.
     */
    public boolean setConfiguredNetwork(WifiConfiguration wifiConfiguration) {
        Logger.info(tag, "setConfiguredNetwork.");
        if (assistant != null) {
            try {
                return assistant.addNetWork(wifiConfiguration);
            } catch (RemoteException ex) {
                ex.printStackTrace();
                return false;
            }
        }
        logServiceUnavailable("setConfiguredNetwork");
        return false;
    }

    public void setSoftApConfiguration(SoftApConfiguration softApConfiguration) {
        Logger.info(tag, "setSoftApConfiguration: " + softApConfiguration);
        if (assistant != null) {
            // A null configuration is logged and skipped, so it is never sent to the service.
            if (softApConfiguration == null) {
                Logger.info(tag, "while setSoftApConfiguration. SoftApConfiguration is null");
                return;
            }
            try {
                assistant.setSoftApConfiguration(softApConfiguration);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            logServiceUnavailable("setSoftApConfiguration");
        }
    }

    public void setSoftApCredentials(String name, String password) {
        Logger.info(tag, "setSoftApConfiguration by ssid: " + name);
        if (assistant != null) {
            try {
                assistant.setSoftApConfigurationBySsidAndPass(name, password);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            logServiceUnavailable("setSoftApConfigurationBySsidAndPass");
        }
    }

    /**
     * Applies the configuration first, then starts or stops tethering. With a null configuration,
     * setSoftApConfiguration returns without sending anything, and tethering still switches using
     * whatever the service already holds.
     */
    public void setSoftApEnabled(SoftApConfiguration softApConfiguration, boolean enabled) {
        Logger.info(tag, "setSoftApEnabled: " + enabled);
        if (assistant != null) {
            try {
                // This nested call does its own null check and catches its own remote failures, so
                // a failure here doesn't stop the tethering step.
                setSoftApConfiguration(softApConfiguration);
                if (enabled) {
                    Logger.info(tag, " startTethering");
                    assistant.startTehering();
                } else {
                    Logger.info(tag, " stopTethering");
                    assistant.stopTehering();
                }
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            logServiceUnavailable("setSoftApEnabled");
        }
    }

    /**
     * Returns the service's answer, or false if the service is not connected or the call throws.
     */
    public boolean setWifiEnabled(boolean enabled) {
        Logger.info(tag, "setWifiEnabled: " + enabled);
        if (assistant != null) {
            try {
                return assistant.setWifiEnabled(enabled);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            logServiceUnavailable("setWifiEnabled");
        }
        return false;
    }

    public void stopTethering() {
        Logger.info(tag, "stopTethering.");
        if (assistant != null) {
            try {
                assistant.stopTehering();
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            logServiceUnavailable("stopTethering");
        }
    }

    /**
     * Must run before bind, because bindService passes this connection.
     */
    private void initConnection() {
        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.info(tag, "onServiceDisconnected  " + name.toString());
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Converts the raw binder into the typed proxy that every public method uses.
                assistant = IAssistantManager.Stub.asInterface(service);
                Logger.info(tag, "onServiceConnected  " + assistant);
            }
        };
    }

    /**
     * One shared error log line for each public method whose call was skipped because assistant is
     * null.
     */
    private void logServiceUnavailable(String method) {
        Logger.error(tag, "while " + method + ". softAssistantManager is null, bindService fail");
    }

    /**
     * Fire-and-forget version of forgetNetworkAsync: both outcomes are only logged with the
     * network id and, on failure, the reason code.
     */
    public void forgetNetwork(int networkId) {
        forgetNetworkAsync(networkId, new ActionCallback() {
            @Override
            public void onFailure(int failureReason) {
                Logger.info(tag, "networkId: " + networkId + " forget onFailure, reason code: " + failureReason);
            }

            @Override
            public void onSuccess() {
                Logger.info(tag, "networkId: " + networkId + " forget onSuccess ");
            }
        });
    }
}
