/*
 * Wraps WifiManager and ConnectivityManager calls that the public SDK does not expose, such as the
 * soft-AP state, frequency band, tethering and forgetting or connecting by network id. It reaches
 * them through reflection via ReflectUtils. One process-wide instance is created lazily. Its init
 * first loads hidden framework constants into static fields, so later state comparisons use the
 * platform values, then it binds the two managers from the application context. A static cache
 * keeps the dual-band result and the latest network-request callback, so requestWifiNetwork must
 * run before releaseNetworkRequest can unregister that callback.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.ResultReceiver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class WifiApHelper {
    private static final String TAG = "j0";
    /**
     * These defaults apply until loadConstants replaces each one with the framework value of the
     * same meaning. A constant that cannot be resolved keeps its default.
     */
    public static int apStateDisabled = 11;
    public static int apStateDisabling = 10;
    public static int apStateEnabled = 13;
    public static int apStateEnabling = 12;
    public static int apStateFailed = 14;
    public static int band2GHz = 2;
    public static int band5GHz = 1;
    public static int bandAuto = 0;
    public static String apStateChangedAction = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    public static String countryCodeChangedAction = "android.net.wifi.COUNTRY_CODE_CHANGED";
    public static String extraCountryCode = "country_code";
    public static String extraPreviousWifiState = "previous_wifi_state";
    public static String extraWifiState = "wifi_state";
    /**
     * Passed as the tethering type to startTethering and stopTethering. It is replaced from
     * ConnectivityManager only above M.
     */
    public static int tetheringWifi = 0;
    /**
     * volatile, so that the double-checked read in getInstance never sees a partly built instance.
     */
    private static volatile WifiApHelper instance = null;
    private Context context = null;
    public WifiManager wifiManager = null;
    public ConnectivityManager connectivityManager = null;
    /**
     * Static and shared by every caller. init clears it, and nothing in this class guards it
     * against concurrent access.
     */
    private static HashMap<String, Object> cache = new HashMap<>(3);

    private WifiApHelper(Context context) {
        init(context);
    }

    /**
     * Picks the connect overload by argument: an int network id when config is null, otherwise the
     * WifiConfiguration. The ActionListener is passed as null, so the result is not reported back.
     * Returns false on any reflective failure.
     */
    private boolean connect(WifiConfiguration config, int networkId) {
        try {
            Class<?> actionListenerClass = Class.forName("android.net.wifi.WifiManager$ActionListener");
            Class<?>[] paramTypes = {config == null ? Integer.TYPE : WifiConfiguration.class, actionListenerClass};
            Method connect = this.wifiManager.getClass().getMethod("connect", paramTypes);
            if (config == null) {
                connect.invoke(this.wifiManager, Integer.valueOf(networkId), null);
            } else {
                connect.invoke(this.wifiManager, config, null);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Only the first call builds the instance. Contexts passed on later calls are ignored, and
     * only the application context of the first one is kept.
     */
    public static WifiApHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (WifiApHelper.class) {
                if (instance == null) {
                    instance = new WifiApHelper(context);
                }
            }
        }
        return instance;
    }

    private void init(Context context) {
        // Constants are loaded before the managers are bound, so the statics are set as soon as
        // the first instance exists.
        loadConstants();
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService("wifi");
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService("connectivity");
        // The cache is static, so building the instance wipes any entries stored before it.
        HashMap<String, Object> hashMap = cache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    // Reads the hidden framework constants, keeping the defaults when they cannot be resolved
    private void loadConstants() {
        Object tetheringValue;
        // Each lookup reads a hidden static field of WifiManager. A null result means the field
        // could not be read, and the default is kept.
        Object countryCodeAction = ReflectUtils.getStaticFieldValue(WifiManager.class, "WIFI_COUNTRY_CODE_CHANGED_ACTION");
        if (countryCodeAction != null) {
            countryCodeChangedAction = (String) countryCodeAction;
        }
        Object countryCodeExtra = ReflectUtils.getStaticFieldValue(WifiManager.class, "EXTRA_COUNTRY_CODE");
        if (countryCodeExtra != null) {
            extraCountryCode = (String) countryCodeExtra;
        }
        Object apStateAction = ReflectUtils.getStaticFieldValue(WifiManager.class, "WIFI_AP_STATE_CHANGED_ACTION");
        if (apStateAction != null) {
            apStateChangedAction = (String) apStateAction;
        }
        Object previousStateExtra = ReflectUtils.getStaticFieldValue(WifiManager.class, "EXTRA_PREVIOUS_WIFI_AP_STATE");
        if (previousStateExtra != null) {
            extraPreviousWifiState = (String) previousStateExtra;
        }
        Object disablingValue = ReflectUtils.getStaticFieldValue(WifiManager.class, "WIFI_AP_STATE_DISABLING");
        if (disablingValue != null) {
            apStateDisabling = ((Integer) disablingValue).intValue();
        }
        Object disabledValue = ReflectUtils.getStaticFieldValue(WifiManager.class, "WIFI_AP_STATE_DISABLED");
        if (disabledValue != null) {
            apStateDisabled = ((Integer) disabledValue).intValue();
        }
        Object enablingValue = ReflectUtils.getStaticFieldValue(WifiManager.class, "WIFI_AP_STATE_ENABLING");
        if (enablingValue != null) {
            apStateEnabling = ((Integer) enablingValue).intValue();
        }
        Object enabledValue = ReflectUtils.getStaticFieldValue(WifiManager.class, "WIFI_AP_STATE_ENABLED");
        if (enabledValue != null) {
            apStateEnabled = ((Integer) enabledValue).intValue();
        }
        Object failedValue = ReflectUtils.getStaticFieldValue(WifiManager.class, "WIFI_AP_STATE_FAILED");
        if (failedValue != null) {
            apStateFailed = ((Integer) failedValue).intValue();
        }
        Object bandAutoValue = ReflectUtils.getStaticFieldValue(WifiManager.class, "WIFI_FREQUENCY_BAND_AUTO");
        if (bandAutoValue != null) {
            bandAuto = ((Integer) bandAutoValue).intValue();
        }
        Object band5Value = ReflectUtils.getStaticFieldValue(WifiManager.class, "WIFI_FREQUENCY_BAND_5GHZ");
        if (band5Value != null) {
            band5GHz = ((Integer) band5Value).intValue();
        }
        Object band2Value = ReflectUtils.getStaticFieldValue(WifiManager.class, "WIFI_FREQUENCY_BAND_2GHZ");
        if (band2Value != null) {
            band2GHz = ((Integer) band2Value).intValue();
        }
        // TETHERING_WIFI is read only above M, the same cutoff at which setWifiApEnabled switches
        // to tethering. Otherwise the default 0 is kept.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || (tetheringValue = ReflectUtils.getStaticFieldValue(ConnectivityManager.class, "TETHERING_WIFI")) == null) {
            return;
        }
        tetheringWifi = ((Integer) tetheringValue).intValue();
    }

    /**
     * Calls the hidden forget(int, ActionListener) with a null listener. Failures are logged and
     * otherwise ignored.
     */
    public void forgetNetwork(int netId) {
        Logger.debug(TAG, " forget netId " + netId);
        try {
            Class<?> actionListenerClass = Class.forName("android.net.wifi.WifiManager$ActionListener");
            Class<?>[] paramTypes = {Integer.TYPE, actionListenerClass};
            Method forget = this.wifiManager.getClass().getMethod("forget", paramTypes);
            forget.invoke(this.wifiManager, Integer.valueOf(netId), null);
        } catch (Exception e) {
            Logger.debug(TAG, e.toString());
        }
    }

    public String getCountryCode() {
        // Above API 29 the hidden getter is skipped, and the value always comes from the fallback
        // below.
        String code = SystemUtils.isApiAbove29() ? null : (String) ReflectUtils.invokeNoArgs(this.wifiManager, "getCountryCode");
        if (code == null) {
            // The fallback returns "cn" unless the cache holds an entry under the extraCountryCode
            // key. At API 23 or below no fallback is used, so null can come back.
            if (SystemUtils.isApiAbove23()) {
                code = (String) cache.getOrDefault(extraCountryCode, "cn");
            }
            Logger.debug(TAG, "get Country Code from cache code : " + code);
        }
        return code;
    }

    /**
     * Returns -1 when either the manager or the connection info is missing, so -1 stands for no
     * current network.
     */
    public int getCurrentNetworkId() {
        WifiManager wifiManager = this.wifiManager;
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                Logger.debug(TAG, " getCurNetworkId " + wifiInfo);
                return wifiInfo.getNetworkId();
            }
            return -1;
        }
        return -1;
    }

    public int getFrequencyBand() {
        // Above API 28 the hidden getter is not tried, and bandAuto is always reported.
        if (SystemUtils.isApiAbove28()) {
            Logger.debug(TAG, "isBiggerThanQ getFrequencyBand return WIFI_FREQUENCY_BAND_AUTO");
            return bandAuto;
        }
        // A null result means the reflective call failed, which is also treated as bandAuto.
        Object result = ReflectUtils.invokeNoArgs(this.wifiManager, "getFrequencyBand");
        if (result == null) {
            return bandAuto;
        }
        return ((Integer) result).intValue();
    }

    public int getWifiApState() {
        Object result = ReflectUtils.invokeNoArgs(this.wifiManager, "getWifiApState");
        // A failed reflective call is reported as apStateFailed, so a caller cannot tell it apart
        // from a real failed state.
        return result != null ? ((Integer) result).intValue() : apStateFailed;
    }

    public boolean isDualBandSupported() {
        Boolean res = (Boolean) cache.get("KEY_ISDUALBANDSUPPORTED");
        if (res == null) {
            res = (Boolean) ReflectUtils.invokeNoArgs(this.wifiManager, "isDualBandSupported");
            // Only a non-null answer is cached. A failed lookup returns false and is tried again
            // on the next call.
            if (res == null) {
                return false;
            }
            cache.put("KEY_ISDUALBANDSUPPORTED", res);
        }
        return res.booleanValue();
    }

    @SuppressLint({"NewApi"})
    public void requestWifiNetwork(ConnectivityManager cm, String ssid, String passphrase, ConnectivityManager.NetworkCallback callback) {
        // Builds a request for one named WPA2 network through WifiNetworkSpecifier, which exists
        // only from API 29. The lint warning is suppressed, so callers must check the API level
        // themselves.
        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(passphrase).build();
        // Drops the internet capability along with the default not-metered, not-VPN, foreground,
        // not-congested, not-suspended and not-roaming capabilities. A local access point with no
        // internet or with any of these conditions can still satisfy the request.
        NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
                .setNetworkSpecifier(specifier).build();
        // Only the latest callback is kept. A second request replaces the stored callback before
        // releaseNetworkRequest can unregister the first.
        if (cache != null) {
            cache.put("KEY_REQUEST_NETWORK_CALLBACK", callback);
        }
        cm.requestNetwork(request, callback);
    }

    /**
     * Calls the hidden setFrequencyBand(int, boolean). Its result and any failure are not reported
     * back.
     */
    public void setFrequencyBand(int band, boolean set) {
        Class<?>[] paramTypes = {Integer.TYPE, Boolean.TYPE};
        ReflectUtils.invokeMethod(this.wifiManager, "setFrequencyBand", paramTypes, Integer.valueOf(band), Boolean.valueOf(set));
    }

    /**
     * Returns the Boolean from the hidden setter, or false when the config is null or the call
     * fails.
     */
    public boolean setWifiApConfiguration(WifiConfiguration wifiConfiguration) {
        if (wifiConfiguration == null) {
            Logger.debug(TAG, " setWifiApConfiguration wificonfig null");
            return false;
        }
        Class<?>[] paramTypes = {WifiConfiguration.class};
        Object result = ReflectUtils.invokeMethod(this.wifiManager, "setWifiApConfiguration", paramTypes, wifiConfiguration);
        if (result != null) {
            return ((Boolean) result).booleanValue();
        }
        return false;
    }

    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        // Above M the AP is switched through tethering instead of the hidden setWifiApEnabled. The
        // config is stored first, so tethering starts with it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (config != null) {
                setWifiApConfiguration(config);
            }
            if (enabled) {
                startTethering(tetheringWifi, true);
            } else {
                stopTethering(tetheringWifi);
            }
            // On the tethering path this returns true whether or not the configuration save or the
            // tethering call worked.
            return true;
        }
        Class<?>[] paramTypes = {WifiConfiguration.class, Boolean.TYPE};
        Object result = ReflectUtils.invokeMethod(this.wifiManager, "setWifiApEnabled", paramTypes, config, Boolean.valueOf(enabled));
        if (result != null) {
            return ((Boolean) result).booleanValue();
        }
        return false;
    }

    public void startTethering(int type, boolean showProvisioningUi) {
        // A ResultReceiver built with a null Handler. The tethering result it receives is not read
        // anywhere in this class.
        ResultReceiver result = new ResultReceiver(null);
        Object iConnectivityManager = null;
        try {
            // Reads the private mService field of ConnectivityManager to reach its binder
            // interface directly. If the field cannot be read, this method logs and returns
            // without starting anything.
            Field connectMngField = Class.forName(this.connectivityManager.getClass().getName()).getDeclaredField("mService");
            connectMngField.setAccessible(true);
            iConnectivityManager = connectMngField.get(this.connectivityManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (iConnectivityManager == null) {
            Logger.debug("WifiManagerUtils", "iConnectivityManager " + iConnectivityManager);
            return;
        }
        // From the level that isApiAbove25 checks, the interface method also takes the caller's
        // package name, so the four-argument signature is used. Older releases use the
        // three-argument form.
        if (SystemUtils.isApiAbove25()) {
            Logger.debug(TAG, " >= android 8.0, startTethering  use iConnectivityManager");
            ReflectUtils.invokeMethod(iConnectivityManager, "startTethering", new Class[]{Integer.TYPE, ResultReceiver.class, Boolean.TYPE, String.class}, Integer.valueOf(type), result, Boolean.valueOf(showProvisioningUi), this.context.getPackageName());
            return;
        }
        Logger.debug(TAG, "startTethering  use iConnectivityManager");
        ReflectUtils.invokeMethod(iConnectivityManager, "startTethering", new Class[]{Integer.TYPE, ResultReceiver.class, Boolean.TYPE}, Integer.valueOf(type), result, Boolean.valueOf(showProvisioningUi));
    }

    /**
     * Unlike startTethering, this calls stopTethering on ConnectivityManager itself, not on its
     * binder interface.
     */
    public void stopTethering(int type) {
        Class<?>[] paramTypes = {Integer.TYPE};
        ReflectUtils.invokeMethod(this.connectivityManager, "stopTethering", paramTypes, Integer.valueOf(type));
    }

    /**
     * The callback is removed from the cache before it is unregistered, so a second call finds
     * nothing and does nothing.
     */
    public void releaseNetworkRequest(ConnectivityManager cm) {
        HashMap<String, Object> hashMap = cache;
        if (hashMap != null) {
            ConnectivityManager.NetworkCallback networkCallback = (ConnectivityManager.NetworkCallback) hashMap.get("KEY_REQUEST_NETWORK_CALLBACK");
            if (networkCallback != null) {
                cache.remove("KEY_REQUEST_NETWORK_CALLBACK");
                Logger.debug(TAG, " unregisterNetworkCallback");
                cm.unregisterNetworkCallback(networkCallback);
            }
        }
    }

    public boolean connectNetworkId(int netId) {
        // Negative ids such as -1 from getCurrentNetworkId are rejected before any reflective
        // call.
        if (netId < 0) {
            return false;
        }
        return connect(null, netId);
    }

    /**
     * Both getters return null when the hidden method is missing or fails. The SoftApConfiguration
     * form is the one used above API 29.
     */
    public SoftApConfiguration getSoftApConfiguration() {
        return (SoftApConfiguration) ReflectUtils.invokeNoArgs(this.wifiManager, "getSoftApConfiguration");
    }

    public WifiConfiguration getWifiApConfiguration() {
        return (WifiConfiguration) ReflectUtils.invokeNoArgs(this.wifiManager, "getWifiApConfiguration");
    }
}
