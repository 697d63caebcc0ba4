package app.action;

import android.content.Context;
import android.os.HandlerThread;

import app.migration.MigrationConfig;
import app.util.ChannelUtils;
import app.util.Logger;

import java.util.HashMap;

/**
 * Shares one HandlerThread per key among action types. A thread lives until every type that
 * acquired it with a lock has released it.
 */
public class ThreadManager {
    private static Object lock = new Object();
    private HashMap<String, ActionThread> threadMap;
    private static volatile ThreadManager instance;
    private MigrationConfig settings;
    private Context appContext;

    /**
     * Double-checked lazy singleton. Only the context from the first call is kept, as its
     * application context. Later contexts are ignored.
     */
    public static ThreadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ThreadManager();
                    instance.init(context);
                }
            }
        }
        return instance;
    }
    public ThreadManager() {
        threadMap = null;
        appContext = null;
    }

    private void init(Context context) {
        appContext = context.getApplicationContext();
        threadMap = new HashMap<String, ActionThread>();
        settings = MigrationConfig.getInstance(context);
    }

    /**
     * Gets existed thread instance
     * Or create new one if null
     * @param actionType
     * @param needLock
     * @return
     */
    public HandlerThread getThread(int actionType, boolean needLock) {
        // Map lookups and thread creation share the static lock with instance creation.
        synchronized (lock) {
            String key = typeToKey(actionType);
            ActionThread thread = threadMap.get(key);
            if (thread == null) {
                thread = new ActionThread();
                threadMap.put(key, thread);
            }
            return thread.acquire(actionType, needLock);
        }
    }

    /**
     * Several action types map to one key and so share one thread. Types 522 and 525 both map to
     * "file" when the mode is non-zero, and unknown types also fall to "file".
     */
    protected String typeToKey(int type) {
        String key;
        switch (type) {
            case 522:
                if (settings.getMode() != 0) {
                    key = "file";
                } else {
                    key = "folder";
                }
                break;
            case 259:
                key = "contact";
                break;
            case 258:
                key = "sms";
                break;
            case 265:
                key = "setting";
                break;
            case 525:
                if (settings.getMode() != 0) {
                    key = "file";
                } else {
                    key = "safe";
                }
                break;
            case 769:
                key = "report";
                break;
            case 523:
            case 257:
                key = "app";
                break;
            case 260:
                key = "calllog";
                break;
            case 261:
                key = "mms";
                break;
            default:
                key = "file";
                break;
        }
        return key;
    }

    public void releaseThread(int actionType) {
        synchronized (lock) {
            String key = typeToKey(actionType);
            ActionThread thread = threadMap.get(key);
            if (thread == null) {
                // Releasing a type with no thread only logs.
                Logger.log("ActionThreadManager", "The thread is null with action type " + key);
                return;
            }
            // The entry is removed only when release quit the thread, so the next getThread starts
            // a fresh one.
            if (thread.release(actionType)) {
                threadMap.remove(key);
            }
        }
    }
    private class ActionThread {
        private HandlerThread thread = null;
        private HashMap<Integer, Boolean> typeFlags = new HashMap<Integer, Boolean>();
        public ActionThread() {}
        public HandlerThread acquire(int actionType, boolean needLock) {
            if (thread == null) {
                // The thread for this type is not start
                String key = typeToKey(actionType);
                thread = new HandlerThread(ChannelUtils.prefixDm(key), 1);
                thread.start();
            }
            // Without needLock the type is not recorded and does not keep the thread alive. A
            // release by any type can then quit it.
            if (needLock) {
                typeFlags.put(actionType, true);
            }
            return thread;
        }

        // True: quit the thread
        public boolean release(int actionType) {
            Logger.log("ActionThreadManager", "Stop called with type = " + actionType);
            typeFlags.remove(actionType);
            // Even a type that never locked quits the thread here once no locked types remain. The
            // field is cleared so acquire starts a new thread.
            if (typeFlags.size() == 0 && thread != null) {
                thread.getLooper().quit();
                thread.interrupt();
                thread = null;
                Logger.log("ActionThreadManager", "Thread quit. type = " + typeToKey(actionType));
                return true;
            } else {
                return false;
            }
        }
    }
}
