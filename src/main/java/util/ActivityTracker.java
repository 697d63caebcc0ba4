package util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.util.Logger;

/**
 * Keeps track of this app's open screens from the main screen onwards.
 */
public final class ActivityTracker {
    private static final String TAG = "ActivityTracker";
    private static final List<WeakReference<Activity>> ACTIVITIES = new ArrayList<>();
    private static boolean callbacksRegistered;

    private ActivityTracker() {
    }

    /** Records the activity and, once per process, follows every later screen's lifecycle. */
    public static synchronized void register(Activity activity) {
        add(activity);
        if (callbacksRegistered) {
            return;
        }
        callbacksRegistered = true;
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity created, Bundle savedInstanceState) {
                add(created);
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
                remove(destroyed);
            }

            @Override
            public void onActivityStarted(Activity started) {
            }

            @Override
            public void onActivityResumed(Activity resumed) {
            }

            @Override
            public void onActivityPaused(Activity paused) {
            }

            @Override
            public void onActivityStopped(Activity stopped) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity saved, Bundle outState) {
            }
        });
    }

    private static synchronized void add(Activity activity) {
        for (WeakReference<Activity> ref : ACTIVITIES) {
            if (ref.get() == activity) {
                return;
            }
        }
        ACTIVITIES.add(new WeakReference<>(activity));
        Logger.debug(TAG, "open screens: " + ACTIVITIES.size());
    }

    private static synchronized void remove(Activity activity) {
        ACTIVITIES.removeIf(ref -> ref.get() == null || ref.get() == activity);
    }
}
