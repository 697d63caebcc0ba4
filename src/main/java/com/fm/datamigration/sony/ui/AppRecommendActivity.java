/*
 * Shows a grid of recommended apps built from the package list of the report action registered
 * under type 769. The list is paged 16 items at a time, and the user can tick items, page on, or
 * leave through the install, quit or migrate buttons, each of which finishes the activity.
 * onCreate builds the views and then either shows the permission dialog or calls initData, which
 * sets up the lists and adapter and starts loadRecommendApps. Loading runs on an RxJava io thread
 * and hands results to the main-thread Handler, as LoadState messages or a posted Runnable, and
 * showState then switches between the loading, grid and no-network layouts.
 */
package com.fm.datamigration.sony.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.capture.DataMigrationActivity;
import com.fm.datamigration.sony.capture.MigrationWebActivity;
import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.AppItemInfo;
import com.fm.datamigration.sony.data.MigrationData;
import com.meizu.common.widget.PressAnimLayout;

import app.backup.ReportAppAction;

import app.dialog.AppListAdapter;

import flyme.support.v7.app.AlertDialog;
import flyme.support.v7.app.e_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.util.FeatureFlags;
import app.util.Logger;
import util.NotificationHelper;
import app.util.SystemUtils;
import app.util.NetworkUtils;
import app.util.AppDataFiles;

import app.migration.MigrationConfig;
import app.network.BackupSessionManager;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

public class AppRecommendActivity extends MigrationBaseActivity {
    private View titleLayout = null;
    private View networkLoadingLayout = null;
    private View noInternetLayout = null;
    private GridView appGridView = null;
    private TextView refreshButton = null;
    /**
     * Kept from onSubscribe so the load can be disposed once it has run, or in onDestroy.
     */
    private Disposable subscription = null;
    private TextView quitButton = null;
    private Button migrateButton = null;
    private Button installButton = null;
    /**
     * Every recommended app; the grid pages through it with shownCount as the cursor.
     */
    private ArrayList<AppItemInfo> allAppItems;
    /**
     * The page currently shown, at most 16 items; the adapter is built over this list and is
     * refreshed after each change to it.
     */
    private CopyOnWriteArrayList<AppItemInfo> showAppItems;
    private AppListAdapter appAdapter;
    private boolean isSameBrand;
    private Context context;
    /**
     * Its enabled state follows the ticks: item clicks enable it only while at least one item is
     * checked.
     */
    private PressAnimLayout pressLayout;
    private NotificationHelper helper;
    private Button retryButton = null;
    /**
     * One listener for all five buttons, dispatched by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Acts only when the network is connected or connecting; otherwise the tap does
                // nothing visible.
                case R.id.bt_retry:
                    if (NetworkUtils.isNetworkConnectedOrConnecting(context)) {
                        titleLayout.setVisibility(View.VISIBLE);
                        appGridView.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.VISIBLE);
                        noInternetLayout.setVisibility(View.GONE);
                        loadRecommendApps();
                    }
                    break;
                case R.id.refresh_apps:
                    loadMoreApps();
                    // Re-enabled after paging even though the new page's ticks have not been
                    // counted.
                    pressLayout.setEnabled(true);
                    break;
                // Without a full connection the user gets the Wi-Fi dialog and the activity stays
                // open.
                case R.id.install_btn:
                    if (NetworkUtils.isNetworkConnected(context)) {
                        installSelectedApps();
                    } else {
                        showNetworkDialog();
                    }
                    break;
                case R.id.quit_btn:
                    startMigrationWithReceiver();
                    finish();
                    break;
                // Goes straight to DataMigrationActivity without calling
                // startMigrationWithReceiver, unlike quit and install.
                case R.id.migrate_btn:
                    Intent intent = new Intent(AppRecommendActivity.this, DataMigrationActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Static, so it is shared by every instance of this activity; initData and showState(SHOW)
     * reset it to 0 before the first page.
     */
    private static int shownCount;

    /**
     * Created while the activity is constructed on the main thread, so messages and posted
     * Runnables run there; what 1 carries a LoadState in obj.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {

                LoadState state = (LoadState)msg.obj;
                if (state != null) {
                    showState(state);
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * ERROR and NONE both show the no-network layout; ERROR is reached when the load returns no
     * apps.
     */
    private enum LoadState {
        NONE,LOADING,SHOW,ERROR;
    }

    /**
     * Replaces the shown page with the next one. With 40 apps and shownCount 16, the window is 16
     * to 32; the next tap gives 32 to 40, shownCount becomes 40 and refresh is disabled.
     */
    private void loadMoreApps() {
        // Once refresh is disabled because every app has been shown, further taps are ignored
        // here.
        if (!refreshButton.isEnabled()) {
            return;
        }
        if (shownCount >= allAppItems.size()) {
            Logger.debug("AppRecommendActivity", " all apps is showed, return");
            return;
        }
        int firstIndex;
        int endIndex;
        synchronized (this) {
            firstIndex = shownCount;
            endIndex = firstIndex + Math.min(16, allAppItems.size() - shownCount);
            if (showAppItems != null) {
                showAppItems.clear();
                // The old page is replaced, not extended, so the grid shows only the new items.
                showAppItems.addAll(new CopyOnWriteArrayList<AppItemInfo>(allAppItems.subList(firstIndex, endIndex)));
                shownCount += showAppItems.size();
            }
            appAdapter.notifyDataSetChanged();
            // The label shows the page size, not the number of ticked items.
            installButton.setText(context.getResources().getString
                    (R.string.migration_install_app_num, showAppItems.size()));
            Logger.debug("AppRecommendActivity", "changeApps : firstIndex " + firstIndex
                    + " endIndex " + endIndex + " mGridAppChangeCount " + shownCount);
        }
        // The size check keeps the button enabled while the list is still empty.
        if (allAppItems.size() > 0 && shownCount >= allAppItems.size()) {
            refreshButton.setEnabled(false);
        }
    }

    /**
     * Emits a single item and never completes; observeOn moves onNext to an io thread, so the
     * network request and action lookups run off the main thread.
     */
    private void loadRecommendApps() {
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                emitter.onNext(1);
            }
        })
                .observeOn(Schedulers.io())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.debug("AppRecommendActivity", " onSubscribe ");
                        subscription = d;
                    }

                    @Override
                    public void onNext(Object value) {
                        // The loading state needs a full connection, as the request below does;
                        // while still connecting the no-network screen offers retry.
                        if (NetworkUtils.isNetworkConnected(context)) {
                            // The state change is sent to the Handler because this runs on the io
                            // thread.
                            messageHandler.obtainMessage(1,LoadState.LOADING).sendToTarget();
                        } else {
                            messageHandler.obtainMessage(1,LoadState.NONE).sendToTarget();
                        }
                        // Only with a full connection are the apps requested and the subscription
                        // disposed; otherwise it stays open until onDestroy or the next retry.
                        if (NetworkUtils.isNetworkConnected(context)) {
                            boolean networkConnected = NetworkUtils.isNetworkConnected(context);
                            Logger.debug("AppRecommendActivity", "onNext initData networkConnected " + networkConnected);
                            if (networkConnected) {
                                requestRecommendApps();
                            }
                            // Runs after the request so its checks come once the recommendation
                            // list has been handed to the Handler.
                            checkMovedApps();
                            if (subscription != null && !subscription.isDisposed()) {
                                subscription.dispose();
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * The positive button opens the system Wi-Fi settings; the negative button only dismisses.
     */
    private void showNetworkDialog(){
        new AlertDialog.Builder(this, R.style.Theme_Flyme_AppCompat_Light_Dialog_Alert)
                .n(context.getResources().getString(R.string.migration_app_check_network))
                .p(context.getResources().getString(R.string.migration_update_app_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).t(context.getResources().getString(R.string.migration_app_configure_network), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                dialog.dismiss();

            }
        }).c().show();
    }

    /**
     * Reached from onCreate, or from the permission dialog once the user accepts; it must run
     * after initViews, since it attaches the adapter to the grid.
     */
    private void initData() {
        shownCount = 0;
        context = getApplicationContext();
        // True only when the peer session's manufacturer code equals 1; within this class the
        // value is only logged.
        isSameBrand = BackupSessionManager.getInstance(this.context).getSessionInfo().getManufacturer() == 1;
        helper = new NotificationHelper(context);

        allAppItems = new ArrayList<AppItemInfo>(50);
        showAppItems = new CopyOnWriteArrayList<AppItemInfo>();
        // The adapter gets showAppItems itself, and the paging code mutates that list and then
        // calls notifyDataSetChanged.
        appAdapter = new AppListAdapter(this, showAppItems);
        appGridView.setAdapter(appAdapter);
        Logger.debug("AppRecommendActivity", " mIsSameBrand : " + isSameBrand);


        loadRecommendApps();
    }

    @SuppressLint({"StringFormatMatches"})
    private void initViews() {
        setContentView(R.layout.app_recommand_layout);
        S().k();
        titleLayout = findViewById(R.id.recommand_app_title_layout);
        networkLoadingLayout = findViewById(R.id.network_loading_layout);
        noInternetLayout = findViewById(R.id.network_no_internet_layout);
        appGridView = (GridView) findViewById(R.id.app_grid_view);
        refreshButton = (TextView) findViewById(R.id.refresh_apps);
        pressLayout = (PressAnimLayout)findViewById(R.id.pressLayout);

        installButton = (Button) findViewById(R.id.install_btn);
        quitButton = (TextView) findViewById(R.id.quit_btn);
        migrateButton = (Button) findViewById(R.id.migrate_btn);
        retryButton = (Button)findViewById(R.id.bt_retry);

        refreshButton.setOnClickListener(clickListener);
        installButton.setOnClickListener(clickListener);
        quitButton.setOnClickListener(clickListener);
        migrateButton.setOnClickListener(clickListener);
        retryButton.setOnClickListener(clickListener);

        // Toggles the tapped item, recounts the ticks on the current page, enables the press
        // layout only when the count is above 0, and shows the count on the install button.
        appGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showAppItems == null) {
                    return;
                }
                AppItemInfo info = showAppItems.get(position);
                info.setCheck(!info.isCheck());
                appAdapter.notifyDataSetChanged();
                int checkCount = 0;
                for (AppItemInfo item : showAppItems) {
                    if (item.isCheck()) {
                        checkCount++;
                    }
                }
                if (checkCount > 0) {
                    pressLayout.setEnabled(true);
                }else {
                    pressLayout.setEnabled(false);
                }
                installButton.setText(context.getResources()
                        .getString(R.string.migration_install_app_num, checkCount));
            }
        });
        // The initial label assumes a full first page of 16 when connected; showState(SHOW) then
        // replaces it with the real page size.
        if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
            installButton.setText(getApplicationContext().getResources()
                    .getString(R.string.migration_install_app_num, 16));
        }else {
            installButton.setText(getApplicationContext().getResources()
                    .getString(R.string.migration_install_app_num,0));
            pressLayout.setEnabled(false);
        }
    }

    /**
     * Back behaves like the quit button.
     */
    @Override
    public void onBackPressed() {
        startMigrationWithReceiver();
        finish();
    }

    /**
     * With a non-empty page and Wi-Fi, a download-queue toast is shown first; in every case it
     * then starts the migration and finishes.
     */
    private void installSelectedApps() {
        if (showAppItems != null && showAppItems.size() > 0) {
            if (NetworkUtils.isWifiConnected(context)) {
                Toast.makeText(context, getString(R.string.migration_added_to_download_queue), Toast.LENGTH_SHORT).show();
            }
            startMigrationWithReceiver();
            finish();
            return;
        }
        startMigrationWithReceiver();
        finish();
    }

    /**
     * Passes its guards only in test mode with config mode 1, when the version code of the package
     * read below is at least 6015000, and when the type 769 action is a ReportAppAction with at
     * least one moved app.
     */
    private void checkMovedApps() {
        if (SystemUtils.isTestMode()) {
            int mode = MigrationConfig.getInstance(context).getMode();
            if (mode == 1) {
                int mstoreVersionCode  = AppDataFiles.getVersionCode(context, "com.meizu.mstore");
                if (mstoreVersionCode  < 6015000) {
                    return;
                }
                Logger.debug("AppRecommendActivity", "onMovedAppReceived");
                ActionBase action = MigrationData.getInstance(context).findActionByType(769);
                if (!(action instanceof ReportAppAction)) {
                    return;
                }
                ReportAppAction reportAction = (ReportAppAction)action;
                List<Pair<String, Integer>> movedAppInfos = reportAction.getMovedAppInfos();
                if (movedAppInfos == null || movedAppInfos.size() == 0) {
                    return;
                }
                BackupSessionManager.getInstance(this).getSessionInfo().getManufacturer();
            }
        }
    }

    /**
     * Runs on the io thread; the items are built here and only handed to the lists through the
     * Handler.
     */
    private void requestRecommendApps() {
        Logger.debug("AppRecommendActivity", "requestRecommendApps : ");
        String remoteIMEI = MigrationConfig.getInstance(context).getRemoteImei();
        String remoteSerial = MigrationConfig.getInstance(context).getRemoteDevice();
        // A serial of "unknown" (Build.UNKNOWN) is treated the same as empty.
        if (TextUtils.isEmpty(remoteSerial) || remoteSerial.equals("unknown")) {
            remoteSerial = null;
        }
        Logger.debug("AppRecommendActivity", "remoteIMEI : " + remoteIMEI + ", sn : " + remoteSerial);
        // The Android packages mapped from the iOS peer's apps that are not installed here.
        final List<AppItemInfo> items = new ArrayList<AppItemInfo>();
        ActionBase action = MigrationData.getInstance(context).findActionByType(769);
        if (action instanceof ReportAppAction) {
            // One AppItemInfo per valid package, in list order; if the action is missing or of
            // another type, the list stays empty and showState turns it into ERROR.
            for (String packageName : ((ReportAppAction) action).getValidPackageList()) {
                items.add(AppItemInfo.fromPackage(context, packageName));
            }
        }
        // The lists are touched on the main thread only.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                // The null check guards a Runnable that runs after the lists are torn down.
                if (allAppItems != null) {
                    allAppItems.clear();
                    allAppItems.addAll(items);
                    showState(LoadState.SHOW);
                }
            }
        });
    }

    /**
     * Accepting with rememberEnable set stores false under the notify-permission key and goes on
     * to initData; any other answer closes the activity without loading.
     */
    private void showPermissionDialog() {
        Logger.debug("AppRecommendActivity", "showPermissionDialog");
        e_2 builder = new e_2(this, R.style.Theme_Flyme_AppCompat_Light_Dialog_Alert);
        final String appName = getString(R.string.app_name);
        builder.p(false);
        builder.m(new e_2.h_2() {
            @Override
            public void a(DialogInterface dialog, boolean check, boolean rememberEnable) {
                if (rememberEnable) {
                    SharedPreferences sp = getSharedPreferences("data_migration_preferences", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("data_migration_notify_permission", false);
                    editor.apply();
                    dialog.dismiss();
                    initData();
                } else {
                    dialog.dismiss();
                    finish();
                }
            }
        });
        builder.r(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the bundled privacy-policy page from the app's assets.
                MigrationWebActivity.launch(AppRecommendActivity.this, null, "file:///android_asset/privacy_policy.html");
            }
        });
        builder.e().show();
    }

    /**
     * Runs on the main thread; SHOW builds the first page itself instead of calling loadMoreApps.
     */
    private void showState(LoadState state) {
        switch (state) {
            case LOADING:
                titleLayout.setVisibility(View.VISIBLE);
                networkLoadingLayout.setVisibility(View.VISIBLE);
                break;
            case SHOW:
                networkLoadingLayout.setVisibility(View.GONE);
                // An empty result is shown as the no-network screen.
                if (allAppItems.size() <= 0) {
                    showState(LoadState.ERROR);
                    return;
                }
                shownCount = 0;
                synchronized (this) {
                    // With 10 apps the page is 0 to 10 and refresh is disabled at once; with 40 it
                    // is 0 to 16 and refresh stays enabled.
                    int endIndex = shownCount + Math.min(16, allAppItems.size());
                    showAppItems.clear();
                    showAppItems.addAll(new CopyOnWriteArrayList<AppItemInfo>(allAppItems.subList(shownCount, endIndex)));
                    shownCount += showAppItems.size();
                    // Mirrors loadMoreApps: when everything fits on one page there is nothing to
                    // page to.
                    if (allAppItems.size() <= 16) {
                        refreshButton.setEnabled(false);
                    }
                    Logger.debug("AppRecommendActivity", " showResultView mShowAppItemInfos "
                            + showAppItems.size());

                    appGridView.setVisibility(View.VISIBLE);
                    appAdapter.notifyDataSetChanged();
                    installButton.setText(getApplicationContext().getResources()
                            .getString(R.string.migration_install_app_num, showAppItems.size()));
                    if (showAppItems.size()>0){
                        pressLayout.setEnabled(true);
                    }
                }
                break;
            case ERROR:
                titleLayout.setVisibility(View.GONE);
                networkLoadingLayout.setVisibility(View.GONE);
                appGridView.setVisibility(View.GONE);
                noInternetLayout.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                break;
            case NONE:
                titleLayout.setVisibility(View.GONE);
                networkLoadingLayout.setVisibility(View.GONE);
                appGridView.setVisibility(View.GONE);
                noInternetLayout.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // Either path ends up in initData, but the dialog route delays it until the user accepts.
        if (SystemUtils.shouldNotifyPermission(this)) {
            Logger.debug("AppRecommendActivity", " is Cta and need permission");
            showPermissionDialog();
        } else {
            initData();
        }

    }

    /**
     * Recycles the bitmaps held by both lists; showAppItems is set to null, which the item-click
     * handler checks before use.
     */
    @Override
    protected void onDestroy() {
        if (showAppItems != null && showAppItems.size() > 0) {
            for (AppItemInfo appItem: showAppItems) {
                Bitmap bitmap = appItem.getBitmap();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            showAppItems.clear();
            showAppItems = null;
        }
        if (allAppItems != null && allAppItems.size() > 0) {
            for (AppItemInfo appItem: allAppItems) {
                Bitmap bitmap = appItem.getBitmap();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            allAppItems.clear();
        }
        // Stops the load if it is still subscribed, so onNext cannot run against a destroyed
        // activity.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void startMigrationWithReceiver() {
        super.startMigrationWithReceiver();
    }
}
