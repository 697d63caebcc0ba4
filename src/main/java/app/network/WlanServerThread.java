package app.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import app.util.Logger;
import app.util.NetworkUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on the data port and hands every accepted socket to its listener, until stopListening:
 * on the phone's own address on the Wi-Fi link (the address op 16 gives the peer), or on every
 * address while it has none (the hotspot's end).
 */
class WlanServerThread {
    private static final String TAG = "WlanServerThread";

    private final Context context;
    private final SocketListener listener;
    private final int port;
    private volatile ServerSocket serverSocket;
    private volatile boolean listening;
    private Thread thread;

    interface SocketListener {
        void onAccept(Socket socket);
    }

    WlanServerThread(Context context, SocketListener listener, int port) {
        this.context = context;
        this.listener = listener;
        this.port = port;
    }

    public synchronized void startListening() {
        if (listening) {
            return;
        }
        listening = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "WlanServer-" + port);
        thread.start();
    }

    private void acceptLoop() {
        try {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            DhcpInfo dhcp = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
            server.bind(dhcp == null || dhcp.ipAddress == 0 ? new InetSocketAddress(port)
                    : new InetSocketAddress(NetworkUtils.intToIpAddress(dhcp.ipAddress), port));
            serverSocket = server;
            Logger.info(TAG, "Listening on port " + port);
            if (!listening) {
                server.close();
                return;
            }
            while (listening) {
                Socket socket = server.accept();
                Logger.info(TAG, "Accepted " + socket.getRemoteSocketAddress());
                if (listener != null) {
                    listener.onAccept(socket);
                }
            }
        } catch (IOException e) {
            if (listening) {
                Logger.error(TAG, "Listening on port " + port + " failed", e);
            }
        } finally {
            closeServer();
        }
    }

    public synchronized void stopListening() {
        listening = false;
        closeServer();
    }

    private void closeServer() {
        ServerSocket server = serverSocket;
        serverSocket = null;
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                Logger.warn(TAG, "close failed: " + e);
            }
        }
    }
}
