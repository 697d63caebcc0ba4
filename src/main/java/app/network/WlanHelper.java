/*
 * Frames and parses the command channel's messages over socket streams, and picks the peer's IP
 * address from the current network. Each frame is a 4-byte header followed by the encoded body.
 * The header holds version 1, the message's key-772 value and a two-byte big-endian total length.
 * readResponse turns read failures into code-19 messages for WlanCommandThread. isWlanAp caches
 * the link properties of a network whose gateway starts with 192.168, and getRouteIp reads that
 * cache along with targetNetwork.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.os.Build;
import android.provider.Settings;

import app.util.Logger;
import app.util.SystemUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.List;

import okio.Buffer;

public class WlanHelper {

    /**
     * Written by isWlanAp and read by getRouteIp; being static, one cached value is shared by all
     * callers.
     */
    private static LinkProperties linkProperties;
    /**
     * When set, getRouteIp uses this network instead of the system's active one.
     */
    public static Network targetNetwork;

    /**
     * Never signals failure by throwing. A null stream yields code 19 with 773 = 481 and no 775,
     * and WlanCommandThread aborts on it. A read error yields the same plus 775 = 100, and it
     * reconnects on that. A frame without a body comes back as null.
     */
    public static WlanMessage readResponse(InputStream inputStream) {
        if (inputStream == null) {
            Logger.debug("WlanHelper", " getResponse inputStream null");
            WlanMessage error = new WlanMessage();
            error.put(776, 19);
            error.put(773, 481);

            return error;
        }

        WlanMessage response;

        try
        {
            response = parseMessage(inputStream);
        }
        catch (Exception e)
        {
            Logger.info("WlanHelper", "get response encounter errors, we will stop transfer");
            e.printStackTrace();

            response = new WlanMessage();
            response.put(776, 19);
            response.put(775, 100);
            response.put(773, 481);
        }

        return response;
    }

    /**
     * The peer's address when set in Settings.Global "migration_peer_address" (a test bench whose
     * two phones share one machine), else null.
     */
    public static String getPeerAddress(Context ctx) {
        return Settings.Global.getString(ctx.getContentResolver(), "migration_peer_address");
    }

    /**
     * Picks the peer's address in this order: the Settings override; then, on API 29 and above
     * without the helper app, the first 192.168 DNS server of the cached link properties;
     * otherwise the first route gateway starting with 192.168 on the chosen network. It returns
     * null when none match.
     */
    public static String getRouteIp(Context ctx) {
        String peerAddress = getPeerAddress(ctx);
        if (peerAddress != null) {
            Logger.debug("WlanHelper", "getRouteIp. Using the set peer address " + peerAddress);
            return peerAddress;
        }

        ConnectivityManager CM =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = null;
        String hostIp = null;

        // Network choice: targetNetwork if set, the active network on API 23 and above, otherwise
        // the first network listed. The DNS step below does not use this choice.
        if (WlanHelper.targetNetwork != null ) {
           Logger.debug("WlanHelper", "getRouteIp. Using target network "+WlanHelper.targetNetwork);
           activeNetwork   = WlanHelper.targetNetwork;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            activeNetwork = CM.getActiveNetwork();
        } else {
            Network[] networks = CM.getAllNetworks();
            if (networks != null && networks.length > 0) {
                activeNetwork = networks[0];
            }
        }

        // Without the helper app (API 29+) Wi-Fi is joined through a NetworkRequest.
        if (!SystemUtils.isFlymeHelperInstalled(ctx) && SystemUtils.isApiAbove28()) {

            Logger.debug("WlanHelper", "getRouteIp mCurLinkProperties " + linkProperties);

            if (linkProperties != null) {

                List<InetAddress> addressesList = linkProperties.getDnsServers();
                for (InetAddress address : addressesList) {
                    if (address == null) {
                        continue;
                    }

                    String host = address.getHostAddress();
                    // Only a literal "192.168" prefix counts, so 10.x or 172.16.x private
                    // addresses are skipped.
                    if (host != null && host.startsWith("192.168")) {
                        Logger.debug("WlanHelper", " useNetworkRequest getHostAddress " + host);
                        return address.getHostAddress();
                    }
                }

            }

        }
        if (activeNetwork != null) {

            LinkProperties lp = CM.getLinkProperties(activeNetwork);
            if (lp != null) {

                List<RouteInfo> routes = lp.getRoutes();

                if (routes != null && routes.size() > 0) {

                    for (RouteInfo routerInfo : routes) {
                        Logger.debug("WlanHelper", " routeinfo " + routerInfo);
                        InetAddress gateAddr = routerInfo.getGateway();
                        String hostAddress = gateAddr.getHostAddress();

                        // The first gateway with the prefix wins, in the order LinkProperties
                        // returns the routes.
                        if (hostAddress.startsWith("192.168")) {
                            hostIp = hostAddress;
                            break;
                        }

                    }
                }
            }
        }


        Logger.debug("WlanHelper", " hostIp " + hostIp);
        return hostIp;
    }

    /**
     * Returns true when any route's gateway starts with 192.168, and caches those link properties
     * for getRouteIp. Any other outcome clears the cache, so a later call with a non-matching
     * network discards an earlier match.
     */
    public static boolean isWlanAp(ConnectivityManager cm, LinkProperties lp) {

        if (lp != null) {
            List<RouteInfo> routes = lp.getRoutes();
            if (routes != null && routes.size() > 0) {
                for (RouteInfo routerInfo : routes) {
                    Logger.debug("WlanHelper", "isWlanAp routeinfo " + routerInfo);
                    InetAddress gateAddr = routerInfo.getGateway();
                    String hostAddress = gateAddr.getHostAddress();
                    if (hostAddress.startsWith("192.168")) {

                        linkProperties = lp;

                        return true;
                    }
                }
            }

        }

        linkProperties = null;
        return false;
    }


    /**
     * Builds the whole frame in an okio Buffer and writes it in one call. The length counts the 4
     * header bytes plus the body, high byte first: for a 10-byte body it is 14, written as 0x00
     * then 0x0E. Key 772 must be an Integer, otherwise the cast throws and sendMessage reports
     * false.
     */
    private static boolean writeMessage(OutputStream os, WlanMessage header) throws IOException {
        Buffer buffer = new Buffer();

        buffer.writeByte(1);
        buffer.writeByte((Integer) header.get(772));

        byte[] body = header.toBytes(false);
        buffer.writeByte((byte)((4 + body.length) >> 8));
        buffer.writeByte(4 + body.length);
        buffer.write(body);

        buffer.writeTo(os);

        buffer.flush();
        os.flush();

        return true;
    }

    /**
     * Reads the 4-byte header, then exactly length − 4 body bytes, looping because one read may
     * return fewer bytes than asked. An end of stream anywhere throws EOFException, and the
     * version byte is only logged. A length of 4 or less reads no body and returns null; otherwise
     * the frame's second byte is copied back into key 772, mirroring writeMessage.
     */
    private static WlanMessage parseMessage(InputStream is) throws IOException {
        if (is == null) {
            Logger.error("WlanHelper", "inputStream is null");
            return null;
        }

        WlanMessage response = null;

        int version = is.read();
        if (version < 0) {
            throw new EOFException("The peer closed the connection");
        }
        int opCode = is.read();
        int high = is.read();
        int low = is.read();
        // A failed read returns -1, whose sign bit survives the OR, so one test catches an end of
        // stream at any of the three bytes.
        if ((opCode | high | low) < 0) {
            throw new EOFException("The peer closed the connection in the header");
        }
        int length = (high << 8) + low;

        Logger.debug("WlanHelper", " version " + version + " opCode " + opCode + " responseLength " + length);

        if (length > 4) {
            int body_len = length - 4;
            byte[] body = new byte[body_len];

            int read = 0;
            while (read < body_len) {
                int n = is.read(body, read, body_len - read);
                if (n < 0) {
                    throw new EOFException("Stream ended after " + read + " of " + body_len + " bytes");
                }
                read += n;
            }

            response = new WlanMessage();
            response.parse(body);
            response.put(772, opCode);
        }

        return response;
    }


    /**
     * Reports failure as false and never throws.
     */
    public static boolean sendMessage(OutputStream os, WlanMessage header) {
        try {
            writeMessage(os, header);
        } catch (Exception e) {
            Logger.info("WlanHelper", "Send request encounter errors");
            e.printStackTrace();

            return false;
        }

        return true;
    }


    /**
     * Writes a request and reads one reply on the calling thread; any failure, and also a reply
     * without a body, gives null.
     */
    public static WlanMessage sendAndReceive(OutputStream os, InputStream is, WlanMessage header) {

        WlanMessage response = null;

        try {
            writeMessage(os, header);

            response = parseMessage(is);

        } catch (Exception e) {
            Logger.info("WlanHelper", "Send request encounter errors");
            e.printStackTrace();
        }

        return response;
    }
}
