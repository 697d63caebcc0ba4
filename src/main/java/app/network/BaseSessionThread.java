/*
 * Base for the worker threads that run one transfer session over a socket. Subclasses supply
 * cancel() and the thread body. This class holds the shared socket and its streams, a session
 * status that starts at 200, and a weak handler reference through which results are posted as
 * Handler messages. decideNextStep turns each reply message into a step code for the subclass
 * loop, and stopSession records a stop status but never replaces a failure already stored.
 * createSocket chooses the network a new, still unconnected socket is bound to.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import app.migration.task.ItemInfo;
import app.util.Logger;
import app.util.MigrationItemFactory;

import com.fm.datamigration.sony.data.MigrationData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;

public abstract class BaseSessionThread extends Thread {
    private static final String TAG = "WlanSessionThread";
    /**
     * Session result code. It stays 200 until stopSession or decideNextStep stores another value,
     * and once ItemInfo.isFailure holds for it, stopSession leaves it unchanged.
     */
    protected int status = 200;
    protected int socketTimeout = 200;
    protected MigrationData database = null;
    protected Socket socket = null;
    protected InputStream inputStream = null;
    protected OutputStream outputStream = null;
    /**
     * When set, sendMessage drops every outgoing message, so nothing more reaches the handler from
     * this session.
     */
    protected boolean interrupted = false;
    /**
     * -1 means not loaded yet; loadTargetVersion fills it on first use and reuses it afterwards.
     */
    protected int targetVersion = -1;
    /**
     * Held weakly so the session does not keep the handler alive; every use checks get() for null
     * first.
     */
    protected WeakReference<Handler> callbackHandler;
    private Context context;

    public BaseSessionThread(Context context, WeakReference<Handler> callbackHandler) {
        this.context = context;
        this.callbackHandler = callbackHandler;
        this.database = MigrationData.getInstance(context);
    }

    public abstract void cancel();

    /**
     * Errors from close() are only printed. The fields are nulled in every case, so a second call
     * finds no socket and only logs.
     */
    protected void closeSocket() {
        Socket socket2;
        Logger.info(TAG, "close socket");
        if (!(this.socket == null || (socket2 = this.socket) == null)) {
            try {
                socket2.close();
                Logger.info(TAG, "client socket closed");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.socket = null;
        this.outputStream = null;
        this.inputStream = null;
    }

    /**
     * Maps a reply to a step code. Only op 3 reads key 773: 190 or 192 gives 1, 201 or 202 gives
     * 4, 493 or 494 gives 3 and is stored as status, and any other value gives 2. Op 8 gives 3 and
     * every other op gives 2. Example: op 3 with 202 returns 4, and op 5 returns 2. Both keys must
     * hold Integers, because a missing value fails on unboxing.
     */
    protected int decideNextStep(WlanMessage wlanMessage) {
        int op = (Integer) wlanMessage.get(776);
        if (op == 3) {
            int replyStatus = (Integer) wlanMessage.get(773);
            if (replyStatus != 190 && replyStatus != 192) {
                if (replyStatus == 201) {
                    Logger.info(TAG, "File has already been exist.");
                    return 4;
                } else if (replyStatus == 202) {
                    Logger.info(TAG, "File has will be ignored");
                    return 4;
                } else if (replyStatus == 493 || replyStatus == 494) {
                    // Only these two stop codes are kept on the session, so the final status
                    // reports why the loop stopped.
                    this.status = replyStatus;
                    Logger.info(TAG, "Stop the share status = " + replyStatus);
                    return 3;
                }
                Logger.info(TAG, "Start next circle.");
                return 2;
            }
            return 1;
        } else if (op != 8) {
            Logger.info(TAG, "Start next. flag = " + op);
            return 2;
        } else {
            Logger.info(TAG, "Stop the share for share finish.");
            return 3;
        }
    }

    /**
     * Requires BackupSessionManager to already hold a remote device. Its version is mapped through
     * flipMode once, and later calls keep the cached value.
     */
    protected void loadTargetVersion() {
        if (this.targetVersion == -1) {
            this.targetVersion = MigrationItemFactory.flipMode(BackupSessionManager.getInstance(this.context).getRemoteDevice().getVersion());
            Logger.info(TAG, "The tarVersion is " + this.targetVersion);
        }
    }

    public void stopSession(int status) {
        Logger.info(TAG, "before stop session. status = " + status);
        // The first failure wins. For example, after a failure status, a later stopSession(200)
        // only logs.
        if (!ItemInfo.isFailure(this.status)) {
            this.status = status;
        }
    }

    protected void sendMessage(int what, int arg1, int arg2, Object obj) {
        if (this.interrupted) {
            Logger.info(TAG, "Has been interrupted, no need send the message " + what);
            return;
        }
        Handler handler = this.callbackHandler.get();
        if (handler == null) {
            Logger.error(TAG, "The handler is null. msg = " + what);
            return;
        }
        // obtainMessage sets the handler as target, so sendToTarget delivers it on that handler's
        // thread.
        handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    /**
     * Posts message 5 after the delay. cancelReadTimeout removes it, so a read that completes in
     * time must call it before the delay runs out.
     */
    public void sendReadTimeoutMessage(long delayMillis) {
        // Checks both a missing reference and a collected handler, unlike cancelReadTimeout, which
        // expects the reference to be set.
        Handler handler = this.callbackHandler == null ? null : this.callbackHandler.get();
        if (handler == null) {
            Logger.warn(TAG, "sendReadTimeoutMessage mCallback is null!");
            return;
        }
        Message obtain = Message.obtain(handler);
        obtain.what = 5;
        handler.sendMessageDelayed(obtain, delayMillis);
    }

    public void cancelReadTimeout() {
        // A collected handler has no pending message left to remove.
        Handler handler = this.callbackHandler.get();
        if (handler != null) {
            handler.removeMessages(5);
        }
    }

    // Uses the target network if one is set, otherwise the first Wi-Fi network found.
    public static Socket createSocket(Context context) throws IOException {
        Network network;
        Logger.info(TAG, "create socket.");
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (WlanHelper.targetNetwork != null) {
            Logger.info(TAG, "createSocket. Using target network: " + WlanHelper.targetNetwork);
            network = WlanHelper.targetNetwork;
        } else {
            network = null;
            Network[] allNetworks = connectivityManager.getAllNetworks();
            if (allNetworks != null) {
                for (Network candidate : allNetworks) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(candidate);
                    Logger.info(TAG, "network info: " + networkInfo + ", network = " + candidate);
                    // The first match in getAllNetworks order is used.
                    if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        network = candidate;
                        break;
                    }
                }
            }
            Logger.info(TAG, "createSocket. Using default network: " + network);
        }
        if (network != null) {
            Logger.info(TAG, "created socket with socket factory");
            // A socket from the network's own factory is bound to that network, so its traffic
            // uses Wi-Fi even when another network is the system default.
            return network.getSocketFactory().createSocket();
        }
        Logger.info(TAG, "created socket with plain api");
        // With no Wi-Fi network found, the unbound socket follows the default route. Either way
        // the caller must still connect it.
        return new Socket();
    }
}
