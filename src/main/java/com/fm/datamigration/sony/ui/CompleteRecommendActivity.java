/*
 * Shows the end-of-migration screen: a summary of how much data was sent or received and how many
 * apps failed and, when a received app report names packages, a grid of those apps offered eight
 * at a time. onCreate decides whether recommendations apply, builds the views, then starts
 * CompleteRecommendService and schedules it as a network job, passing a Messenger around
 * RecommendHandler. Message 2 switches to the loading state and builds the app list on an io
 * thread; the result is posted back to the handler's thread, which fills allAppInfos and shows the
 * first page. The refresh button pages through allAppInfos into shownAppInfos, the list given to
 * the grid adapter. The install and quit buttons call startMigrationWithReceiver and back calls
 * startMigration, each before finishing.
 */
package com.fm.datamigration.sony.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.AppItemInfo;
import com.fm.datamigration.sony.data.MigrationData;
import com.fm.datamigration.sony.share.service.CompleteRecommendService;
import com.meizu.common.widget.PressAnimLayout;

import app.backup.AppAction;
import app.backup.ReportAppAction;

import app.dialog.AppListAdapter;

import app.hotspot.WifiAssistantClient;

import app.migration.MigrationConfig;

import app.network.BackupSessionManager;

import io.reactivex.schedulers.Schedulers;

import app.util.AppDataFiles;
import app.util.FileUtils;
import app.util.Logger;
import app.util.NetworkUtils;
import util.NotificationHelper;
import app.util.SystemUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class CompleteRecommendActivity extends MigrationBaseActivity {

    /**
     * Static, so every instance shares it; it counts how far into allAppInfos the grid has paged
     * and is reset to 0 in initData and whenever the SHOW state is entered.
     */
    private static int shownCount = 0;
    private View titleLayout = null;
    private View loadingLayout = null;
    private View noInternetLayout = null;
    private GridView appGridView = null;
    private TextView refreshButton = null;
    private Button quitButton = null;
    private Button doubleQuitButton = null;
    private Button doubleInstallButton = null;
    private View doubleButtonLayout = null;
    private TextView summaryText = null;
    /**
     * Decided once in onCreate; when false, initData creates no lists, adapter, handler or
     * service, so those fields stay null.
     */
    private boolean hasRecommendApps = false;
    private CompleteRecommendActivity.RecommendHandler messageHandler;
    private Context context;
    private JobScheduler jobScheduler;
    private AppListAdapter appAdapter;
    /**
     * Every app built from the report, in report order; it is replaced only inside the Runnable
     * that requestRecommendApps posts to the handler.
     */
    private ArrayList<AppItemInfo> allAppInfos;
    /**
     * The visible page of at most eight items; it is handed to the adapter's constructor and is
     * refilled in place with clear and addAll, each time followed by notifyDataSetChanged.
     */
    private CopyOnWriteArrayList<AppItemInfo> shownAppInfos;
    private boolean isMeizu = false;
    private NotificationHelper helper;
    private View migrationSummaryLayout = null;
    private View completeBodyLayout = null;
    private View recommendButtonLayout = null;
    private PressAnimLayout pressLayout;
    private TextView completeInfoText = null;
    private Button setupCompleteButton = null;
    private View retryNavigationAnim = null;
    private View setupNextAnim = null;
    private View setupCompleteAnim = null;
    /**
     * True when the launching intent carries KEY_FROM_ICLOUD at all; the extra's value is not
     * read.
     */
    private boolean fromIcloud = false;

    /**
     * Must run after hasRecommendApps is set, since it hides the grid and title when there is
     * nothing to recommend; showSummary needs the summary views, so it follows the findViewById
     * calls.
     */
    @SuppressLint("StringFormatMatches")
    private void initViews() {
        if (!fullWindowMode) {
            S().k();
        }

        // Read before showSummary, which chooses its texts from it.
        fromIcloud = getIntent().hasExtra("KEY_FROM_ICLOUD");

        setContentView(R.layout.complete_recommand_layout);
        titleLayout = findViewById(R.id.recommand_app_title_layout);
        loadingLayout = findViewById(R.id.network_loading_layout);
        noInternetLayout = findViewById(R.id.network_no_internet_layout);
        migrationSummaryLayout = findViewById(R.id.migration_summery_layout);
        completeInfoText = (TextView) findViewById(R.id.complete_info);
        completeBodyLayout = findViewById(R.id.complete_body_layout);
        appGridView = (GridView) findViewById(R.id.app_grid_view);
        refreshButton = (TextView) findViewById(R.id.refresh_apps);
        summaryText = (TextView) findViewById(R.id.complete_summary);
        recommendButtonLayout = findViewById(R.id.recommand_button_layout);
        setupCompleteButton = findViewById(R.id.setup_complete_button);
        retryNavigationAnim = findViewById(R.id.retry_navigation_anim);
        setupNextAnim = findViewById(R.id.setup_next_anim);
        setupCompleteAnim = findViewById(R.id.setup_complete_anim);

        showSummary();

        // In full-window mode only the next-step button gets a listener, and quitButton,
        // doubleButtonLayout and pressLayout stay null; hasRecommendApps is always false in this
        // mode, so the SHOW state and grid clicks that use them are not reached.
        if (fullWindowMode) {
            recommendButtonLayout.setVisibility(View.GONE);
            findViewById(R.id.setup_next_button_layout).setVisibility(View.VISIBLE);
            setupNextAnim.setVisibility(View.GONE);
            retryNavigationAnim.setVisibility(View.GONE);
            setupCompleteAnim.setVisibility(View.VISIBLE);
            setupCompleteButton.setText(R.string.migration_next_step);
            setupCompleteButton.setOnClickListener(buttonClickListener);
        } else {
            doubleInstallButton = (Button) findViewById(R.id.double_install_btn);
            quitButton = (Button) findViewById(R.id.quit_btn);
            doubleQuitButton = (Button) findViewById(R.id.double_quit_btn);
            doubleButtonLayout = findViewById(R.id.double_button_layout);
            refreshButton.setOnClickListener(buttonClickListener);
            doubleInstallButton.setOnClickListener(buttonClickListener);
            quitButton.setOnClickListener(buttonClickListener);
            doubleQuitButton.setOnClickListener(buttonClickListener);

            pressLayout = (PressAnimLayout) findViewById(R.id.pressLayout);
        }

        appGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Toggles the tapped item's check mark and enables pressLayout only while at least one
            // item on the current page is checked; checks on earlier pages are not counted because
            // shownAppInfos holds only the visible page.
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // shownAppInfos is null before initData builds it, when there is nothing to
                // recommend, and after onDestroy.
                if (shownAppInfos == null) {
                    return;
                }

                AppItemInfo info = shownAppInfos.get(position);
                info.setCheck(!info.isCheck());
                appAdapter.notifyDataSetChanged();
                int checkCount = 0;
                for (AppItemInfo item : shownAppInfos) {
                    if (item.isCheck()) {
                        checkCount++;
                    }
                }
                if (checkCount <= 0) {
                    pressLayout.setEnabled(false);
                } else {
                    pressLayout.setEnabled(true);
                }
            }
        });

        if (!hasRecommendApps) {
            appGridView.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The lists, adapter and handler are created before startRecommendService because the
     * Messenger it sends wraps messageHandler.
     */
    private void initData() {
        // shownCount is static, so a value left by an earlier instance is cleared here.
        shownCount = 0;
        isMeizu = BackupSessionManager.getInstance(context).getSession().getMode() == 1;
        if (hasRecommendApps) {
            helper = new NotificationHelper(context);
            allAppInfos = new ArrayList<AppItemInfo>(50);
            shownAppInfos = new CopyOnWriteArrayList<AppItemInfo>();
            appAdapter = new AppListAdapter(CompleteRecommendActivity.this, shownAppInfos);
            appGridView.setAdapter(appAdapter);
            Logger.log("CompleteRecommendActivity", " mIsMeiZu : " + isMeizu);
            messageHandler = new CompleteRecommendActivity.RecommendHandler(this);
            startRecommendService();
        }
    }

    /**
     * The toast appears only when a page of apps exists and Wi-Fi is connected; either way
     * startMigrationWithReceiver runs and the screen closes.
     */
    private void finishWithDownloadQueue() {
        if (shownAppInfos != null && shownAppInfos.size() > 0) {
            if (NetworkUtils.isWifiConnected(context)) {
                Toast.makeText(context, getString(R.string.migration_added_to_download_queue), Toast.LENGTH_SHORT).show();
            }
            startMigrationWithReceiver();
            finish();
        } else {
            startMigrationWithReceiver();
            finish();
        }
    }

    /**
     * Continues only in test mode, in migration mode 1, and when the version code of the store
     * package named here is at least 6015000.
     */
    private void onMovedAppReceived() {
        if (!SystemUtils.isTestMode() || MigrationConfig.getInstance(context).getMode() != 1
                || AppDataFiles.getVersionCode(context, "com.meizu.mstore") < 6015000) {
            return;
        }

        Logger.log("CompleteRecommendActivity", "onMovedAppReceived");
        // Also requires the type 769 action to be a ReportAppAction listing at least one moved
        // app.
        ActionBase action = MigrationData.getInstance(context).findActionByType(769);
        if (!(action instanceof ReportAppAction)) {
            return;
        }
        ReportAppAction reportAppAction = (ReportAppAction) action;
        List<Pair<String, Integer>> movedAppsInfo = reportAppAction.getMovedAppInfos();
        if (movedAppsInfo == null || movedAppsInfo.size() == 0) {
            return;
        }
        BackupSessionManager.getInstance(CompleteRecommendActivity.this).getSession().getMode();
    }

    /**
     * Both callers shown run it from RecommendHandler, in handleMessage or in a posted Runnable,
     * so the view changes happen on the handler's thread.
     */
    private void setViewState(CompleteRecommendActivity.ViewState state) {
        switch (state) {
            case LOADING:
                titleLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
                // Slides the summary and body up to make room for the grid.
                playShowAnimation();
                break;
            case SHOW:
                loadingLayout.setVisibility(View.GONE);
                quitButton.setVisibility(View.GONE);
                doubleButtonLayout.setVisibility(View.VISIBLE);
                // Example: with 13 apps the first page is items 0 to 7, shownCount becomes 8 and
                // refresh stays enabled; with 5 apps the page holds all 5 and refresh is disabled.
                if (allAppInfos.size() > 0) {
                    shownCount = 0;
                    synchronized (this) {
                        int showCount = Math.min(8, allAppInfos.size());
                        shownAppInfos.clear();
                        shownAppInfos.addAll(new CopyOnWriteArrayList<AppItemInfo>(allAppInfos.subList(0, showCount)));
                        shownCount += showCount;
                        if (allAppInfos.size() <= 8) {
                            refreshButton.setEnabled(false);
                        }
                        Logger.log("CompleteRecommendActivity", " showResultView mShowAppItemInfos " + shownAppInfos.size());
                        appGridView.setVisibility(View.VISIBLE);
                        appAdapter.notifyDataSetChanged();
                    }
                } else {
                    // An empty result shows the same no-internet layout as a failure.
                    setViewState(CompleteRecommendActivity.ViewState.ERROR);
                }
                break;
            case ERROR:
                titleLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                appGridView.setVisibility(View.GONE);
                noInternetLayout.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Pages forward by up to eight items and never wraps: once shownCount reaches the list size
     * refresh is disabled and later calls return early. Example: with 13 apps after the first
     * page, firstIndex is 8, endIndex is 8 + min(8, 5) = 13, five items show and shownCount
     * becomes 13.
     */
    private void loadNextApps() {
        if (!refreshButton.isEnabled()) {
            return;
        }

        if (shownCount >= allAppInfos.size()) {
            Logger.log("CompleteRecommendActivity", " all apps is showed, return");
            return;
        }

        synchronized (this) {
            int firstIndex = shownCount;
            int endIndex = firstIndex + Math.min(8, allAppInfos.size() - shownCount);
            if (shownAppInfos != null) {
                shownAppInfos.clear();
                shownAppInfos.addAll(new CopyOnWriteArrayList<AppItemInfo>(allAppInfos.subList(firstIndex, endIndex)));
                // Adds the page's actual size, endIndex - firstIndex.
                shownCount += shownAppInfos.size();
            }
            appAdapter.notifyDataSetChanged();
            Logger.log("CompleteRecommendActivity", "changeApps : firstIndex " + firstIndex + " endIndex " + endIndex + " mGridAppChangeCount " + shownCount);
        }

        if (allAppInfos.size() > 0 && shownCount >= allAppInfos.size()) {
            refreshButton.setEnabled(false);
        }
    }

    /**
     * Runs on an io thread from RecommendHandler, so building an AppItemInfo for each package
     * happens off the handler's thread and only the finished list is handed over.
     */
    private void requestRecommendApps() {
        Logger.log("CompleteRecommendActivity", "requestRecommendApps : ");
        String remoteImei = MigrationConfig.getInstance(context).getRemoteImei();
        String sn = MigrationConfig.getInstance(context).getRemoteDevice();
        // The serial is logged as null when it is empty or equals Build.UNKNOWN.
        Logger.log("CompleteRecommendActivity", "remoteIMEI : " + remoteImei + ", sn : " + (TextUtils.isEmpty(sn) || sn.equals(Build.UNKNOWN) ? null : sn));
        final List<AppItemInfo> items = new ArrayList<AppItemInfo>();
        for (String packageName : getReportedPackages()) {
            items.add(AppItemInfo.fromPackage(context, packageName));
        }
        // The lists are touched on the main thread only.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                // allAppInfos is null when there was nothing to recommend, and then the result is
                // dropped.
                if (allAppInfos != null) {
                    allAppInfos.clear();
                    allAppInfos.addAll(items);
                    setViewState(CompleteRecommendActivity.ViewState.SHOW);
                }
            }
        });
    }

    /**
     * The apps the received app report names: the apps an Android peer moved, or the Android
     * packages mapped from an iOS peer's apps that are not installed here.
     */
    private List<String> getReportedPackages() {
        // Moved apps come first, then the valid package list; duplicates are kept. onCreate calls
        // this before initViews, so context must already be set.
        List<String> packages = new ArrayList<String>();
        ActionBase action = MigrationData.getInstance(context).findActionByType(769);
        if (action instanceof ReportAppAction) {
            List<Pair<String, Integer>> movedApps = ((ReportAppAction) action).getMovedAppInfos();
            if (movedApps != null) {
                for (Pair<String, Integer> movedApp : movedApps) {
                    packages.add(movedApp.first);
                }
            }
            packages.addAll(((ReportAppAction) action).getValidPackageList());
        }
        return packages;
    }

    /**
     * A mode other than 0 or 1 leaves both texts as the layout defines them; the failed-app line
     * is added only outside the fromIcloud branch.
     */
    private void showSummary() {
        if (fromIcloud) {
            // A missing length extra formats as 0.
            long size = getIntent().getLongExtra("key_download_len", 0L);
            FileUtils.FormattedSize formattedSize = FileUtils.formatSize(size);
            completeInfoText.setText(getString(R.string.migration_icloud_load_data_finished));
            summaryText.setText(getString(R.string.migration_icloud_load_data_finished_text, formattedSize));
        } else {
            int mode = MigrationConfig.getInstance(this).getMode();
            if (mode == 0) {
                completeInfoText.setText(getString(R.string.migration_finished_txt_send));
                summaryText.setText(getString(R.string.migration_overview_total_data_send, getTotalDataSize()));
            } else if (mode == 1) {
                completeInfoText.setText(getString(R.string.migration_finished_txt_receive));
                summaryText.setText(getString(R.string.migration_overview_total_data_receive, getTotalDataSize()));
            }
            showFailedApps();
        }
    }

    /**
     * The apps that did not arrive or install are counted under the summary, which then opens
     * their list.
     */
    @SuppressLint("StringFormatMatches")
    private void showFailedApps() {
        ActionBase action = MigrationData.getInstance(this).findActionByType(257);
        // A missing type 257 action, or one that is not an AppAction, counts as zero failures, so
        // nothing is appended and the summary stays unclickable.
        int failed = action instanceof AppAction ? ((AppAction) action).collectResultApps().size() : 0;
        if (failed == 0) {
            return;
        }
        summaryText.append("\n" + getString(R.string.migration_err_app_tip, failed));
        migrationSummaryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(CompleteRecommendActivity.this, AppFailedDetailsActivity.class));
            }
        });
    }

    /**
     * Starts from the current translations, so a second call starts where the first stopped and
     * heads to the same targets.
     */
    private void playShowAnimation() {
        float summaryFrom = migrationSummaryLayout.getTranslationY();
        float bodyFrom = completeBodyLayout.getTranslationY();
        DisplayMetrics metric = getApplicationContext().getResources().getDisplayMetrics();
        Logger.log("CompleteRecommendActivity", "height  " + metric.heightPixels + "  width " + metric.widthPixels);
        // offset scaled from a 2136px reference screen height
        double translationY = metric.heightPixels / 2136f * 440f;
        // getHeight is 0 until the button layout has been laid out, in which case the body moves
        // up only 49px.
        float buttonHeight = recommendButtonLayout.getHeight();
        // Example: on a screen 1068px tall the summary rises 1068 / 2136 * 440 = 220px.
        ObjectAnimator summaryAnimator = ObjectAnimator.ofFloat(migrationSummaryLayout, "translationY", summaryFrom, (float) -translationY);
        ObjectAnimator bodyAnimator = ObjectAnimator.ofFloat(completeBodyLayout, "translationY", bodyFrom, -(buttonHeight + 49));

        AnimatorSet set = new AnimatorSet();
        set.playTogether(summaryAnimator, bodyAnimator);
        set.setDuration(259);
        set.start();
    }

    /**
     * Value and unit are joined with no separator.
     */
    protected String getTotalDataSize() {
        FileUtils.FormattedSize totalSize = FileUtils.formatSize(MigrationData.getInstance(context).getTotalLength());
        return totalSize.value + totalSize.unit;
    }

    /**
     * Anything holding the Messenger can send messages that land in
     * RecommendHandler.handleMessage: what 1 with a ViewState, or what 2 to start loading. The
     * service is both started now and scheduled as a job.
     */
    public void startRecommendService() {
        Intent startServiceIntent = new Intent(this, CompleteRecommendService.class);
        startServiceIntent.putExtra("messenger_intent_key", new Messenger(messageHandler));
        startService(startServiceIntent);

        jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder = new JobInfo.Builder(CompleteRecommendService.JOB_ID, new ComponentName(this, CompleteRecommendService.class));
        // The job waits for any network connection.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // Cancels only this screen's job; WorkManager's jobs stay scheduled.
        jobScheduler.cancel(CompleteRecommendService.JOB_ID);
        jobScheduler.schedule(builder.build());
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        // Refresh pages the grid and re-enables pressLayout; install goes through
        // finishWithDownloadQueue; both quit buttons and the next-step button call
        // startMigrationWithReceiver, then finish.
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.refresh_apps:
                    loadNextApps();
                    pressLayout.setEnabled(true);
                    break;
                case R.id.double_install_btn:
                    finishWithDownloadQueue();
                    break;

                case R.id.quit_btn:
                case R.id.double_quit_btn:
                    startMigrationWithReceiver();
                    finish();
                    break;
                case R.id.setup_complete_button:
                    final String action = "com.meizu.setup.IMPORT_FINISH";
                    Logger.log("CompleteRecommendActivity", " send broadcast " + action);
                    // The broadcast goes out first; startMigrationWithReceiver then does nothing,
                    // because this button is wired only in full-window mode.
                    context.sendBroadcast(new Intent(action));
                    startMigrationWithReceiver();
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void startMigrationWithReceiver() {
        // nothing to do in full window mode
        if (!fullWindowMode) {
            super.startMigrationWithReceiver();
        }
    }

    @Override
    public void onBackPressed() {
        // In full-window mode back does nothing: super is not called, so the screen stays.
        // Otherwise startMigration is used rather than startMigrationWithReceiver.
        if (!fullWindowMode) {
            startMigration();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before getReportedPackages, which reads MigrationData through it.
        context = getApplicationContext();
        // The setup-wizard (full-window) screen shows only its "next step" button.
        hasRecommendApps = !fullWindowMode && !getReportedPackages().isEmpty();
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        WifiAssistantClient.getInstance(this).unbind(this);
        // Recycles the icon bitmaps and sets shownAppInfos to null, so later grid clicks and
        // loadNextApps skip it.
        if (shownAppInfos != null && shownAppInfos.size() > 0) {
            for (AppItemInfo info : shownAppInfos) {
                Bitmap bm = info.getBitmap();
                if (bm != null) {
                    bm.recycle();
                }
            }
            shownAppInfos.clear();
            shownAppInfos = null;
        }

        if (allAppInfos != null && allAppInfos.size() > 0) {
            for (AppItemInfo info : allAppInfos) {
                Bitmap bm = info.getBitmap();
                if (bm != null) {
                    bm.recycle();
                }
            }
            allAppInfos.clear();
        }

        // The service is started only when hasRecommendApps is true.
        if (hasRecommendApps) {
            stopService(new Intent(this, CompleteRecommendService.class));
        }
        super.onDestroy();
    }

    /**
     * Holds the activity weakly so a queued message cannot keep a destroyed screen alive; messages
     * that arrive after it is collected are dropped. It is built in onCreate without a Looper, so
     * it runs on the main thread.
     */
    private static class RecommendHandler extends Handler {
        private final WeakReference<CompleteRecommendActivity> activityRef;

        public RecommendHandler(CompleteRecommendActivity activity) {
            this.activityRef = new WeakReference<CompleteRecommendActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final CompleteRecommendActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    // msg.obj must be a ViewState; a null obj is ignored.
                    CompleteRecommendActivity.ViewState state = (CompleteRecommendActivity.ViewState) msg.obj;
                    if (state != null) {
                        activity.setViewState(state);
                    }
                    break;
                }
                case 2: {
                    // Shows the loading state, then runs the request and onMovedAppReceived in
                    // that order on an io thread. The emitter never emits, so the success consumer
                    // never runs; an exception from requestRecommendApps skips onMovedAppReceived
                    // and is only logged.
                    activity.setViewState(CompleteRecommendActivity.ViewState.LOADING);
                    Observable.create(new ObservableOnSubscribe<Object>() {
                        @Override
                        public void subscribe(ObservableEmitter<Object> emitter) {
                            activity.requestRecommendApps();
                            activity.onMovedAppReceived();
                        }
                    }).subscribeOn(Schedulers.io()).subscribe(value -> { },
                            error -> Logger.warn("CompleteRecommendActivity", "requestRecommendApps : " + error));
                    break;
                }
            }
        }
    }

    /**
     * NONE has no case in setViewState, so passing it changes nothing.
     */
    public enum ViewState {
        NONE,
        LOADING,
        SHOW,
        ERROR,
    }
}
