/*
 * Base activity for the migration screens. On creation it reads a shared config flag to choose
 * full window mode, sets up the status and navigation bars, and builds the intent that the update
 * notification later opens. Subclasses use its helpers to start the migration and receiver
 * screens, ask for the default SMS role, filter double taps, show update prompts and install a
 * package file. The update notification needs onCreate to have built launchIntent first, and it
 * fills notificationManager and notificationBuilder on a background thread.
 */
package com.fm.datamigration.sony.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.fm.datamigration.sony.MigrationApplication;
import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.capture.DataMigrationActivity;
import com.fm.datamigration.sony.capture.UpdateAppActivity;

import flyme.support.v7.app.AppCompatActivity;
import flyme.support.v7.widget.ActionBarOverlayLayout;

import app.migration.MigrationConfig;

import app.dialog.ThemedDialog;

import task.MigrationTask;

import java.io.File;

import app.util.ChannelUtils;
import app.util.Logger;
import util.StatusBarUtils;
import app.util.SystemUtils;

public abstract class MigrationBaseActivity extends AppCompatActivity {
    private static final String TAG = "MigrationBaseActivity";

    /**
     * Set in onCreate from the shared config; when true, setupFullWindow runs after the bar setup.
     */
    protected boolean fullWindowMode = false;
    /**
     * Time in milliseconds of the last accepted click. It starts at 0, so the first click is
     * always far beyond the 800 ms window and is accepted.
     */
    private long lastClickTime;
    /**
     * Null until showUpdateNotification assigns it on its worker thread; notificationBuilder below
     * is filled the same way.
     */
    protected NotificationManager notificationManager;
    /**
     * Cached result of getDefaultNotificationChannel. It is reset to null when channel creation
     * throws, and it is only assigned on Android O and later.
     */
    private NotificationChannel defaultChannel;
    protected Notification.Builder notificationBuilder;
    /**
     * Null until onCreate calls initLaunchIntent; the update notification's PendingIntent wraps
     * it.
     */
    protected Intent launchIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is cleared before it is read below, so this screen starts with full window mode
        // turned off.
        if (this instanceof DataMigrationActivity) {
            MigrationConfig.getInstance(this).setEnabled(false);
        }
        fullWindowMode = MigrationConfig.getInstance(this).isEnabled();
        // setupStatusBar replaces the whole system UI visibility value. updateNavigationBar must
        // run after it, because it ORs its flag into that value instead of overwriting it.
        setupStatusBar();
        updateNavigationBar();
        if (fullWindowMode) {
            setupFullWindow();
        }
        // Must run here so launchIntent exists before any subclass calls showUpdateNotification.
        initLaunchIntent();
    }

    private void initLaunchIntent() {
        launchIntent = new Intent();
        // Needed because the intent is fired from a notification, outside any activity task.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.setClass(getApplicationContext(), DataMigrationActivity.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // 点击返回
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs only in test mode. On API 24 and below it uses the helper's light status bar, on Q and
     * above it sets the light navigation bar flag, and on API 28 it paints the navigation bar
     * white. API 25 to 27 get no change.
     */
    private void updateNavigationBar() {
        if (SystemUtils.isTestMode()) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                if (StatusBarUtils.isSupported(this)) {
                    StatusBarUtils.setLightStatusBar(getWindow(), true);
                }
            } else {
                Window window = getWindow();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Logger.debug(TAG, " run on android q" );
                    setLightSystemUiFlag(this, true);
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                    window.setNavigationBarColor(Color.WHITE);
                    StatusBarUtils.setLightStatusBar(window, true);
                }
            }
        }
    }

    public static void setLightSystemUiFlag(Activity activity, boolean isLightNavigationBar) {
        int systemUi = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Only the light navigation bar bit changes; every other visibility bit already set is
        // kept.
        int newUi = isLightNavigationBar ? (systemUi | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) : (systemUi & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        activity.getWindow().getDecorView().setSystemUiVisibility(newUi);
    }


    /**
     * In test mode on M and later it sets light status bar icons on a white bar. Outside test mode
     * it sets a black bar with a stable fullscreen layout, with no SDK check.
     */
    private void setupStatusBar() {
        if(SystemUtils.isTestMode()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                if (this instanceof DataMigrationActivity) {
                    window.setStatusBarColor(Color.WHITE);
                } else window.setStatusBarColor(Color.WHITE);
            }
        } else {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.BLACK);
        }
    }

    protected void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    protected void startMigration() {
        Intent intent = new Intent("com.fm.datamigration.sony.ACTION_START_MIGRATION");
        // CLEAR_TOP reuses an existing instance of the target in this task and removes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Limits the implicit action to this app's own components.
        intent.setPackage(getPackageName());
        startActivity(intent);
    }

    /**
     * Same start as startMigration but with extra_event set to 1. It also opens the receiver
     * screen, with the same extra, unless the application reports that the receiver is already
     * running.
     */
    protected void startMigrationWithReceiver() {
        Intent intent = new Intent("com.fm.datamigration.sony.ACTION_START_MIGRATION");
        intent.putExtra("extra_event", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setPackage(getPackageName());
        startActivity(intent);

        MigrationApplication app = (MigrationApplication) getApplication();

        if (!app.isReceiverRunning(true)) {
            Intent receiverIntent = new Intent("com.fm.datamigration.sony.action.DATA_RECEIVER_ACTIVITY");
            receiverIntent.putExtra("extra_event", 1);
            receiverIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            receiverIntent.setPackage(getPackageName());
            startActivity(receiverIntent);
        }
    }


    /**
     * On O and later it looks the channel up by its fixed id and creates it with low importance
     * when it is absent. A NullPointerException during creation clears the cached channel and
     * returns null. Below O the field is never assigned, so the result is null.
     */
    public NotificationChannel getDefaultNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            defaultChannel = notificationManager.getNotificationChannel("Migration default");
            if (defaultChannel == null) {
                defaultChannel = new NotificationChannel("Migration default", ChannelUtils.getDefaultChannelName(this), NotificationManager.IMPORTANCE_LOW);
                defaultChannel.setDescription("this is default Migration channel");
                try {
                    notificationManager.createNotificationChannel(defaultChannel);
                } catch (NullPointerException e) {
                    Logger.debug(TAG, " e " + e.toString());
                    defaultChannel = null;
                }
            }
        }
        return defaultChannel;
    }




    /**
     * Lays content out behind a transparent status bar with dark icons and asks for immersive mode
     * with a hidden navigation bar through the window attributes. It is skipped when the window is
     * null.
     */
    protected void setupFullWindow() {
        Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            window.setAttributes(layoutParams);
            if (S() != null) {
                Logger.debug(TAG, " " + this.getClass().getName());
                if (this instanceof CompleteRecommendActivity) {
                    Logger.debug(TAG, " is ActionReceiveActivity");
                    S().k();
                    S().t(false);
                }
            }
            // Any exception from this cast or call is printed and ignored, so activity creation
            // carries on.
            try {
                ((ActionBarOverlayLayout) S().i()).setFullWindowContent(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when S() returns null.
     */
    protected void resetActionBar() {
        MigrationTask actionBar = S();
        if (actionBar != null) {
            actionBar.s(true);
            actionBar.p(null);
        }
    }

    /**
     * Example: if the last accepted click was at 1000 and a tap comes at 1500, the gap is 500, so
     * it counts as a repeat and lastClickTime stays 1000. A tap at 1900 gives a gap of 900, so it
     * is accepted and stored. A gap of zero or less, such as after a clock change, is accepted.
     */
    protected boolean isRepeatedClick() {
        long currentTime = System.currentTimeMillis();
        long duration = currentTime - lastClickTime;
        if (0 < duration && duration < 800) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    /**
     * Request code 2 asks for the remote package from the config to become the default SMS app,
     * and it returns false without starting anything when that name is empty. Any other code asks
     * for this app. The outcome comes back in onActivityResult with the same request code.
     */
    protected boolean requestDefaultSms(int requestCode) {
        Logger.debug(TAG, "requestDefaultSms type : " + requestCode + ", this: " + this);
        String pkg = getPackageName();
        if (requestCode == 2) {
            pkg = MigrationConfig.getInstance(this).getRemoteName();
            Logger.debug(TAG, "restore package : " + pkg);
            if (TextUtils.isEmpty(pkg)) return false;
        }
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, pkg);
        startActivityForResult(intent, requestCode);
        return true;
    }

    /**
     * Adds the default action bar height to the current top margin, so calling it twice on one
     * view adds the height twice. Views whose layout params carry no margins are left unchanged.
     */
    protected void addActionBarTopMargin(View view) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            int top = getResources().getDimensionPixelSize(R.dimen.mz_action_bar_default_height_appcompat);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.setMargins(mlp.leftMargin, mlp.topMargin + top, mlp.rightMargin, mlp.bottomMargin);
            view.setLayoutParams(mlp);
        }
    }

    /**
     * Builds and posts the update notification on a new thread. The channel is created first so
     * that on O and later the notification has a channel with the matching id.
     */
    protected void showUpdateNotification() {
        new Thread() {
            @Override
            public void run() {
                getDefaultNotificationChannel(getApplicationContext());
                notificationManager = (NotificationManager) getApplicationContext().
                        getSystemService(NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationBuilder = new Notification.Builder(getApplicationContext(),
                            "Migration default");
                } else {
                    notificationBuilder = new Notification.Builder(getApplicationContext());
                }
                //notificationIcon
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().
                        getResources(), R.drawable.migration_notification));
                // Request code 2 together with notification id 2 below means each new call
                // replaces the earlier notification instead of stacking a new one.
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 2,
                        launchIntent, PendingIntent.FLAG_MUTABLE);
                notificationBuilder.setContentIntent(contentIntent);
                //notificationIconSmall
                notificationBuilder.setSmallIcon(R.drawable.notification_statusbar_running);
                //notificationTitle
                notificationBuilder.setContentTitle(getApplicationContext().
                        getString(R.string.migration_base_notification_title_update));
                //notificationContentText
                notificationBuilder.setContentText(getApplicationContext().
                        getString(R.string.migration_base_notification_text_update));
                // Tapping the notification opens the main migration screen through launchIntent
                // and dismisses the notification.
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                notificationManager.notify(2, notificationBuilder.build());
            }
        }.start();
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so the positive button's
     * listener is the only way out.
     */
    protected void showUpdateAppDialog(DialogInterface.OnClickListener listener) {
        ThemedDialog dialog = new ThemedDialog(this);
        dialog.setMessage(getString(R.string.migration_update_app_dialog));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.migration_update_app_ok), listener);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    protected void showOtherPhoneToast() {
        Toast.makeText(this, getString(R.string.migration_update_app_other_phone), Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the system installer on a file URI for the path. Any exception from building or
     * starting the intent is logged and swallowed, so the caller gets no signal of failure.
     */
    protected void installApk(String path) {
        try {
            File apkFile = new File(path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkFile),
                    "application/vnd.android.package-archive");
            startActivity(intent);
        } catch (Exception e) {
            Logger.error(TAG, "startInstallApplication Exception : " + e);
        }
    }

    protected void startUpdateAppActivity() {
        Intent intent = new Intent();
        intent.setClass(this, UpdateAppActivity.class);
        startActivity(intent);
    }

    /**
     * A missing setting reads as 0; only a value of exactly 1 counts as night mode.
     */
    public boolean isNightMode() {
        return Settings.Global.getInt(getContentResolver(),
                "flymelab_flyme_night_mode", 0) == 1;
    }
}
