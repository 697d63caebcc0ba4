/*
 * Builds and reads a small XML report of apps during a migration. On the sending side, prepareData
 * writes reportApp.xml under cachePath from its second call on, filled from action 257's apps plus
 * the first item of a selected action 523, and sends it to REPORT_DIR. On the receiving side,
 * handleItem reads the report, passes its header and each app entry to MigrationUsageStats, and
 * keeps the entries in appUsageList. When the sender reported iOS, entries are translated by
 * PackageMapHelper and cut to packages not installed as user apps. When it reported android,
 * getMovedAppInfos lists selected apps with version codes.
 */
package app.backup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;

import app.action.ActionStrategy;
import app.action.AppInfo;
import app.action.ScanItem;
import app.migration.MigrationConfig;
import app.migration.MigrationUsageStats;
import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.network.BackupSessionManager;
import app.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ReportAppAction extends ActionBase {
    /**
     * Destination directory given to sendSessionMessage along with the report file path.
     */
    private static final String REPORT_DIR = "/Download/DataMigration" + File.separator + "ReportApp";
    /**
     * Filled only by readReportAppUsageStats, which clears it first. It holds one map per appItem,
     * with keys packageName, appVersion, versionCode, selectStatus and osVersion, and is read by
     * fillPackageNames and getMovedAppInfos.
     */
    private List<Map<String, String>> appUsageList;
    private Context context;
    /**
     * Android names that PackageMapHelper matched to the report's iOS entries; handleItem clears
     * it before each fill.
     */
    private List<String> packageNameList;
    /**
     * Copied from the report tag's osVersion attribute and null until such a tag is read. It
     * decides whether handleItem translates names and whether getMovedAppInfos returns anything.
     */
    private String osVersion;
    /**
     * Result of filterValidPackages, handed out as the live list by getValidPackageList.
     */
    private List<String> validPackageList;
    /** The report is the app's own bookkeeping, sent with the migration but not listed for selection. */
    private boolean internalAction;

    public ReportAppAction(Context context, WeakReference<Handler> weakHandler) {
        super(context, weakHandler);
        this.context = context;
        // The ReportApp subdirectory is where writeReportAppToFile creates reportApp.xml and where
        // prepareData sends it from.
        this.cachePath += File.separator + "ReportApp";
        this.strategy = new ActionStrategy();
        this.name = "reportApp";
        this.iconRes = R.drawable.action_app;
        this.labelRes = R.string.action_name_default;
        this.actionType = 769;
        // Starts false, so the first prepareData call only sets it and the report is written from
        // the second call on.
        this.dataReady = false;
        this.hasTask = true;
        this.internalAction = true;
        this.needRemove = this.internalAction;
        this.appUsageList = new ArrayList();
        this.packageNameList = new ArrayList();
        this.validPackageList = new ArrayList();
        this.parentType = 519;
    }

    /**
     * Writes one appItem per AppInfo among action 257's items and skips other ScanItem types;
     * nothing is written when that action is absent. Example: a selected AppInfo with version code
     * 42 whose package is not installed on this device gives appVersion "null", versionCode "42"
     * and selectStatus "1".
     */
    private void writeAppItems(XmlSerializer serializer) {
        ActionBase action = this.data.findActionByType(257);
        if (action != null) {
            List<ScanItem> scanItems = action.copyItems();
            ScanItem scanItem = findFirstBatchItem();
            // The first item of a selected action 523 joins the list and is written only if it is
            // an AppInfo.
            if (scanItem != null) scanItems.add(scanItem);
            for (ScanItem item : scanItems) {
                if (!(item instanceof AppInfo)) {
                    continue;
                } else {
                    AppInfo info = (AppInfo) item;
                    String versionName = getVersionName(info.getPkgName());
                    String versionCode = String.valueOf(info.getVersionCode());
                    if (TextUtils.isEmpty(versionName)) {
                        versionName = "null";
                    }
                    try {
                        serializer.startTag(null, "appItem");
                        serializer.attribute(null, "packageName", info.getPkgName());
                        serializer.attribute(null, "appVersion", versionName);
                        serializer.attribute(null, "versionCode", versionCode);
                        serializer.attribute(null, "selectStatus", String.valueOf(info.selected ? 1 : 0));
                        serializer.endTag(null, "appItem");
                    } catch (Exception e) {
                        Logger.warn("ReportAppAction", "addAppInfo Exception : " + e);
                    }
                }
            }
        }
    }

    private File writeReportAppToFile() {
        File outputFile = null;
        OutputStream os = null;
        try {
            ensureDir(this.cachePath);
            outputFile = new File(this.cachePath + File.separator + "reportApp.xml");
            os = new FileOutputStream(outputFile);
            // The session id becomes reportId, which the receiver passes along with every stats
            // call.
            String sessionId = MigrationConfig.getInstance(this.context).getSessionId();
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(os, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "report");
            serializer.attribute(null, "reportId", sessionId);
            // Always "android" from this side. The receiver tests contains("android") in
            // getMovedAppInfos and equals("iOS") in handleItem.
            serializer.attribute(null, "osVersion", "android");
            serializer.attribute(null, "product_model", Build.MODEL);
            serializer.attribute(null, "sdk_int", String.valueOf(Build.VERSION.SDK_INT));
            serializer.attribute(null, "system_display", Build.DISPLAY);

            serializer.startTag(null, "appList");
            writeAppItems(serializer);
            serializer.endTag(null, "appList");

            serializer.endTag(null, "report");
            serializer.endDocument();
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ea) {
                    Logger.warn("ReportAppAction", "Exception : " + ea);
                }
            }
        } catch (Exception ex) {
            Logger.warn("ReportAppAction", "writeReportAppToFile : " + ex);
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ea2) {
                    Logger.warn("ReportAppAction", "Exception : " + ea2);
                }
            }
        } catch (Throwable th) {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    Logger.warn("ReportAppAction", "Exception : " + e);
                }
            }
            // Non-Exception throwables still close the stream before being rethrown.
            throw th;
        }
        return outputFile;
    }

    /**
     * The installed app's version name, or null when the package is not installed.
     */
    private String getVersionName(String packageName) {
        try {
            return this.context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Keeps each mapped name unless a non-system installed package has the same name, so a name
     * installed only as a system app is kept. With an empty or null packageNameList it returns
     * early and validPackageList keeps its earlier contents. The installed-package list is fetched
     * again for every name.
     */
    private void filterValidPackages() {
        if (this.packageNameList != null && this.packageNameList.size() != 0) {
            this.validPackageList.clear();
            for (String packageName : this.packageNameList) {
                boolean containPackage = false;
                PackageManager packageManager = this.context.getPackageManager();
                for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
                    // A clear FLAG_SYSTEM bit marks a non-system package; only those are compared.
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                        if (packageName.equals(packageInfo.packageName)) {
                            containPackage = true;
                            break;
                        }
                    }
                }
                // Only packages not yet installed as user apps are kept
                if (!containPackage) {
                    this.validPackageList.add(packageName);
                }
            }
            Logger.debug("ReportAppAction", "mValidPackageList size : " + this.validPackageList.size());
        }
    }

    private ScanItem findFirstBatchItem() {
        ActionBase action = this.data.findActionByType(523);
        // Action 523 counts only when it exists and is selected, and only its first item is used.
        if (action == null || !action.isSelected()) {
            return null;
        }
        List<ScanItem> backupImportItems = action.getItems();
        if (backupImportItems != null && backupImportItems.size() > 0) {
            return backupImportItems.get(0);
        }
        return null;
    }


    /**
     * Sends the header fields to MigrationUsageStats under reportId. An empty product_model skips
     * the call entirely, while sdk_int and system_display may go through as null.
     */
    private void parseReportHeader(XmlPullParser parser, String reportId) {
        String productModel = parser.getAttributeValue(null, "product_model");
        String sdkInt = parser.getAttributeValue(null, "sdk_int");
        String system_display = parser.getAttributeValue(null, "system_display");
        if (TextUtils.isEmpty(productModel)) {
            Logger.debug("ReportAppAction", "product_model is empty");
            return;
        }
        Map<String, String> reportInfoMap = new HashMap();
        reportInfoMap.put("product_model", productModel);
        reportInfoMap.put("sdk_int", sdkInt);
        reportInfoMap.put("system_display", system_display);
        MigrationUsageStats.getInstance(this.context).onStatsSent(reportInfoMap, reportId);
    }

    /**
     * Resolves the received file with buildPath and parses it. appUsageList is cleared first, so a
     * missing file leaves it empty but keeps osVersion from any earlier report. Each appItem is
     * stamped with the osVersion of the report tag read before it; items ahead of that tag get an
     * empty string. Per-item stats are sent only after the whole document is read.
     */
    private void readReportAppUsageStats(ItemInfo reportAppInfo) {
        String fileLoc = buildPath(reportAppInfo);
        Logger.debug("ReportAppAction", "reportAppUsageStats : " + fileLoc);
        this.appUsageList.clear();
        InputStream resultFileIs = null;
        try {
            File resultFile = new File(fileLoc);
            if (resultFile.exists()) {
                resultFileIs = new FileInputStream(resultFile);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(resultFileIs, "UTF-8");
                int eventType = parser.getEventType();
                String packageName;
                String appVersion;
                String versionCode;
                String selectStatus;
                String reportId = "";
                String reportOsVersion = "";
                while (true) {
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                    if (eventType == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("appItem".equals(tag)) {
                            packageName = parser.getAttributeValue(null, "packageName");
                            appVersion = parser.getAttributeValue(null, "appVersion");
                            versionCode = parser.getAttributeValue(null, "versionCode");
                            selectStatus = parser.getAttributeValue(null, "selectStatus");
                            Map<String, String> usageMap = new HashMap();
                            usageMap.put("packageName", packageName);
                            usageMap.put("appVersion", appVersion);
                            usageMap.put("versionCode", versionCode);
                            usageMap.put("selectStatus", selectStatus);
                            usageMap.put("osVersion", reportOsVersion);
                            this.appUsageList.add(usageMap);
                        } else if ("report".equals(tag)) {
                            reportId = parser.getAttributeValue(null, "reportId");
                            // Sets both the local used to stamp later items and the field read by
                            // handleItem and getMovedAppInfos.
                            reportOsVersion = this.osVersion = parser.getAttributeValue(null, "osVersion");
                            parseReportHeader(parser, reportId);
                        }
                    }
                    eventType = parser.next();
                }
                MigrationUsageStats muStats = MigrationUsageStats.getInstance(this.context);
                for (Map<String, String> info : this.appUsageList) {
                    muStats.onStatsReady(info, reportId);
                }
            }
            if (resultFileIs != null) {
                try {
                    resultFileIs.close();
                } catch (Exception ea) {
                    Logger.warn("ReportAppAction", "Exception : " + ea);
                }
            }
        } catch (Exception e) {
            // A parse or IO error ends reading: entries already added stay in appUsageList, and no
            // per-item stats are sent.
            Logger.debug("ReportAppAction", "reportAppUsageStats Exception : " + e);
            if (resultFileIs != null) {
                try {
                    resultFileIs.close();
                } catch (Exception ea2) {
                    Logger.warn("ReportAppAction", "Exception : " + ea2);
                }
            }
        } catch (Throwable th) {
            if (resultFileIs != null) {
                try {
                    resultFileIs.close();
                } catch (Exception ea3) {
                    Logger.warn("ReportAppAction", "Exception : " + ea3);
                }
            }
            throw th;
        }
    }

    /**
     * Runs on the action thread when the handler starts in mode 1 (receiving).
     */
    @Override
    public void onPrepare() {
        onActionStart(MigrationConfig.getInstance(this.context).getMode());
    }

    /**
     * In mode 1 the peer's version is compared with the supported version for 0x30101, the same
     * code prepareData sends with the report, and a lower peer version clears hasTask. Other modes
     * leave hasTask unchanged.
     */
    protected void onActionStart(int mode) {
        switch (mode) {
            case 1:
                BackupSessionManager sessionManager = BackupSessionManager.getInstance(this.context);
                int adopedVersionNum = sessionManager.getRemoteInfo().getVersion();
                if (adopedVersionNum < sessionManager.getSupportVersion(0x30101)) {
                    Logger.debug("ReportAppAction", "adoptedVersion is not support ReportApp File");
                    this.hasTask = false;
                    break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean prepareData() {
        // The first call only marks the action ready; each later call rewrites the file and sends
        // it again. Always returns true.
        if (this.dataReady) {
            writeReportAppToFile();
            // The report file itself goes, so the new phone reads it at REPORT_DIR/reportApp.xml.
            sendSessionMessage(this.cachePath + File.separator + "reportApp.xml", REPORT_DIR, 0x30101);
        } else {
            this.dataReady = true;
        }
        return true;
    }

    @Override
    public boolean handleBatch(BatchInfo info) {
        Logger.debug("ReportAppAction", "startRecoverImpl(BatchInfo batchInfo)");
        return false;
    }

    @Override
    public boolean handleItem(ItemInfo reportAppInfo) {
        Logger.debug("ReportAppAction", "startRecoverImpl(ItemInfo itemInfo)");
        this.hasTask = false;
        readReportAppUsageStats(reportAppInfo);
        if (!(TextUtils.isEmpty(this.osVersion) || !this.osVersion.equals("iOS"))) {
                this.packageNameList.clear();
                PackageMapHelper.getInstance(this.context).fillPackageNames(this.appUsageList, this.packageNameList);
                filterValidPackages();
        }
        return true;
    }

    /**
     * Returns the field itself, so callers see later refills and their own changes reach it.
     */
    public List<String> getValidPackageList() {
        return this.validPackageList;
    }


    /**
     * Returns null, not an empty list, when no report was read, osVersion lacks "android", or
     * appUsageList is empty. An entry is kept only if versionCode is all digits and selectStatus
     * is non-empty with no "0". Example: versionCode "42" with selectStatus "1" gives
     * (packageName, 42), while selectStatus "0" or versionCode "null" is dropped.
     */
    public List<Pair<String, Integer>> getMovedAppInfos() {
        Logger.debug("ReportAppAction", "getMovedAppInfos");
        List<Pair<String, Integer>> appInfos = null;
        if (!(TextUtils.isEmpty(this.osVersion) || !this.osVersion.contains("android") || this.appUsageList == null)) {
            if (this.appUsageList.size() != 0) {
                appInfos = new ArrayList();
                for (Map<String, String> info : this.appUsageList) {
                    String packageName = info.get("packageName");
                    String versionCode = info.get("versionCode");
                    String selectStatus = info.get("selectStatus");
                    if (!TextUtils.isEmpty(versionCode) && versionCode.matches("[\\d]+")) {
                        if (!(TextUtils.isEmpty(selectStatus) || selectStatus.contains("0"))) {
                            int version = Integer.valueOf(versionCode).intValue();
                            Pair<String, Integer> appInfo = new Pair(packageName, Integer.valueOf(version));
                            Logger.debug("ReportAppAction", "mStore maybe move : " + appInfo.first + ", " + appInfo.second);
                            appInfos.add(appInfo);
                        }
                    }
                }
            }
        }
        return appInfos;
    }

    /**
     * Only clears hasTask; the item is not read.
     */
    public void skipRecover(ItemInfo itemInfo) {
        this.hasTask = false;
    }
}
