/*
 * Helpers that read Android connectivity state and derive soft-AP credentials from a device id.
 * The connectivity checks look up a system service each time and return false on any missing or
 * inactive piece, logging the reason under the "MzNetworkUtils" tag. The two credential methods
 * hash the id with MD5 and shape the hex digest into an "SOFTAP_" name or an eight-digit password.
 * If hashing fails they return the id itself. The class holds no state, so calls can come in any
 * order.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class NetworkUtils {
    /**
     * Returns true only when an active network exists and NetworkInfo reports it fully connected.
     * A network that is still connecting counts as false here.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        if (ni == null) {
            Logger.debug("MzNetworkUtils", "NetworkInfo is null.");
            return false;
        }
        NetworkInfo.State state = ni.getState();
        // The state is read before the check only so that the log line can show why the network
        // was rejected.
        if (!ni.isConnected()) {
            Logger.debug("MzNetworkUtils", "Network state = " + state);
            return false;
        }
        return true;
    }

    /**
     * Same as isNetworkConnected, except that a network still in the connecting phase also counts
     * as true.
     */
    public static boolean isNetworkConnectedOrConnecting(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        if (ni == null) {
            Logger.debug("MzNetworkUtils", "NetworkInfo is null.");
            return false;
        }
        NetworkInfo.State state = ni.getState();
        if (!ni.isConnectedOrConnecting()) {
            Logger.debug("MzNetworkUtils", "Network state = " + state);
            return false;
        }
        return true;
    }

    /**
     * Looks only at the active network, so Wi-Fi that is up while another transport is active
     * still returns false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        if (ni == null) {
            Logger.debug("MzNetworkUtils", "NetworkInfo is null.");
            return false;
        }
        int type = ni.getType();
        // The type is checked before the connection state, so a connected non-Wi-Fi network is
        // logged by its type number, not its state.
        if (type != ConnectivityManager.TYPE_WIFI) {
            Logger.debug("MzNetworkUtils", "network type = " + type);
            return false;
        }
        NetworkInfo.State state = ni.getState();
        if (!ni.isConnected()) {
            Logger.debug("MzNetworkUtils", "Network state = " + state);
            return false;
        }
        return true;
    }

    public static String intToIpAddress(int ip) {
        return String.format(Locale.US, "%d.%d.%d.%d", 255 & ip, (ip >> 8) & 255, (ip >> 16) & 255, (ip >> 24) & 255);
    }

    public static String getLocalIpAddress(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService("wifi");
        // The address comes from the DHCP lease of the Wi-Fi interface, whatever network is
        // active. The string is formatted twice, once for the log and once for the return value.
        DhcpInfo wifiinfo = wm.getDhcpInfo();
        Logger.debug("MzNetworkUtils", "getLocalAddress : " + intToIpAddress(wifiinfo.ipAddress));
        return intToIpAddress(wifiinfo.ipAddress);
    }

    /**
     * Takes the MD5 of the UTF-8 bytes of deviceId and keeps the first 8 hex digits after
     * "SOFTAP_". If MD5 or UTF-8 is unavailable, the raw deviceId is returned without the prefix.
     * A null deviceId throws at getBytes.
     */
    public static String getSoftApSsid(String deviceId) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Logger.error("MzNetworkUtils", "Error NoSuchAlgorithmException");
            e.printStackTrace();
            return deviceId;
        }
        byte[] encryArr = null;
        try {
            encryArr = md.digest(deviceId.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.error("MzNetworkUtils", "Error UnsupportedEncodingException");
            e.printStackTrace();
            return deviceId;
        }
        // Signum 1 makes the digest a non-negative number. toString(16) then yields lowercase hex
        // with no sign and no leading zeros.
        BigInteger bi = new BigInteger(1, encryArr);
        return "SOFTAP_" + bi.toString(16).substring(0, 8);
    }

    public static String getSoftApPassword(String deviceId) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Logger.error("MzNetworkUtils", "Error NoSuchAlgorithmException");
            e.printStackTrace();
            return deviceId;
        }
        // Builds an eight-digit decimal password from the same digest used for the SSID, so both
        // values follow from one device id.
        long number = 0;
        byte[] encryArr = null;
        try {
            encryArr = md.digest(deviceId.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.error("MzNetworkUtils", "Error UnsupportedEncodingException");
            e.printStackTrace();
            return deviceId;
        }
        BigInteger bi = new BigInteger(1, encryArr);
        // Fifteen hex digits hold at most 60 bits, so the parsed value always fits in a positive
        // long without overflow.
        String scode = bi.toString(16).substring(0, 15).toLowerCase();
        // Parse the first 15 hex digits into a number
        for (int i = 0; i < scode.length(); i++) {
            int s = scode.charAt(i);
            // Character codes 48 to 57 are the digits '0' to '9'. Anything else is taken to be 'a'
            // to 'f', which toLowerCase guarantees for hex. For example "1a" gives (1 << 4) + ('a'
            // - 97 + 10) = 26.
            if (s >= 48 && 57 >= s) {
                number = (number << 4) + s + (-48);
            } else {
                number = (number << 4) + (s - 97) + 10;
            }
        }
        String tmp = String.valueOf(number);
        // A value below 100000000 has too few decimal digits for the slice below, so the fixed
        // fallback "12345678" is returned instead.
        if (tmp.length() < 9) {
            return "12345678";
        }
        // Skips the first decimal digit and keeps the next eight. For example 1234567890123
        // becomes "23456789".
        return tmp.substring(1, 9);
    }

    public static boolean hasInternetAccess(Context context) {
        Network currentNetwork = null;
        NetworkCapabilities capabilities = null;
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        // getActiveNetwork exists only above LOLLIPOP_MR1. On older releases currentNetwork stays
        // null, so this method returns false there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            currentNetwork = mConnectivityManager.getActiveNetwork();
        }
        if (currentNetwork != null) {
            capabilities = mConnectivityManager.getNetworkCapabilities(currentNetwork);
            Logger.debug("MzNetworkUtils", " isNetConnected linkProperties " + capabilities);
        }
        // Checks only that the network declares the internet capability, not that the network has
        // been validated.
        if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return true;
        }
        return false;
    }

    public static boolean isWifiInterfaceUp(Context context) {
        Network currentNetwork = null;
        LinkProperties linkProperties = null;
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            currentNetwork = mConnectivityManager.getActiveNetwork();
        } else {
            Network[] networks = mConnectivityManager.getAllNetworks();
            if (networks != null && networks.length > 0) {
                for (Network network : networks) {
                    if (network != null) {
                        currentNetwork = network;
                        break;
                    }
                }
            }
        }
        if (currentNetwork != null) {
            linkProperties = mConnectivityManager.getLinkProperties(currentNetwork);
            Logger.debug("MzNetworkUtils", " isWifiConnected linkProperties " + linkProperties);
        }
        // The method returns true for any network that has a named interface. It does not check
        // the transport, so a cellular link also passes.
        if (linkProperties == null || TextUtils.isEmpty(linkProperties.getInterfaceName())) {
            return false;
        }
        return true;
    }
}
