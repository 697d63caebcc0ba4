/*
 * Collects counters for one migration session from transfer callbacks and the shared MigrationData
 * and MigrationConfig singletons, then reports them as a batch of stats events through
 * StatsReporter. onIdle stamps the start time, onSpeedChanged keeps an average rate, and onError
 * reloads the role from the configured mode and reseeds extraParams. onCancel builds the service,
 * summary and per-action maps, sends them in one report, then marks the start time invalid. When
 * SystemUtils.isCtaEnabled() is true, no reporter is created and every builder and callback that
 * does work returns at once.
 */
package app.migration;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import app.migration.task.ItemInfo;
import app.network.BackupSessionManager;
import app.stats.StatsReporter;
import app.util.Logger;
import app.util.SystemUtils;
import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.MigrationData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MigrationUsageStats extends TransferCallbackAdapter {
    private Context context;
    private StatsReporter statsReporter = null;
    private MigrationData migrationData = null;
    private MigrationConfig config = null;
    private static MigrationUsageStats instance;
    private int role = 0;
    /**
     * -1 means no running session. onIdle sets it and onCancel resets it, which stops a second
     * onCancel from reporting the same session again.
     */
    private long startTime = -1;
    /**
     * Average rate in progress units per second, computed by onSpeedChanged.
     */
    private long speed;
    /**
     * Shared key/value map. resetExtraParams reseeds it, onIdle and onSpeedChanged set its wait
     * and transfer flags, and buildRecoverParams adds recover and returns the map itself rather
     * than a copy.
     */
    private Map<String, String> extraParams;
    private static Object instanceLock = new Object();

    public static void init(Application app) {

    }

    public MigrationUsageStats(Context context) {
        this.context = context;
        this.config = MigrationConfig.getInstance(context);
        this.migrationData = MigrationData.getInstance(context);
        this.extraParams = new HashMap();
        // The reporter exists only when isCtaEnabled() is false; every method that uses it returns
        // early in the other case before reaching it.
        if (!SystemUtils.isCtaEnabled()) {
            Logger.debug("MigrationUsageStats", " is not cta version");
            statsReporter = StatsReporter.getInstance(context);
        }
    }

    /**
     * Builds the action_detail map with one entry per selected action. The key comes from
     * mapActionType; the value is the selected count when role is 0, otherwise the item count. For
     * example, a selected action of type 518 with 12 selected items under role 0 yields image=12.
     * Actions that map to the same key, such as two unknown types, overwrite one another, and the
     * last in list order wins.
     */
    private Map<String, String> buildActionDetails() {
        if (SystemUtils.isCtaEnabled()) {
            Logger.debug("MigrationUsageStats", " isCta so return");
            return null;
        }

        Map<String, String> details = new HashMap();
        List<ActionBase> actionList = this.migrationData.getActionList();
        int count = actionList.size();
        for (int i = 0; i < count; i++) {
            ActionBase action = actionList.get(i);
            if (action.isSelected()) {
                details.put(mapActionType(action.getActionType()),
                        String.valueOf(role == 0 ? action.getSelectedCount() : action.getItemCount()));
            }
        }
        details.put("migration_session_id", this.config.getSessionId());
        details.put("remote_imei", this.config.getRemoteImei());
        return details;
    }

    private Map<String, String> buildRecoverParams() {
        if (SystemUtils.isCtaEnabled()) {
            Logger.debug("MigrationUsageStats", " isCta so return");
            return null;
        }

        // Only role 1 gets a recover flag: 1 when no action has finished yet, 0 otherwise. Other
        // roles get extraParams unchanged.
        if (role == 1) {
            if (0 == migrationData.getFinishedCount()) {
                this.extraParams.put("recover", "1");
            } else {
                this.extraParams.put("recover", "0");
            }
        }
        return extraParams;
    }

    public static MigrationUsageStats getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new MigrationUsageStats(context);
            }
            return instance;
        }
    }

    public void onSessionStart(int role, int failCode) {

    }

    private Map<String, String> buildServiceStats() {
        if (SystemUtils.isCtaEnabled()) {
            Logger.debug("MigrationUsageStats", " isCta so return");
            return null;
        }

        Map<String, String> serviceInfo = new HashMap();
        serviceInfo.put("start_time", String.valueOf(this.startTime));
        serviceInfo.put("finish_time", String.valueOf(System.currentTimeMillis()));
        serviceInfo.put("remote_imei", this.config.getRemoteImei());
        serviceInfo.put("migration_session_id", this.config.getSessionId());
        return serviceInfo;
    }

    /**
     * Builds the migration_summery map from device build fields, this session's role, speed and
     * totals, and the config's identity fields. key_is_retrans is 1 only when the data status is
     * 2. Each selected action with status 5 adds a fail_<type> entry set to -1, for example
     * fail_music for type 520.
     */
    private Map<String, String> buildSummary() {
        if (SystemUtils.isCtaEnabled()) {
            Logger.debug("MigrationUsageStats", " isCta so return");
            return null;
        }

        Map<String, String> summary = new HashMap();
        summary.put("product_model", Build.MODEL);
        summary.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        summary.put("system_display", Build.DISPLAY);
        summary.put("role", String.valueOf(role));
        summary.put("speed", String.valueOf(this.speed));
        summary.put("total_length", String.valueOf(this.migrationData.getTotalLength()));
        summary.put("status", String.valueOf(migrationData.getReason()));
        summary.put("fail_count", String.valueOf(migrationData.getFinishedCount()));
        summary.put("use_5g", String.valueOf(BackupSessionManager.getInstance(this.context).getConnectionInfo().is5g()));
        summary.put("migration_session_id", this.config.getSessionId());
        summary.put("remote_imei", this.config.getRemoteImei());
        summary.put("remote_meizu", this.config.isRemoteMeizu() ? String.valueOf(1) : String.valueOf(0));
        summary.put("key_is_retrans", String.valueOf(migrationData.getStatus() != 2 ? 0 : 1));

        List<ActionBase> actionList = this.migrationData.getActionList();
        int count = actionList.size();
        for (int i = 0; i < count; i++) {
            ActionBase action = actionList.get(i);
            if (action.isSelected() && (action.getStatus() == 5)) {
                summary.put("fail_" + mapActionType(action.getActionType()), "-1");
            }
        }

        return summary;
    }

    /**
     * Reseeds the map with session id, remote IMEI and the current role, and resets wait and
     * transfer to 0, so flags from an earlier session do not carry into the next.
     */
    private void resetExtraParams() {
        this.extraParams.clear();
        this.extraParams.put("migration_session_id", this.config.getSessionId());
        this.extraParams.put("remote_imei", this.config.getRemoteImei());
        this.extraParams.put("role", String.valueOf(this.role));
        this.extraParams.put("wait", "0");
        this.extraParams.put("transfer", "0");
    }

    @Override
    public void onCancel() {
        if (SystemUtils.isCtaEnabled()) {
            Logger.debug("MigrationUsageStats", " isCta so return");
            return;
        }

        // A start time of zero or less means onIdle has not run since the last report, so there is
        // no session to report.
        if (this.startTime <= 0) {
            Logger.debug("MigrationUsageStats", "The start time is invalid.");
            return;
        }
        String sessionId = this.config.getSessionId();

        ArrayList<StatsReporter.StatsEntry> entries = new ArrayList();

        // Generate "migration_service" event data.
        Map<String, String> serviceInfo = this.buildServiceStats();
        entries.add(new StatsReporter.StatsEntry("migration_service", sessionId, serviceInfo));

        // Generate "migration_summery" event data.
        Map<String, String> summery = this.buildSummary();
        entries.add(new StatsReporter.StatsEntry("migration_summery", sessionId, summery));

        // Generate "action_detail" event data.
        Map<String, String> details = this.buildActionDetails();
        entries.add(new StatsReporter.StatsEntry("action_detail", sessionId, details));

        Map<String, String> params = this.buildRecoverParams();

        // All three events go out in one report call, and they share the session id read before
        // the maps were built.
        this.statsReporter.report(entries);

        this.startTime = -1;
    }

    public void onTransferAborted() {

    }

    @Override
    public void onSpeedChanged(int codeType) {
        if (SystemUtils.isCtaEnabled()) {
            Logger.debug("MigrationUsageStats", " isCta so return");
            return;
        }

        // Example: progress 5,000,000 after 2,500 ms gives 5,000,000 * 1000 / 2,500 = 2,000,000
        // per second. The zero check avoids dividing by zero when this arrives in the same
        // millisecond as onIdle; in that case the raw progress is stored.
        long elapsedTime = System.currentTimeMillis() - this.startTime;
        if (elapsedTime == 0) {
            this.speed = migrationData.getProgress();
        } else {
            this.speed = (migrationData.getProgress() * 1000L) / elapsedTime;
        }

        Logger.debug("MigrationUsageStats", "onShareComplete mSpeed : " + this.speed);

        // Any non-failure result marks that data has moved. Only resetExtraParams sets the flag
        // back to 0.
        if (!ItemInfo.isFailure(codeType)) {
            this.extraParams.put("transfer", "1");
        }
    }

    @Override
    public void onError(int errorCode) {
        if (SystemUtils.isCtaEnabled()) {
            Logger.debug("MigrationUsageStats", " isCta so return");
            return;
        }

        // The role is taken from the configured mode before resetExtraParams runs, so the reseeded
        // role entry matches it.
        this.role = this.config.getMode();
        this.resetExtraParams();
        this.onSessionStart(this.role, errorCode);
    }

    public void onWifiLost(int wifiState) {

    }

    public void onFileName(String fileName) {
    }

    public void onPhoneRecycleOpened() {

    }

    public void onProgress(int progress) {

    }

    @Override
    public void onIdle() {
        if (SystemUtils.isCtaEnabled()) {
            Logger.debug("MigrationUsageStats", " isCta so return");
            return;
        }

        this.startTime = System.currentTimeMillis();
        this.extraParams.put("wait", "1");
    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void onStop() {
    }

    public void onSessionEnd() {

    }

    /**
     * Turns action type codes into stats key names. Any code not listed, for example 261, gives
     * unknown.
     */
    private String mapActionType(int actionType) {
        String type;
        switch (actionType) {
            case 257:
                type = "app";
                break;
            case 258:
                type = "sms";
                break;
            case 259:
                type = "contact";
                break;
            case 260:
                type = "calllog";
                break;
            case 265:
                type = "settings";
                break;
            case 518:
                type = "image";
                break;
            case 519:
                type = "movie";
                break;
            case 520:
                type = "music";
                break;
            case 523:
                type = "micromsg";
                break;
            case 522:
                type = "file";
                break;
            default:
                type = "unknown";
        }
        return type;
    }

    public void onStatsReady(Map<String, String> details, String backupSessionId) {
    }

    public void onStatsSent(Map<String, String> details, String backupSessionId) {
    }
}
