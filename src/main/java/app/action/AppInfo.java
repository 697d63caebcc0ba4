package app.action;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import app.util.FileUtils;

import com.fm.datamigration.sony.data.ActionBase;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Contains info about an installed application
 * 
 */
public class AppInfo extends ScanItem {
    private ApplicationInfo appInfo;
    private long apkSize;
    private String sourcePath;
    private long totalSize;
    /**
     * Filled by addItem. getItems returns this same list.
     */
    private ArrayList<AppEntry> items = new ArrayList<AppEntry>();
    private String cachePath;
    private long internalSize;
    private String[] splitPaths;
    private int versionCode;
    private String dataDir;
    private String pkgName;
    private String versionName;

    public AppInfo(Context context) {
        super(context);
    }

    /**
     * The icon comes from the ApplicationInfo set by setAppInfo, not from iconRes.
     */
    @Override
    public Drawable getIcon() {
        return context.getPackageManager().getApplicationIcon(appInfo);
    }

    /**
     * The entry size is computed when the entry is added, from ActionBase.cacheRoot joined with
     * the entry name. cancel is passed through to that computation.
     */
    public void addItem(String path, int appType, AtomicBoolean cancel) {
        AppEntry entry = new AppEntry(path, appType);
        String fullPath = ActionBase.cacheRoot + entry.name;
        entry.size = FileUtils.computeSize(fullPath, cancel);
        items.add(entry);
    }

    /**
     * Sums the sizes of all entries added so far. An empty list gives 0.
     */
    public long computeItemsSize() {
        long s = 0;
        for (int i = 0; i < items.size(); ++i) {
            s += items.get(i).size;
        }
        return s;
    }

    /** Setters */
    public void setSplitPaths(String[] paths) { splitPaths = paths; }
    public void setTotalSize(long size) { totalSize = size; }
    public void setVersionCode(int version) { versionCode = version; }
    public void setDataDir(String dir) { dataDir = dir; }
    public void setVersionName(String name) { versionName = name; }

    @Override
    public String getSummary() {
        // The summary uses the size field from ScanItem, not totalSize or apkSize.
        return FileUtils.formatSize(size).toString();
    }

    /**
     * Items are equal when package names match. The argument must be an AppInfo, and this item's
     * pkgName must be non-null.
     */
    public boolean equals(Object data) {
        String dataPkgName = ((AppInfo) data).pkgName;
        if (this.pkgName.equals(dataPkgName)) {
            return true;
        }
        return false;
    }

    /** Getters */
    public long getApkSize() {
        return apkSize;
    }

    public String getCachePath() {
        return cachePath;
    }

    public ArrayList<AppEntry> getItems() {
        return items;
    }

    public long getInternalSize() {
        return internalSize;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String[] getSplitPaths() {
        return splitPaths;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getDataDir() {
        return dataDir;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * toString() method to diagnose
     */
    public String toString() {
        return "AppInfo [mName=" + name + "] + pakName " + pkgName
                + " mTotalSize "
                + totalSize + " mApkSize " + apkSize +
                " mInternalSize " + internalSize;
    }

    public static class AppEntry {
        public long size;
        public String name;
        public int type;

        public AppEntry(String name, int type) {
            this.name = name;
            // -1 until a size is assigned. addItem sets it right after construction.
            this.size = -1;
            this.type = type;
        }
    }

    public void setApkSize(long apkSize) {
        this.apkSize = apkSize;
    }

    public void setAppInfo(ApplicationInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public void setInternalSize(long internalSize) {
        this.internalSize = internalSize;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

}
