/*
 * Runs the home screen from which a migration is started as sender or receiver. onCreate drops
 * non-root launches, builds the views and fills requiredPermissions according to the API-level
 * checks. onResume then either shows a one-time permission notice or, once the notice has been
 * accepted, starts background initialization, which sets up usage stats and starts
 * DataMigrationService. A sender or receiver click first passes a notification gate and then opens
 * the next screen only if permissionsGranted is set; otherwise it requests all permissions through
 * EasyPermissions, whose callbacks update that flag. The preference
 * "data_migration_notify_permission" and the fields migrationStarted and permissionDialogShown
 * keep the notice and the initialization from repeating.
 */
package com.fm.datamigration.sony.capture;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.fm.datamigration.sony.MigrationApplication;
import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.share.service.DataMigrationService;
import com.fm.datamigration.sony.ui.HeaderAnimView;
import com.fm.datamigration.sony.ui.Html5Activity;
import com.fm.datamigration.sony.ui.MigrationBaseActivity;
import com.meizu.common.widget.MzImageView;

import flyme.support.v7.app.e_2;

import app.migration.MigrationConfig;
import app.migration.MigrationUsageStats;
import app.dialog.UiUtils;
import app.hotspot.WifiAssistantClient;
import io.reactivex.schedulers.Schedulers;
import util.ActivityTracker;
import app.util.ChannelUtils;
import util.DialogHelper;
import app.util.FeatureFlags;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.SystemUtils;

import task.MigrationTask;

import app.stats.StatsReporter;

import dialog.SmsPermissionDialog;

import io.reactivex.Observable;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import java.util.ArrayList;
import java.util.List;

public class DataMigrationActivity extends MigrationBaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Request code used only for the POST_NOTIFICATIONS request. onRequestPermissionsResult
     * returns early for it, so its answer never reaches EasyPermissions or permissionsGranted.
     * EasyPermissions requests use 100 and the app settings screen uses 2.
     */
    private final int permissionRequestCode = 103;
    /**
     * Set once showPermissionDialog has run, so onResume does not show the notice again each time
     * this instance resumes.
     */
    private boolean permissionDialogShown;
    /**
     * Set in onCreate from SystemUtils.isFlymeHelperInstalled. When true, both the permission
     * array and the label array get the contact and call-log write entries.
     */
    private boolean needWritePermissions = false;
    /**
     * True only when every entry of requiredPermissions is known to be held. The sender and
     * receiver flows read it to choose between opening the next screen and requesting permissions.
     */
    private boolean permissionsGranted;
    /**
     * Null until initBootType runs on the io thread, and null again after onDestroy; onClick
     * ignores clicks while it is null.
     */
    private MigrationUsageStats usageStats;
    private Button receiverButton;

    private Button senderButton;
    /**
     * Set at the start of startInitialization, so onResume and savePromptAndProceed run
     * initialization at most once per instance.
     */
    private boolean migrationStarted;
    /**
     * Volatile because startMigrationService writes it both on the main thread and on the io
     * thread of startInitialization, while stopMigrationService reads and clears it on the main
     * thread.
     */
    private volatile Intent serviceIntent;
    private HeaderAnimView headerAnimView;
    private TextView localBackupView;
    private CardView phoneRecycleCard;
    private MzImageView moreInfoView;
    private TextView mainTitle;
    private Context appContext;
    private View floatBtnLayout;
    private MigrationTask actionBar;

    /**
     * Base permissions, 13 entries. requestPermissionsIfNeeded replaces this array with longer
     * copies. getBasePermissionLabels gives one label per entry in this same order, with the four
     * Wi-Fi and network entries sharing one label.
     */
    String[] requiredPermissions = new String[] {
        "android.permission.INTERNET",
        "android.permission.WAKE_LOCK",
        "android.permission.READ_CONTACTS",
        "android.permission.ACCESS_WIFI_STATE",
        "android.permission.CHANGE_WIFI_STATE",
        "android.permission.CHANGE_NETWORK_STATE",
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.READ_CALL_LOG",
        "android.permission.EXPAND_STATUS_BAR",
        "android.permission.READ_SMS",
        "android.permission.GET_PACKAGE_SIZE",
        "android.permission.READ_PHONE_STATE",
        "android.permission.ACCESS_FINE_LOCATION",
    };

    /**
     * Appended only when needWritePermissions is true; getWritePermissionLabels returns their two
     * labels in the same order.
     */
    private String[] writePermissions = new String[] {
        "android.permission.WRITE_CONTACTS",
        "android.permission.WRITE_CALL_LOG",
    };

    /**
     * Runs on the io thread from startInitialization, and this is where usageStats first becomes
     * non-null. A missing boot_type extra is recorded as 0.
     */
    private void initBootType() {
        usageStats = MigrationUsageStats.getInstance(getApplicationContext());
        int bootType = getIntent().getIntExtra("boot_type", 0);

        usageStats.onProgress(bootType);
        Logger.log("DataMigrationActivity", "bootType : " + bootType);
    }

    /**
     * Returns a new array holding permissions1 followed by permissions2 and is used for both
     * permission names and labels. For example, 13 base entries plus 1 gives 14 with the order
     * kept. Neither input is modified; a null argument throws NullPointerException when its length
     * is read.
     */
    private String[] concatPermissions(String[] permissions1, String[] permissions2) {
        int index = 0;
        String[] result = new String[permissions1.length + permissions2.length];

        for (String permission : permissions1) {
            result[index++] = permission;
        }

        for (String permission : permissions2) {
            result[index++] = permission;
        }

        return result;
    }

    /**
     * Appends ACCESS_MEDIA_LOCATION in the isApiAbove29 branch of requestPermissionsIfNeeded,
     * matched by getMediaLocationLabels.
     */
    private void addMediaLocationPermission() {
        Logger.log("DataMigrationActivity",
            "version bigger than android Q, add media location permission request.");
        String[] permissionsToAdd = new String[] {
            "android.permission.ACCESS_MEDIA_LOCATION",
        };
        requiredPermissions = concatPermissions(requiredPermissions,
            permissionsToAdd);
    }

    /**
     * Appends the three media read permissions in the order video, audio, images, which
     * getMediaLabels follows.
     */
    private void addMediaPermission() {
        Logger.log("DataMigrationActivity",
            "version bigger than android S_V2, add media permission request.");
        String[] permissionsToAdd = new String[] {
            "android.permission.READ_MEDIA_VIDEO",
            "android.permission.READ_MEDIA_AUDIO",
            "android.permission.READ_MEDIA_IMAGES",
        };
        requiredPermissions = concatPermissions(requiredPermissions,
            permissionsToAdd);
    }

    /**
     * Appended when isApiAbove32 is false; it pairs with the single label that
     * getAllPermissionLabels adds in that same case.
     */
    private void addStoragePermission() {
        Logger.log("DataMigrationActivity", "addStoragePermission");
        String[] permissionsToAdd = new String[] {
            "android.permission.READ_EXTERNAL_STORAGE",
        };

        requiredPermissions = concatPermissions(requiredPermissions,
            permissionsToAdd);
    }

    /**
     * True only when SystemUtils.isSonyDevice holds and WifiAssistantClient reports write-SMS as
     * not enabled. In that case the receiver flow shows the SMS dialog instead of opening the
     * receiver select screen.
     */
    private boolean needsWriteSmsPermission() {
        if (SystemUtils.isSonyDevice()
            && !WifiAssistantClient.getInstance(this).isWriteSmsPermissionEnabled()) {
            return true;
        }
        return false;
    }

    private String[] getAppDescLabels() {
        return new String[] {
            getString(R.string.migration_permission_app_desc),
        };
    }

    private String[] getMediaLocationLabels() {
        return new String[] {
            getString(R.string.migration_permission_media_location),
        };
    }

    private String[] getMediaLabels() {
        return new String[] {
            getString(R.string.migration_permission_read_video),
            getString(R.string.migration_permission_read_audio),
            getString(R.string.migration_permission_read_images),
        };
    }

    private String[] getBasePermissionLabels() {
        return new String[] {
            getString(R.string.migration_permission_internet),
            getString(R.string.migration_permission_wakelock),
            getString(R.string.migration_permission_r_contact),
            getString(R.string.migration_permission_network),
            getString(R.string.migration_permission_network),
            getString(R.string.migration_permission_network),
            getString(R.string.migration_permission_network),
            getString(R.string.migration_permission_r_calllog),
            getString(R.string.migration_permission_expand_status_bar),
            getString(R.string.migration_permission_r_sms),
            getString(R.string.migration_permission_get_pak_size),
            getString(R.string.migration_permission_r_phone_state),
            getString(R.string.migration_permission_location),
        };
    }

    /**
     * Builds labels in the same order and under the same API checks that
     * requestPermissionsIfNeeded uses for requiredPermissions, so the two arrays have equal
     * length. Example with both API checks true and no write permissions: 13 + 3 media + 1 media
     * location + 1 app description = 18 labels, against 13 + 3 + ACCESS_MEDIA_LOCATION +
     * QUERY_ALL_PACKAGES = 18 permissions. Changing one side alone breaks the equal length.
     */
    private String[] getAllPermissionLabels() {
        String[] permissionNames = getBasePermissionLabels();

        if (!SystemUtils.isApiAbove32()) {
            String[] permissionsToAdd = new String[] {
                getString(R.string.migration_permission_write_external_storage),
            };
            permissionNames = concatPermissions(permissionNames, permissionsToAdd);
        }

        if (SystemUtils.isApiAbove32()) {
            permissionNames = concatPermissions(permissionNames, getMediaLabels());
        }

        if (SystemUtils.isApiAbove29()) {
            permissionNames = concatPermissions(permissionNames,
                getMediaLocationLabels());
            permissionNames = concatPermissions(permissionNames,
                getAppDescLabels());
        }

        // Reads the same field as requestPermissionsIfNeeded, so the two write labels appear
        // exactly when the two write permissions were appended.
        if (needWritePermissions) {
            permissionNames = concatPermissions(permissionNames,
                getWritePermissionLabels());
        }
        return permissionNames;
    }

    /**
     * Shared exit of the permission dialogs. It stores the accepted notice only when isAgreeButton
     * is true, then dismisses the dialog, asks for notification permission and starts
     * initialization unless it already ran. With false the preference stays true, so a later
     * instance shows the notice again.
     */
    private void savePromptAndProceed(DialogInterface dialog, boolean isAgreeButton) {
        if (isAgreeButton) {
            SharedPreferences prefs = getSharedPreferences("data_migration_preferences",
                Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("data_migration_notify_permission", false);
            editor.apply();
        }
        dialog.dismiss();
        requestNotificationPermission();
        if (!migrationStarted) {
            startInitialization();
        }
    }

    /**
     * Defaults to true when the key was never written. Only savePromptAndProceed with true sets it
     * to false, and nothing here sets it back.
     */
    private boolean shouldShowPermissionDialog() {
        SharedPreferences prefs = getSharedPreferences("data_migration_preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("data_migration_notify_permission", true);
    }

    /**
     * Used by the notification gate. On a positive result it saves the preference and then hands
     * control to the sender or receiver listener with result true. On a negative result neither
     * happens and the flow stops there.
     */
    private void onPermissionDialogResult(flyme.support.v7.app.e_2.h_2 listener, DialogInterface dialog, boolean which, boolean result) {
        if (result) {
            savePromptAndProceed(dialog, true);
            listener.a(dialog, which, true);
        }
    }

    /**
     * Result of the startup notice: agreeing saves the preference and proceeds, while declining
     * shows the rationale dialog.
     */
    private void onPermissionRationaleResult(DialogInterface dialog, boolean which, boolean result) {
        if (result) {
            savePromptAndProceed(dialog, true);
        } else {
            showPermissionRationale();
        }
    }

    /**
     * Result of the rationale dialog: accepting proceeds without saving the preference, while
     * declining closes the activity.
     */
    private void onStoragePromptResult(DialogInterface dialog, boolean result) {
        if (result) {
            savePromptAndProceed(dialog, false);
            return;
        }
        finish();
    }

    /**
     * Ignores its arguments and branches only on permissionsGranted. When permissions are missing
     * it only requests them, so after granting, the user taps the button again to continue.
     */
    private void onReceiverPermissionResult(DialogInterface dialog, boolean which, boolean result) {
        if (this.permissionsGranted) {
            if (needsWriteSmsPermission()) {
                showSmsPermissionDialog();
                return;
            } else {
                openReceiverSelect();
                return;
            }
        }
        requestAllPermissions();
    }

    /**
     * Same as the receiver case but without the SMS check: granted opens the sender screen,
     * otherwise all permissions are requested.
     */
    private void onSenderPermissionResult(DialogInterface dialog, boolean which, boolean result) {
        if (this.permissionsGranted) {
            openSender();
            return;
        }
        requestAllPermissions();
    }

    /**
     * Asks only under the isApiAbove32 check and only when POST_NOTIFICATIONS is not held. It uses
     * code 103, whose result onRequestPermissionsResult drops.
     */
    private void requestNotificationPermission() {
        if (SystemUtils.isApiAbove32()) {
            if (!EasyPermissions.hasPermissions(this, Manifest.permission.POST_NOTIFICATIONS)) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, permissionRequestCode);
            }
        }
    }

    private View.OnClickListener installTipClickListener = (v) -> {
        final Intent intent = new Intent("com.fm.datamigration.sony.action.APP_INSTALL_TIP_ACTIVITY");
        startActivity(intent);
    };

    /**
     * While the preference is still true, shows the notice and continues only on agreement. Once
     * the preference is false, it calls the listener at once with a null dialog and result true,
     * so listeners must not rely on the dialog argument.
     */
    private void showNotificationGate(flyme.support.v7.app.e_2.h_2 listener) {
        if (shouldShowPermissionDialog()) {
            e_2 permissionDialog = new e_2(this, R.style.Theme_Flyme_AppCompat_Light_Dialog_Alert);
            permissionDialog.i(getString(R.string.app_name));
            permissionDialog.j(Gravity.NO_GRAVITY);
            permissionDialog.p(false);
            permissionDialog.k(getString(R.string.mz_permission_deny));
            permissionDialog.l(DialogHelper.buildHeader(this, true));
            permissionDialog.m((DialogInterface dialog, boolean which, boolean result) -> {
                onPermissionDialogResult(listener, dialog, which, result);
            });
            permissionDialog.e().show();
        } else {
            listener.a(null, false, true);
        }
    }

    /**
     * Runs from onCreate and onNewIntent. An instance that is not the task root is finished unless
     * test mode is on. In the task root, extra_event 1 stops the service, finishes, and calls
     * requestDefaultSms(2) when this app is the default SMS app outside test mode. finish() does
     * not return from onCreate, so the rest of onCreate still runs.
     */
    private void handleIntent(Intent intent) {
        if (isTaskRoot() || SystemUtils.isTestMode()) {
            if (intent.getIntExtra("extra_event", 0) == 1) {
                Logger.log("DataMigrationActivity", "Need exit the activity and service.");
                stopMigrationService();
                finish();

                String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());

                // getDefaultSmsPackage returns null when no default SMS app is set, hence the null
                // check before equals.
                if (!SystemUtils.isTestMode() && defaultSmsApp != null && defaultSmsApp.equals(getPackageName())) {
                    requestDefaultSms(2);
                }
                return;
            }
        } else {
            finish();
        }
    }

    private void openFaq() {
        final Intent intent = new Intent(this, FaqActivity.class);
        startActivity(intent);
    }

    private void openLocalBackup() {
    }

    /**
     * Used when ActivityManager reports a monkey run and skips the permission flow. Test mode with
     * a nonzero migration role opens the receiver; every other case opens the sender.
     */
    private void onMonkeyClick() {
        if (SystemUtils.isTestMode() && ChannelUtils.getMigrationRole(this) != 0) {
            openReceiver();
        }
        else {
            openSender();
        }
    }

    /**
     * Requests the whole current requiredPermissions array directly through the EasyPermissions
     * helper with code 100. The result comes back through onRequestPermissionsResult to
     * onPermissionsGranted or onPermissionsDenied.
     */
    @SuppressLint("RestrictedApi")
    private void requestAllPermissions() {
        new PermissionRequest.Builder(this, 100, requiredPermissions)
            .build().getHelper().directRequestPermissions(100, requiredPermissions);
    }

    /**
     * Reuses the permission list dialog with the single write-SMS label; confirming opens app
     * settings.
     */
    private void showSmsPermissionDialog() {
        List < String > permissionList = new ArrayList < > ();
        permissionList.add(this.getString(R.string.migration_permission_write_sms));
        showPermissionList(permissionList);
    }

    /**
     * Writes MigrationConfig mode 2 before opening the install tip screen; the sender uses 0 and
     * the receiver 1.
     */
    private void openInstallTip() {
        MigrationConfig.getInstance(this).setMode(2);
        final Intent intent = new Intent();
        intent.setClass(this, AppInstallTipActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.app_install_activity_slide_in_from_bottom, R.anim.no_animation);
    }

    private void openPhoneRecycle() {
        Intent intent = new Intent();
        intent.putExtra("loadUrl", getResources().getString(R.string.phone_recycle_url));
        intent.setClass(this, Html5Activity.class);
        startActivity(intent);
    }

    /**
     * Mode 1 and setEnabled(false) are written to MigrationConfig before the receiver screen
     * starts. setPackage keeps the action from resolving outside this app.
     */
    private void openReceiver() {
        usageStats.onFileName("DataReceiverActivity");
        MigrationConfig.getInstance(this).setMode(1);
        MigrationConfig.getInstance(this).setEnabled(false);
        final Intent intent = new Intent("com.fm.datamigration.sony.action.DATA_RECEIVER_ACTIVITY");
        intent.setPackage(getPackageName());
        startActivity(intent);
    }

    private void openReceiverSelect() {
        usageStats.onFileName("ReceiverSelectActivity");
        final Intent intent = new Intent();
        intent.setClass(this, ReceiverSelectActivity.class);
        startActivity(intent);
    }

    /**
     * Writes mode 0 and starts the sender screen by action, limited to this package.
     */
    private void openSender() {
        usageStats.onFileName("DataSenderActivity");
        MigrationConfig.getInstance(this).setMode(0);
        final Intent intent = new Intent("com.fm.datamigration.sony.action.DATA_SENDER_ACTIVITY");
        intent.setPackage(getPackageName());
        startActivity(intent);
    }

    /**
     * Stops the service started by the last startMigrationService call and clears the intent, so a
     * second call does nothing.
     */
    private void stopMigrationService() {
        if (serviceIntent != null) {
            stopService(serviceIntent);
            serviceIntent = null;
        }
    }

    private void openAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Opens this app's system settings page with request code 2. When it returns, onActivityResult
     * recomputes permissionsGranted, since permissions may have changed there.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 2);
    }

    private void onSmsPermissionResult(DialogInterface dialog,
        boolean which, boolean result) {
        if (result) {
            openAppSettings();
        }
    }

    /**
     * Shows the given entries in SmsPermissionDialog with cancel and open buttons; only a positive
     * result opens app settings. The entries are raw permission names from onPermissionsDenied, or
     * one label from showSmsPermissionDialog.
     */
    private void showPermissionList(List < String > list) {
        SmsPermissionDialog dialog = new SmsPermissionDialog(this, list, getString(R.string.app_name));
        dialog.c((DialogInterface dialog1,
            boolean which, boolean result) -> {
            onSmsPermissionResult(dialog1, which, result);
        }).d(getString(R.string.migration_cancel)).e(getString(R.string.migration_to_open)).f();
    }

    /**
     * Shown when the phone recycle card is tapped while the Wi-Fi interface is down.
     */
    private void showNetworkError() {
        flyme.support.v7.app.b_2.a_2 networkErrorDialog = new flyme.support.v7.app.b_2.a_2(this,
            R.style.Theme_Flyme_AppCompat_Light_Dialog_Alert);
        networkErrorDialog.m(R.string.migration_app_check_network);
        networkErrorDialog.t(this.getText(R.string.action_base_stop_share_dialog_button_confirm), null);
        networkErrorDialog.g(false);
        networkErrorDialog.x();
    }

    /**
     * Runs on the io thread. Statistics are reported only when Wi-Fi is connected; otherwise
     * nothing is sent.
     */
    private void reportStatsIfWifiConnected(Context context) {
        if (NetworkUtils.isWifiConnected(context)) {
            Logger.log("DataMigrationActivity", "Wifi network is connected.");
            StatsReporter.getInstance(context).report();
        }
    }

    /**
     * Keeps the result of S() in actionBar and calls init only when it is non-null.
     */
    @Override
    protected void resetActionBar() {
        actionBar = S();
        if (actionBar != null) {
            actionBar.init();
        }
    }

    /**
     * Only permanently denied permissions lead to the settings dialog. An ordinary denial shows
     * nothing and leaves permissionsGranted unchanged.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List < String > list) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            showPermissionList(list);
        }
    }

    /**
     * Sets the flag only when the granted list covers the whole array, for example 18 granted of
     * 18 required. A partial grant of 17 leaves the flag unchanged, and it is never cleared here.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List < String > list) {
        if (list.size() == requiredPermissions.length) {
            this.permissionsGranted = true;
        }
    }

    /**
     * Code 2 is the settings screen from openAppSettings; the flag is recomputed from the
     * permissions held now.
     */
    @Override
    protected void onActivityResult(int requestCode,
        int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            this.permissionsGranted = EasyPermissions.hasPermissions(this, requiredPermissions);
        }
    }

    /**
     * Leaving by back also stops the service that clicks or initialization started.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopMigrationService();
    }

    /**
     * Every accepted click starts the service again and replaces serviceIntent, even for the about
     * screen or the FAQ.
     */
    @Override
    public void onClick(View v) {
        Logger.log("DataMigrationActivity", "onClick");
        if (isRepeatedClick()) {
            return;
        }

        // usageStats is null until background initialization has run initBootType and again after
        // onDestroy, so clicks in those periods are dropped.
        if (usageStats == null) {
            return;
        }

        startMigrationService();

        // Monkey runs skip both the view dispatch and the permission flow.
        if (ActivityManager.isUserAMonkey()) {
            onMonkeyClick();
            return;
        }

        switch (v.getId()) {
            case R.id.phone_recycle_cardview:
                if (!NetworkUtils.isWifiInterfaceUp(this)) {
                    showNetworkError();
                } else {
                    MigrationUsageStats.getInstance(this).onPhoneRecycleOpened();
                    openPhoneRecycle();
                }
                break;
            case R.id.more_info:
                openAbout();
                break;
            case R.id.local_mz_backup:
                openLocalBackup();
                break;
            // The main and floating buttons share each flow.
            case R.id.receiver_button:
            case R.id.float_receiver_button:
                openReceiverFlow();
                break;
            case R.id.sender_button:
            case R.id.float_sender_button:
                openSenderFlow();
                break;
            case R.id.main_faq_button:
                openFaq();
                break;
            case R.id.app_install_tip_text:
                openInstallTip();
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: handleIntent may finish the activity, needWritePermissions must be set before
     * requestPermissionsIfNeeded reads it, and the views must exist before onResume uses
     * headerAnimView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.log("DataMigrationActivity", "onCreate");
        super.onCreate(savedInstanceState);

        handleIntent(getIntent());
        appContext = getApplicationContext();
        migrationStarted = false;
        needWritePermissions = SystemUtils.isFlymeHelperInstalled(this);
        initViews();
        requestPermissionsIfNeeded();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (headerAnimView != null) {
            headerAnimView.reset();
        }

        Logger.log("DataMigrationActivity", "onDestroy");
        // onProgress(-1) is reported before usageStats is cleared, and clearing it makes any later
        // onClick return early.
        if (usageStats != null) {
            usageStats.onProgress(-1);
            usageStats = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    /**
     * Code 103 is the notification request and is kept away from EasyPermissions. Other codes,
     * such as 100 from requestAllPermissions, are forwarded so that the callbacks update
     * permissionsGranted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            return;
        }
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.log("DataMigrationActivity", "onResume");
        WifiAssistantClient.getInstance(this);
        if (headerAnimView != null && headerAnimView.isStopped()) {
            headerAnimView.playAnimation();
        }

        // The notice shows once per instance while the preference is true; once it is false,
        // initialization starts if it has not. If the notice was shown but the preference stayed
        // true, for example after acceptance through the rationale dialog, neither branch runs,
        // and savePromptAndProceed has already started initialization.
        if (!permissionDialogShown && shouldShowPermissionDialog()) {
            showPermissionDialog();
        } else if (!migrationStarted && !shouldShowPermissionDialog()) {
            startInitialization();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log("DataMigrationActivity", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * migrationStarted is set first so that later onResume calls and dialog exits skip this
     * method. Registration with the application and the tracker runs on the main thread. The block
     * runs once on an io thread, where initBootType sets usageStats and startMigrationService
     * writes serviceIntent. The Observable never emits and is used only to run the block on the io
     * scheduler.
     */
    private void startInitialization() {
        migrationStarted = true;
        ((MigrationApplication) getApplication()).c(this);
        ActivityTracker.register(this);
        Observable.create((emitter) -> {
            MigrationUsageStats.init(getApplication());
            initBootType();
            reportStatsIfWifiConnected(appContext);
            FeatureFlags.getAppId(appContext);
            startMigrationService();
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Appended in the isApiAbove29 branch after ACCESS_MEDIA_LOCATION; its label counterpart is
     * the app description label.
     */
    private void addQueryAllPackagesPermission() {
        String[] queryAllPermissions = new String[] {
            "android.permission.QUERY_ALL_PACKAGES",
        };
        requiredPermissions = concatPermissions(requiredPermissions,
            queryAllPermissions);
    }

    /**
     * Checks the full array, so it must be called after every addition.
     */
    private void checkPermissionsGranted() {
        permissionsGranted = EasyPermissions.hasPermissions(this,
            requiredPermissions);
    }

    /**
     * Called once from onCreate. Each step appends to the field, so a second call would add every
     * entry again. The order of the steps fixes the array order that getAllPermissionLabels
     * mirrors.
     */
    private void requestPermissionsIfNeeded() {
        if (!SystemUtils.isApiAbove32()) {
            addStoragePermission();
        }

        if (SystemUtils.isApiAbove32()) {
            addMediaPermission();
        }

        if (SystemUtils.isApiAbove29()) {
            addMediaLocationPermission();
            addQueryAllPackagesPermission();
        }

        if (needWritePermissions) {
            requiredPermissions = concatPermissions(
                requiredPermissions, writePermissions);
        }

        checkPermissionsGranted();
    }

    /**
     * Each call builds a new intent and overwrites serviceIntent; it is called from both the main
     * thread and the io thread.
     */
    private void startMigrationService() {
        serviceIntent = new Intent(this, DataMigrationService.class);
        startService(serviceIntent);
    }

    /**
     * The receiver button is wired only when isSonyDevice and isFlymeHelperInstalled both hold;
     * otherwise it is hidden and the sender tip is shown. Local backup is always hidden, and the
     * phone recycle card is hidden when present.
     */
    private void initViews() {
        setContentView(R.layout.migration_main);

        moreInfoView = findViewById(R.id.more_info);
        senderButton = findViewById(R.id.sender_button);

        receiverButton = findViewById(R.id.receiver_button);
        floatBtnLayout = findViewById(R.id.float_btn_layout);
        UiUtils.scaleText(1.06f, senderButton);
        UiUtils.scaleText(1.06f, receiverButton);
        if (isNightMode()) {
            receiverButton.setTextColor(Color.WHITE);
        }
        mainTitle = findViewById(R.id.main_title);
        headerAnimView = findViewById(
            R.id.migration_main_anim_view);
        localBackupView = findViewById(
            R.id.local_mz_backup);
        phoneRecycleCard = findViewById(R.id.phone_recycle_cardview);
        if (phoneRecycleCard != null) {
            phoneRecycleCard.setVisibility(View.GONE);
        }

        moreInfoView.setOnClickListener(this);
        senderButton.setOnClickListener(this);
        if (SystemUtils.isSonyDevice() && SystemUtils.isFlymeHelperInstalled(this)) {
            receiverButton.setOnClickListener(this);
        } else {
            findViewById(R.id.tv_migration_tips_sender).setVisibility(View.VISIBLE);
            receiverButton.setVisibility(View.GONE);
        }
        localBackupView.setVisibility(View.GONE);
        localBackupView.setOnClickListener(this);
        if (phoneRecycleCard != null) {
            phoneRecycleCard.setOnClickListener(this);
        }

        resetActionBar();
        setTitleText();
    }

    private String[] getWritePermissionLabels() {
        return new String[] {
            getString(R.string.migration_permission_w_contact),
            getString(R.string.migration_permission_w_calllog),
        };
    }

    /**
     * Opens the receiver path after the notification gate; the outcome is decided in
     * onReceiverPermissionResult.
     */
    private void openReceiverFlow() {
        showNotificationGate((dialog, which, result) -> {
            onReceiverPermissionResult(dialog, which, result);
        });
    }

    private void openSenderFlow() {
        showNotificationGate((dialog, which, result) -> {
            onSenderPermissionResult(dialog, which, result);
        });
    }

    private void setTitleText() {
        mainTitle.setText(R.string.migration_main_meizu_title);
    }

    /**
     * Shown when the startup notice is declined. Its result goes to onStoragePromptResult, where
     * declining again finishes the activity.
     */
    private void showPermissionRationale() {
        new flyme.support.v7.app.f_2.c_2().d(requiredPermissions).c()
        .d(this, (DialogInterface dialog, boolean which) -> {
            onStoragePromptResult(dialog, which);
        });
    }

    /**
     * Lists requiredPermissions with their labels, so it must run after requestPermissionsIfNeeded
     * has filled the array. onResume calls it, which happens after onCreate.
     */
    private void showPermissionDialog() {
        Logger.log("DataMigrationActivity", "showPermissionDialog");
        String title = getString(R.string.app_name);

        e_2 builder = new e_2(this, R.style.Theme_Flyme_AppCompat_Light_Dialog_Alert);
        builder.i(title);
        builder.j(Gravity.NO_GRAVITY);
        builder.n(requiredPermissions, getAllPermissionLabels());
        builder.p(false);
        builder.k(getString(R.string.mz_permission_deny));
        builder.l(DialogHelper.buildHeader(this, false));
        builder.m((DialogInterface dialog, boolean which, boolean result) -> {
            onPermissionRationaleResult(dialog, which, result);
        });
        builder.e().show();
        permissionDialogShown = true;
    }
}
