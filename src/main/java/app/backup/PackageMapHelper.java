/*
 * Keeps a versioned JSON table in the app's files directory that pairs iOS package names with
 * Android ones, and uses it to translate a list of app-usage entries. requestPackageMapInfo asks
 * the server for the newest version and download URL. Its callback passes them through
 * updatePackageMap into initPackageNameMap, which downloads a new zip only when a local table
 * exists and is older. fillPackageNames goes through the same method with version 0, so it only
 * reads. When the unpacked table is missing, FileUtils.unzipByName is asked to unpack
 * package_map.zip and the method re-enters itself once.
 */
package app.backup;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import request.SignedRequest;
import app.util.FileUtils;
import app.util.Logger;

public final class PackageMapHelper {
    private static PackageMapHelper instance;
    private final Context context;

    private PackageMapHelper(Context context) {
        // Keeps the application context, so the singleton holds no reference to whatever component
        // first asked for it.
        this.context = context.getApplicationContext();
    }

    /**
     * Fetches url synchronously on the calling thread and writes the body to
     * files/package_map.zip, then hands that file to FileUtils.unzipFile, whose result is only
     * logged. Any failure, including a missing body, is logged and swallowed, so callers get no
     * signal.
     */
    private void downloadPackageMap(String url) {
        Logger.debug("PackageMapHelper", "downloadPackageMap : " + url);
        byte[] buffer = new byte[1048576];
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().byteStream();
            File zipFile = new File(this.context.getFilesDir() + "/package_map.zip");
            outputStream = new FileOutputStream(zipFile);
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                // Only the count just read is written, so a short last chunk leaves no stale bytes
                // from the 1 MiB buffer.
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            Logger.debug("PackageMapHelper", "File download finish");
            Logger.debug("PackageMapHelper", "unZip : " + FileUtils.unzipFile(this.context, zipFile));
        } catch (Exception e) {
            Logger.warn("PackageMapHelper", "downloadPackageMap Exception : " + e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                Logger.warn("PackageMapHelper", "Failed to clean up");
            }
        }
    }

    /**
     * The context of any call after the first is ignored.
     */
    public static synchronized PackageMapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PackageMapHelper(context);
        }
        return instance;
    }

    /**
     * Null lists mean update-only: the version check runs and nothing is translated. For each
     * table item whose ios name equals an entry's packageName, the android name is added once per
     * matching entry, so an iOS name listed twice gives two copies. Early returns skip the closing
     * cost log, but the stream is still closed in finally.
     */
    private void initPackageNameMap(List<Map<String, String>> appUsageList, List<String> packageNameList, long version, String downloadUrl) {
        Logger.debug("PackageMapHelper", "handlePackageNameMap version : " + version);
        long currentTimeMillis = System.currentTimeMillis();
        FileInputStream inputStream = null;
        try {
            File mapFile = new File(this.context.getFilesDir() + "/package_map");
            if (mapFile.exists()) {
                inputStream = new FileInputStream(mapFile);
                byte[] data = new byte[inputStream.available()];
                inputStream.read(data);
                // Expected shape: a version number and an items field whose string form is a JSON
                // array of objects with ios and android keys.
                JSONObject packageMap = new JSONObject(new String(data, "utf-8"));
                long localVersion = packageMap.getLong("version");
                Logger.debug("PackageMapHelper", "localVersionNum : " + localVersion);
                // A newer map is available on the server: fetch it instead of reading the local one
                if (version != 0L && !TextUtils.isEmpty(downloadUrl) && localVersion < version) {
                    // Example: server version 5 against local 3 downloads and returns. Version 0
                    // from fillPackageNames, or an empty URL, never downloads, and the local table
                    // is then read.
                    downloadPackageMap(downloadUrl);
                    return;
                }
                if (appUsageList == null || packageNameList == null) {
                    return;
                }
                JSONArray items = new JSONArray(packageMap.getString("items"));
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = (JSONObject) items.get(i);
                    String iosPackageName = item.getString("ios");
                    String androidPackageName = item.getString("android");
                    for (Map<String, String> appUsage : appUsageList) {
                        if (iosPackageName.equals(appUsage.get("packageName"))) {
                            Logger.debug("PackageMapHelper", "mPackageNameList : " + androidPackageName);
                            packageNameList.add(androidPackageName);
                        }
                    }
                }
            } else {
                Logger.warn("PackageMapHelper", "Use unzip file");
                // Recurses only when unzipping reports success and the table file now exists, so a
                // failed unzip stops here instead of looping. The recursive call carries the same
                // version and URL.
                if (FileUtils.unzipByName(this.context, "package_map.zip") && mapFile.exists()) {
                    Logger.debug("PackageMapHelper", "unzip cost : " + (System.currentTimeMillis() - currentTimeMillis));
                    initPackageNameMap(appUsageList, packageNameList, version, downloadUrl);
                }
                return;
            }
        } catch (Exception e) {
            Logger.warn("PackageMapHelper", "initPackageNameMap Exception : " + e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Logger.warn("PackageMapHelper", "Failed to clean up connections");
                }
            }
        }
        Logger.debug("PackageMapHelper", "initPackageNameMap cost : " + (System.currentTimeMillis() - currentTimeMillis));
    }

    public void requestPackageMapInfo() {
        long currentTimeMillis = System.currentTimeMillis();
        Map hashMap = new HashMap();
        hashMap.put("nonce", String.valueOf(currentTimeMillis));
        // The signature covers the same timestamp used as nonce, joined with the sign key.
        hashMap.put("sign", SignedRequest.sign(currentTimeMillis + SignedRequest.getSignKey()));
        // Runs asynchronously. The table is updated only when the reply's code is 200 and value is
        // a JSON object string holding version and url.
        SignedRequest.enqueue("https://datamigration.example/package/map/info", hashMap, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An IOException while reading the body leaves onResponse; only JSON errors are
                // caught below.
                String body = response.body().string();
                Logger.debug("PackageMapHelper", "request package map list on net success : " + body);
                try {
                    JSONObject result = new JSONObject(body);
                    if (result.getInt("code") != 200) {
                        return;
                    }
                    JSONObject value = new JSONObject(result.getString("value"));
                    PackageMapHelper.this.updatePackageMap(value.getLong("version"), value.getString("url"));
                } catch (JSONException e) {
                    Logger.error("PackageMapHelper", "json parse error", e);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.warn("PackageMapHelper", "request package map list on net failed");
            }
        });
    }

    private void updatePackageMap(long version, String downloadUrl) {
        initPackageNameMap(null, null, version, downloadUrl);
    }

    /**
     * Reads the local table without downloading and appends to packageNameList, so the caller must
     * clear it for fresh results.
     */
    public void fillPackageNames(List<Map<String, String>> appUsageList, List<String> packageNameList) {
        initPackageNameMap(appUsageList, packageNameList, 0L, null);
    }
}
