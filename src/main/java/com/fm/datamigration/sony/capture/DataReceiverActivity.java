/*
 * Shows a four-digit pairing code on the receiving phone and brings up the hotspot and migration
 * services that wait for the sending phone. onCreate builds the screen, generates the code with
 * its derived hotspot SSID and password, and then shows an airplane-mode dialog, shows a
 * permission dialog, or saves the Wi-Fi state and binds DataMigrationService and WlanApService.
 * Local broadcasts from the hotspot service move the screen between loading, ready and expired
 * modes through setViewMode. Callbacks from the migration service decide whether to resume a
 * transfer, open the receive screen or offer the app update. The code, the view mode and the Wi-Fi
 * snapshot survive recreation through the saved instance state, and a restart outside loading mode
 * reuses them instead of starting over.
 */
package com.fm.datamigration.sony.capture;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.fm.datamigration.sony.MigrationApplication;
import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.share.service.DataMigrationService;
import com.fm.datamigration.sony.share.service.WlanApService;
import com.fm.datamigration.sony.ui.ActionReceiveActivity;
import com.fm.datamigration.sony.ui.MigrationBaseActivity;
import com.fm.datamigration.sony.ui.SpannedTextView;

import android.view.animation.PathInterpolator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.dialog.UiUtils;
import flyme.support.v7.app.b_2;
import flyme.support.v7.app.e_2;
import app.migration.MigrationConfig;
import app.migration.TransferCallbackAdapter;
import app.network.BackupSessionManager;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;
import settings.MigrationSettings;
import app.migration.task.ItemInfo;
import app.util.ChannelUtils;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.PermissionUtil;
import app.util.SystemUtils;
import app.util.WifiStateUtils;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Both service fields are non-null only while their binding is connected, so every call into a
 * service first checks for null. The activity listens for clicks on the two recreate controls and
 * on the install-tip text.
 */
public class DataReceiverActivity extends MigrationBaseActivity implements View.OnClickListener {
    private static final String TAG = "DataReceiverActivity";

    private static final int ACTION_REQUEST_PERMISSIONS = 1;

    /**
     * View modes handled by setViewMode. Loading shows the waiting layout and blocks the back key,
     * ready shows the code, and expired shows the expired layout. The current mode is saved across
     * recreation.
     */
    private static final int NETWORK_LOADING = 1;
    private static final int NETWORK_READY = 2;
    private static final int NETWORK_EXPIRED = 3;

    private SpannedTextView codeView;
    private TextView appInstallTipView;
    private TextView tipsText;
    private Button recreateButton;
    private TextView recreateTextView;
    private View codeLayout;
    private View expiredLayout;
    private WifiStateUtils.WifiStateSnapshot wifiState;
    /**
     * Pairing code in the range 1000 to 9999, chosen in generateCode. The hotspot SSID and
     * password are both derived from it, so it must be set before they are built.
     */
    private int code = 0;
    private int socketCode = 0;
    private String wlanSsid;
    private String wlanPassword;
    private boolean migrationStarted = false;
    private int networkViewMode = NETWORK_LOADING;
    /**
     * Set only when the activity is recreated from saved state in a mode other than loading.
     * generateCode then keeps the restored code, saveWifiState keeps the restored snapshot, and
     * the migration connection skips starting a new server session.
     */
    private boolean restarted = false;
    /**
     * Reset in each onCreate so that the runtime permission request runs on the first window focus
     * of each instance only.
     */
    private boolean focusHandled;
    private DataMigrationService migrationService;
    private WlanApService wlanApService;
    private ServiceConnection migrationConnection;
    private ServiceConnection wlanApConnection;
    /**
     * Registered with the migration service when it connects and removed in onDestroy, so its
     * callbacks only reach a live activity.
     */
    private TransferCallbackAdapter migrationListener = new TransferCallbackAdapter() {
        @Override
        public void onError(int code) {

            switch (code) {
                // Code 0 branches on the session status: 1 resumes the transfer, 2 (this app is
                // newer) takes role 0, the phone that sends its app, as DataSenderActivity does,
                // and any other value opens the receive screen.
                case 0:
                    int status = BackupSessionManager.getInstance(getApplicationContext()).getStatus();
                    Logger.debug(TAG, " status " + status);
                    if (status == 1) {
                        startTransfer();
                    } else if (status == 2) {
                        MigrationConfig.getInstance(getApplicationContext()).setRole(0);
                    } else {
                        Logger.debug(TAG, " onPeerSocketConnect startActionReceive");
                        openActionReceive();
                    }
                    break;
                // Reported errors are turned into a dialog only while migrationStarted is true;
                // otherwise they are ignored.
                case 1:
                    if (migrationStarted) {
                        showErrorDialog(R.string.action_base_socket_error_dialog_title);
                    }
                    break;
                // Asks the hotspot service to change its channel. Nothing happens if that service
                // is not bound.
                case 2:
                    Logger.debug(TAG, " CODE_CHANGE_5G");
                    if (wlanApService != null) {
                        wlanApService.changeApChannel(true);
                    }
                    break;
                // The dialog's confirm button restores the WLAN state and closes this screen.
                case 4:
                    showErrorDialog(R.string.action_base_socket_system_downgrade_receiver);
                    break;
            }
        }

        @Override
        public void onItemResult(int op, ItemInfo itemInfo) {
            // Op 0 shows a toast about the other phone and closes this screen. Op 1 asks the user
            // to confirm the update for the given item. Any other op is ignored.
            if (op == 0) {
                showOtherPhoneToast();
                finish();
            } else if (op == 1) {
                confirmReceive(itemInfo);
            }
        }
    };
    /**
     * Keeps the tips text and the recreate text in step with the code view. Mode 0 shows the
     * normal tips and enables the recreate text. Modes 1 and 2, set by the waiting view and by
     * showCodeView, show the generating text and make the recreate text unclickable at 25%
     * opacity.
     */
    private SpannedTextView.ModeChangeListener codeModeListener = new SpannedTextView.ModeChangeListener() {
        @Override
        public void onModeChanged(int mode) {
            switch (mode) {
                case 0:
                    tipsText.setText(R.string.data_receiver_code_tips);
                    recreateTextView.setClickable(true);
                    recreateTextView.setAlpha(1f);
                    break;
                case 1:
                case 2:
                    tipsText.setText(R.string.data_receiver_code_generating);
                    recreateTextView.setClickable(false);
                    recreateTextView.setAlpha(0.25f);
                    break;
            }
        }
    };


    /**
     * In normal runs the hotspot password is derived by NetworkUtils from the code's decimal
     * string, for example "4821". Under a monkey or with auto-test enabled, a value from
     * ChannelUtils is used instead, so the code has no effect.
     */
    private String buildPassword(int code) {
        return (!ActivityManager.isUserAMonkey() && !ChannelUtils.isAutoTestEnabled(this))
                ? NetworkUtils.getSoftApPassword(String.valueOf(code)) : ChannelUtils.getMonkeyCodeOrDefault(this);
    }

    /**
     * Uses the same rule as buildPassword: the SSID comes from the code's decimal string in normal
     * runs and from ChannelUtils under a monkey or auto-test.
     */
    private String buildSsid(int code) {
        return (!ActivityManager.isUserAMonkey() && !ChannelUtils.isAutoTestEnabled(this))
                ? NetworkUtils.getSoftApSsid(String.valueOf(code)) : ChannelUtils.getMonkeyCode(this);
    }


    /**
     * An "extra_event" of 1 finishes and removes every task this app owns. A missing extra reads
     * as 0 and does nothing. It is called from both onCreate and onNewIntent, so an exit request
     * also reaches an instance that is already running.
     */
    private void handleExitIntent(Intent intent) {
        if (intent == null) {
            Logger.debug(TAG, " intent is null");
            return;
        }
        int event = intent.getIntExtra("extra_event", 0);
        if (event == 1) {
            Logger.debug(TAG, "Need exit the activity and service.");
            ActivityManager activityManager  = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.AppTask> appTaskList = activityManager.getAppTasks();
            for (ActivityManager.AppTask appTask :appTaskList) {
                    Logger.debug(TAG, " appTask "+ appTask.toString() + " taskInfo " + appTask.getTaskInfo().toString());
                    appTask.finishAndRemoveTask();
            }
        }
    }

    /**
     * Binds both services with BIND_AUTO_CREATE, creating them if needed. On the migration
     * connection, the listener and Wi-Fi snapshot are handed over before the server session
     * starts, so the session's first callbacks find them in place. After a restart, both the
     * session start and the Wi-Fi receiver registration are skipped.
     */
    private void bindServices() {
        migrationConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                DataMigrationService.LocalBinder binder = (DataMigrationService.LocalBinder) service;
                migrationService = binder.getService();
                migrationService.addListener(migrationListener);
                migrationService.setWifiState(wifiState);
                if (!restarted) {
                    migrationService.startServerSession();
                    migrationService.registerWifiReceiver(1);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.debug(TAG, "onServiceDisconnected");
                migrationService = null;
            }
        };
        bindService(new Intent(this, DataMigrationService.class), migrationConnection, BIND_AUTO_CREATE);

        wlanApConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The local receiver is registered before the service gets its credentials, so any
                // state broadcast the service sends after that point is delivered to
                // wlanApReceiver.
                IntentFilter filter = new IntentFilter();
                filter.addAction("local_action_wlan_ap");
                LocalBroadcastManager.getInstance(DataReceiverActivity.this)
                        .registerReceiver(wlanApReceiver, filter);
                WlanApService.LocalBinder binder = (WlanApService.LocalBinder) service;
                wlanApService = binder.getService();
                // wlanSsid and wlanPassword come from generateCode, which onCreate runs before any
                // path that binds the services.
                wlanApService.setCredentials(wlanSsid, wlanPassword);
                wlanApService.registerWifiReceiver();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (wlanApReceiver != null) {
                    LocalBroadcastManager.getInstance(wlanApService)
                            .unregisterReceiver(wlanApReceiver);
                }
                wlanApReceiver = null;
                wlanApService = null;
            }
        };
        bindService(new Intent(this, WlanApService.class), wlanApConnection, BIND_AUTO_CREATE);
    }

    /**
     * Turns the MigrationSettings flag on if it is off. Calling it again leaves the flag on.
     */
    private void keepAwake() {
        MigrationSettings settings = MigrationSettings.getInstance(this);
        if (!settings.isEnabled()) {
            settings.setEnabled(true);
        }
    }

    /**
     * nextInt(9000) yields 0 to 8999, and adding 1000 gives 1000 to 9999, so the code always has
     * four digits: 0 gives 1000 and 8999 gives 9999. After a restart the restored code is kept, so
     * the SSID and password match those from before the recreation.
     */
    private void generateCode() {
        if (!restarted) {
            code = new SecureRandom().nextInt(9000) + 1000;
        }
        wlanSsid = buildSsid(code);
        wlanPassword = buildPassword(code);
    }

    /**
     * Hands the item to the migration service for installation. If the service is not bound, the
     * item is dropped without notice.
     */
    private void sendItemInfo(ItemInfo itemInfo) {
        if (migrationService != null) {
            Logger.debug(TAG,"itemInfo -->> " + itemInfo);
            migrationService.installDataMigrationApp(itemInfo);
        }
    }

    /**
     * Reads the global airplane-mode setting, where 1 means on. If the setting does not exist, the
     * exception is caught and the method reports off.
     */
    private boolean isAirplaneModeOn() {
        boolean isEnabled = false;
        try {
            isEnabled = Settings.Global.getInt(getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON) == 1;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return isEnabled;
    }

    /**
     * Runs on the RxJava io scheduler. It checks six contact, call-log, settings and SMS
     * permissions and requests only those still denied, so nothing is requested when all are
     * granted. The result arrives in onRequestPermissionsResult under ACTION_REQUEST_PERMISSIONS.
     */
    private void requestPermissions() {
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> result) {
                String[] permissions = {Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.WRITE_CALL_LOG,
                        Manifest.permission.WRITE_SETTINGS,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.READ_SMS};

                List<String> deniedPermissions = PermissionUtil.getDeniedPermissions(getApplicationContext(), permissions);
                int size = deniedPermissions.size();
                if (size > 0) {
                    ActivityCompat.requestPermissions(DataReceiverActivity.this,
                            deniedPermissions.toArray(new String[size]),
                            ACTION_REQUEST_PERMISSIONS);
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Called directly from onCreate, so the restored values are in place before setViewMode,
     * generateCode and the service binding use them. socket_code falls back to its current value,
     * while the other ints default to 0.
     */
    private void restoreState(Bundle state) {
        super.onRestoreInstanceState(state);
        code = state.getInt("code");
        socketCode = state.getInt("socket_code",socketCode);
        networkViewMode = state.getInt("network_view_mode");
        wifiState = state.getParcelable("wifi_state");
    }

    /**
     * The snapshot is taken before bindServices runs and is later given to the migration service.
     * After a restart the restored snapshot is kept, so the first run's state is not replaced by
     * one read after the services started.
     */
    private void saveWifiState() {
        if (restarted) {
            Logger.info(TAG, "No need save wifi state.");
            return;
        }

        wifiState = WifiStateUtils.saveWifiState(this);
    }

    /**
     * Called when the session status reports 1. It resumes the session and does nothing if the
     * migration service is not bound.
     */
    private void startTransfer() {
        if (migrationService != null) {
            migrationService.resumeSession();
        }
    }

    /**
     * The positive button calls startMigration and then closes this screen. If the activity is
     * already finishing, the dialog is built but never shown, so it is not attached to a closing
     * window.
     */
    private void showAriDialog() {
        b_2.a_2 builder = new b_2.a_2(this);
        DialogInterface.OnClickListener clickListener=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        startMigration();
                        finish();
                        break;
                }

            }
        };
        builder.u(R.string.action_base_socket_ari_dialog_title);
        builder.s(R.string.migration_base_dialog_confirm_button, clickListener);
        builder.g(false);
        if (isFinishing()) {
            Logger.debug(TAG,"The activity is finishing when show dialog");
            return;
        }
        builder.c().show();
    }


    /**
     * Code view mode 1 makes codeModeListener show the generating text and disable the recreate
     * text.
     */
    private void showWaitingView() {
        codeLayout.setVisibility(View.VISIBLE);
        expiredLayout.setVisibility(View.GONE);
        codeView.setMode(1);
    }


    /**
     * Shared by socket errors, the downgrade error and hotspot failures. Confirming restores the
     * WLAN state through the migration service, if it is bound, and then finishes. The dialog is
     * skipped while the activity is finishing.
     */
    private void showErrorDialog(int stringId) {
        b_2.a_2 builder = new b_2.a_2(this);
        DialogInterface.OnClickListener clickListener=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        if (migrationService != null) {
                            migrationService.restoreWlanState();
                        }
                        finish();
                        break;
                }

            }
        };
        builder.s(R.string.data_receiver_fail_confirm_button, clickListener);
        builder.u(stringId);
        builder.g(false);
        if (isFinishing()) {
            Logger.debug(TAG,"The activity is finishing when show dialog");
            return;
        }
        builder.c().show();
    }

    /**
     * networkViewMode still holds the previous mode here, because setViewMode stores the new one
     * only afterwards. Going from loading to ready therefore sets code view mode 2, while a
     * recreation that restored the ready mode sets mode 0.
     */
    private void showCodeView() {
        expiredLayout.setVisibility(View.GONE);
        codeLayout.setVisibility(View.VISIBLE);
        codeView.setText(String.valueOf(code));
        if (networkViewMode == NETWORK_LOADING) {
            codeView.setMode(2);
        } else {
            codeView.setMode(0);
        }
    }

    private void showExpiredView() {
        expiredLayout.setVisibility(View.VISIBLE);
        codeLayout.setVisibility(View.GONE);
    }

    /**
     * The new mode is stored after the view switch, which lets showCodeView see the previous mode.
     * An unknown value changes no view but is still stored.
     */
    private void setViewMode(int mode) {
        switch (mode) {
            case NETWORK_LOADING:
                showWaitingView();
                break;
            case NETWORK_READY:
                showCodeView();
                break;
            case NETWORK_EXPIRED:
                showExpiredView();
                break;
            default:
                break;
        }
        networkViewMode = mode;
    }



    /**
     * Lists the app's permissions with matching summaries, paired by index; the four network
     * permissions share one summary. When the callback's checked flag is true, the notice is
     * turned off in preferences and the same save-and-bind as onCreate follows. Otherwise the
     * activity closes. The extra link opens the privacy page from assets in MigrationWebActivity.
     */
    private void showPermissionDialog() {
        Logger.debug(TAG,"showPermissionDialog");
        e_2 dialog = new e_2(this,
                R.style.Theme_Flyme_AppCompat_Light_Dialog_Alert);

        String title = getString(R.string.app_name);
        String[] permissions = {
                Manifest.permission.INTERNET,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.EXPAND_STATUS_BAR,
                Manifest.permission.READ_SMS,
                Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.GET_PACKAGE_SIZE,
                Manifest.permission.READ_PHONE_STATE
        };

        String[] summaries = {
                getString(R.string.migration_permission_internet),
                getString(R.string.migration_permission_wakelock),
                getString(R.string.migration_permission_write_external_storage),
                getString(R.string.migration_permission_r_contact),
                getString(R.string.migration_permission_w_contact),
                getString(R.string.migration_permission_network),
                getString(R.string.migration_permission_network),
                getString(R.string.migration_permission_network),
                getString(R.string.migration_permission_network),
                getString(R.string.migration_permission_r_calllog),
                getString(R.string.migration_permission_expand_status_bar),
                getString(R.string.migration_permission_r_sms),
                getString(R.string.migration_permission_w_calllog),
                getString(R.string.migration_permission_get_pak_size),
                getString(R.string.migration_permission_r_phone_state),
                getString(R.string.migration_permission_location)
        };

        dialog.i(title);
        dialog.n(permissions, summaries);
        dialog.p(false);
        dialog.m(new e_2.h_2() {
            @Override
            public void a(DialogInterface dialog, boolean confirm, boolean checked) {
                if (checked) {
                    SharedPreferences.Editor preferences = getSharedPreferences("data_migration_preferences", Context.MODE_PRIVATE).edit();
                    preferences.putBoolean("data_migration_notify_permission", false);
                    preferences.apply();
                    dialog.dismiss();
                    Observable.create(new ObservableOnSubscribe<Object>() {
                        @Override
                        public void subscribe(ObservableEmitter<Object> emitter) {
                            saveWifiState();
                            bindServices();
                        }
                    }).delay(1, TimeUnit.SECONDS)
                            .observeOn(Schedulers.newThread())
                            .subscribe();
                } else {
                    dialog.dismiss();
                    finish();
                }
            }
        });

        dialog.r(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MigrationWebActivity.launch(DataReceiverActivity.this, null, "file:///android_asset/privacy_policy.html");
            }
        });

        dialog.e().show();
    }

    /**
     * Plays a horizontal shake on the tips text when back is pressed during loading. Five
     * translations of 24, -41, 22, -12 and 6 pixels start at 0, 128, 256, 416 and 586 ms, so the
     * last one ends at 762 ms. Fill-after is off, so the text returns to its place.
     */
    private void shakeTips() {

                PathInterpolator bezierInterpolator = new PathInterpolator(0.33f, 0.00f, 0.66f, 1.00f);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.setFillAfter(false);

                // 左右震动
                Animation animation = new TranslateAnimation(
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 24,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0
                );
                animation.setInterpolator(bezierInterpolator);
                animation.setDuration(128);
                animationSet.addAnimation(animation);

                // 右-左
                animation = new TranslateAnimation(
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, -41,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0
                );
                animation.setInterpolator(bezierInterpolator);
                animation.setStartOffset(128);
                animation.setDuration(128);
                animationSet.addAnimation(animation);

                // 左-右
                animation = new TranslateAnimation(
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 22,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0
                );
                animation.setInterpolator(bezierInterpolator);
                animation.setStartOffset(256);
                animation.setDuration(160);
                animationSet.addAnimation(animation);

                // 右-左
                animation = new TranslateAnimation(
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, -12,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0
                );
                animation.setInterpolator(bezierInterpolator);
                animation.setStartOffset(416);
                animation.setDuration(160);
                animationSet.addAnimation(animation);

                // 左-右
                animation = new TranslateAnimation(
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 6,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0
                );
                animation.setInterpolator(bezierInterpolator);
                animation.setStartOffset(586);
                animation.setDuration(176);
                animationSet.addAnimation(animation);

                tipsText.startAnimation(animationSet);

    }

    /**
     * On confirm, the notification is shown and the item is passed to the service before the
     * update screen opens and this one finishes. On cancel, the screen just finishes.
     */
    private void confirmReceive(final ItemInfo itemInfo) {
        showUpdateAppDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        showUpdateNotification();
                        sendItemInfo(itemInfo);
                        startUpdateAppActivity();
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Extra values from the hotspot service: 1 opens the receive screen, 2 shows the expired view,
     * 3 shows the code, and 4 shows the hotspot error. A missing extra reads as -1 and is ignored,
     * like any other unlisted value.
     */
    private BroadcastReceiver wlanApReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && action.equals("local_action_wlan_ap")) {
                int param = intent.getIntExtra("local_action_wlan_ap", -1);
                Logger.debug(TAG, "BroadcastReceiver param: " + param);
                switch (param) {
                    case 2:
                        setViewMode(NETWORK_EXPIRED);
                        break;
                    case 3:
                        setViewMode(NETWORK_READY);
                        break;
                    case 4:
                        showErrorDialog(R.string.receive_failed_reason_softap_error);
                        break;
                    case 1:
                        Logger.debug(TAG, " LOCAL_ACTION_GOTO_ACTION_RECEIVE startActionReceive");
                        openActionReceive();
                        break;
                }
            }
        }
    };

    /**
     * This screen finishes right after launching ActionReceiveActivity.
     * AppInstallTipActivity.reset is called last, after the new screen has been started.
     */
    private void openActionReceive() {
        Intent intent = new Intent();
        intent.setClass(this,ActionReceiveActivity.class);
        startActivity(intent);
        finish();

        AppInstallTipActivity.reset();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult requestCode : " + requestCode
                + ", resultCode : " + resultCode);
        // Only the pair of request code 1 and result code 1 is handled here. It restores the WLAN
        // state and closes this screen; every other result goes to the superclass.
        if (requestCode == 1 && resultCode == 1) {
            if (migrationService != null) {
                migrationService.restoreWlanState();
            }
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * While loading, back only shakes the tips and is otherwise ignored. Otherwise the hotspot
     * service is unbound first, and its connection field is set to null so onDestroy does not
     * unbind it again. The WLAN state is then restored. super.onBackPressed runs on every
     * non-loading path, including after finish or startMigration.
     */
    @Override
    public void onBackPressed() {
        Logger.debug(TAG, "onBackPressed");
        if (networkViewMode == NETWORK_LOADING) {
            Logger.debug(TAG, "Network is loading, just return");
            shakeTips();
            return;
        }
        if (wlanApService != null) {
            unbindService(wlanApConnection);
            wlanApService = null;
            wlanApConnection = null;
        }
        if (migrationService != null) {
            migrationService.restoreWlanState();
        }

        if (MigrationConfig.getInstance(this).isEnabled()) {
            Logger.debug(TAG, " come from setup app, then finish");
            finish() ;
        } else {
            // When isFirstLaunch(false) returns false, the screen just finishes. Otherwise
            // startMigration runs before the superclass handles back.
            if (!((MigrationApplication) getApplication()).isFirstLaunch(false)) {
                Logger.debug(TAG, " come from shortcut, then finish ");
                finish() ;
            } else
                startMigration();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Logger.debug(TAG, "onClick");
        int id = v.getId();
        switch (id) {
            case R.id.data_receiver_code_recreate:
            case R.id.data_receiver_code_recreate_text:
                // The screen goes back to loading before the channel change, so back stays blocked
                // until the service reports the new state. Before the service is bound, or once back
                // has unbound it, there is nothing to change.
                if (wlanApService == null) {
                    break;
                }
                setViewMode(NETWORK_LOADING);
                wlanApService.changeApChannel(true);
                break;
            case R.id.app_install_receiver_tip_text:
                // isRepeatedClick drops quick repeated taps, so the tip screen is not opened
                // twice.
                if (isRepeatedClick()) return;
                Intent intent = new Intent();
                intent.setClass(this, AppInstallTipActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.app_install_activity_slide_in_from_bottom,R.anim.no_animation);
                break;
            default:
                break;
        }
    }

    /**
     * Exit intents are handled first and the config mode is set to 1 before any view work. Saved
     * state is restored before setViewMode and generateCode. A recreation that happened during
     * loading leaves restarted false, so a fresh code is drawn. In large-font mode the two tip
     * texts get 60-pixel top and bottom padding.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate : " + this);

        handleExitIntent(getIntent());

        MigrationConfig.getInstance(this).setMode(1);

        setContentView(R.layout.migration_data_receiver_code);
        keepAwake();
        codeLayout = findViewById(R.id.data_receiver_code_layout);
        expiredLayout = findViewById(R.id.data_receiver_code_expired_layout);
        tipsText = findViewById(R.id.data_receiver_code_tips);
        codeView = findViewById(R.id.data_receiver_code);
        codeView.setOnModeChangeListener(codeModeListener);
        recreateButton = findViewById(R.id.data_receiver_code_recreate);
        appInstallTipView = findViewById(R.id.app_install_receiver_tip_text);
        recreateTextView = findViewById(R.id.data_receiver_code_recreate_text);
        recreateButton.setOnClickListener(this);
        appInstallTipView.setOnClickListener(this);
        recreateTextView.setOnClickListener(this);
        focusHandled = false;
        if (savedInstanceState != null) {
            Logger.debug(TAG, "The activity is restarted.");
            restoreState(savedInstanceState);
            if (networkViewMode != NETWORK_LOADING) {
                restarted = true;
            }
        }
        if (UiUtils.isLargeFontMode(this)) {
            appInstallTipView.setPadding(appInstallTipView.getPaddingLeft(), 60, appInstallTipView.getPaddingRight(), 60);
            recreateTextView.setPadding(recreateTextView.getPaddingLeft(), 60, recreateTextView.getPaddingRight(), 60);
        }
        resetActionBar();
        setViewMode(networkViewMode);
        generateCode();
        // Returning here means the services are never bound while airplane mode is on. The
        // dialog's confirm button leaves through startMigration instead.
        if (isAirplaneModeOn()) {
            showAriDialog();
            return;
        }
        // The permission dialog is shown only when the config is not enabled and SystemUtils asks
        // for the notice. Its confirm path runs the same save-and-bind as the else branch.
        if (!MigrationConfig.getInstance(this).isEnabled() && SystemUtils.shouldNotifyPermission(this)) {
            Logger.debug(TAG,  " is Cta and need permission");
            showPermissionDialog();
        } else {
            // saveWifiState must come before bindServices, because the migration connection passes
            // wifiState to the service.
            Observable.create(new ObservableOnSubscribe<Object>() {
                @Override
                public void subscribe(ObservableEmitter<Object> emitter) {
                    saveWifiState();
                    bindServices();
                }
            }).delay(1, TimeUnit.SECONDS)
                    .observeOn(Schedulers.newThread())
                    .subscribe();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy : " + this);
        // The client handler and listener are cleared before unbinding, so the service does not
        // call back into a destroyed activity. A binding is released whether or not its service
        // has connected yet.
        if (migrationService != null) {
            migrationService.clearClientHandler();
            migrationService.removeListener(migrationListener);
        }
        if (migrationConnection != null) {
            unbindService(migrationConnection);
            migrationService = null;
            migrationConnection = null;
        }
        if (wlanApConnection != null) {
            unbindService(wlanApConnection);
            wlanApService = null;
        }
        // The hotspot receiver is unregistered from the local broadcast manager even if the
        // service never connected. The code view is then put back to mode 0 before the activity is
        // destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wlanApReceiver);
        codeView.setMode(0);
        super.onDestroy();
    }

    /**
     * Lets an exit event reach this instance when it is brought back to the front instead of being
     * recreated.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleExitIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Every menu item, such as the action bar's up button, is sent through onBackPressed, so the
     * loading guard and the service cleanup apply. The item is always reported as handled, even
     * under a monkey, where nothing happens.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug(TAG, "onOptionsItemSelected");
        if (!ActivityManager.isUserAMonkey()) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ACTION_REQUEST_PERMISSIONS) {
            // Only on API 23 exactly, if the app cannot write system settings, the user is sent to
            // OpenPermissionActivity with permission type 2, and this screen closes.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
                Intent intent = new Intent(this, OpenPermissionActivity.class);
                intent.putExtra("permission_type", 2);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys are read back by restoreState. wifi_state keeps the Wi-Fi snapshot so a
        // restart does not take a new one.
        super.onSaveInstanceState(outState);
        outState.putInt("code", code);
        outState.putInt("socket_code", socketCode);
        outState.putInt("network_view_mode", networkViewMode);
        outState.putParcelable("wifi_state", wifiState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.debug(TAG, "onWindowFocusChanged : " + hasFocus);
        // focusHandled makes the permission request run only on the first focus gain after
        // onCreate, not on each return from a dialog or another screen.
        if (hasFocus && !focusHandled) {
            focusHandled = true;
            requestPermissions();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
