/*
 * Downloads the photo items listed by MigrationRepository into an iCloudPic folder under the
 * external Downloads directory as a background RxWorker job. createWork takes a wake lock and a
 * Wi-Fi lock, emits each repository item, downloads it through processItem and downloadItem, and
 * uses all() to decide whether every item was downloaded. finishWork then unbinds the
 * ICloudService connection opened in the constructor and releases the locks. Progress reports the
 * running byte total of downloaded items, and in test mode, read from the input data, items are
 * marked downloaded after a short pause without any network access.
 */
package com.fm.datamigration.sony.data.icloud;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.work.Data;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import icloud.data.IcloudPhotoItem;
import icloud.data.MigrationRepository;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import app.util.Logger;
import app.util.StorageHelper;

public class ICloudPhotoWork extends RxWorker {

    private Context context;
    private ICloudService service;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    private boolean isBound = false;
    /**
     * Monitor guarding creation, acquisition and release of the wake and Wi-Fi locks.
     */
    private Object lock = new Object();

    /**
     * Source of the photo list read once per run in createWork.
     */
    private MigrationRepository repository;
    /**
     * Ends with a separator so an item's fileName can be appended directly.
     */
    private String downloadDir;
    private WifiManager wifiManager = null;
    /**
     * One client reused for every item download in this worker.
     */
    private OkHttpClient httpClient;
    private boolean testMode;

    /**
     * Bytes of the items downloaded so far in this run.
     */
    private long downloadedLength = 0;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.debug("ICloudPhotoWork", "onServiceConnected");
            ICloudService.ICloudBinder binder = (ICloudService.ICloudBinder) service;
            ICloudPhotoWork.this.service = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.debug("ICloudPhotoWork", "onServiceDisconnected");
            isBound = false;
            ICloudPhotoWork.this.service = null;
        }
    };

    public ICloudPhotoWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        // Builds the target folder as external directory, then Downloads, then iCloudPic, with a
        // trailing separator.
        downloadDir = StorageHelper.getExternalDirectory(this.context).getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "iCloudPic" + File.separator;
        repository = MigrationRepository.getInstance(this.context);
        httpClient = new OkHttpClient.Builder().build();
        // Defaults to false when the input data lacks the key.
        testMode = workerParams.getInputData().getBoolean("key_test_mode", false);

        bindImportService();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Locks are created once and reused, and each call acquires them again; the Wi-Fi lock is
     * skipped when no WifiManager was obtained.
     */
    private void acquireWakeLock() {
        synchronized (lock) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "datamigration:DataMigration-lock");
            }
            // 12*60*60*1000 is 43,200,000 ms, or 12 hours, after which the wake lock frees itself
            // even if releaseWakeLock never runs.
            wakeLock.acquire(12*60*60*1000L);
            if (this.wifiManager != null) {
                if (wifiLock == null) {
                    // WIFI_MODE_FULL keeps the Wi-Fi radio active while downloads run.
                    wifiLock = this.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "DataMigration-lock");
                }
                wifiLock.acquire();
            }
            Logger.debug("ICloudPhotoWork", "Acquire wake lock");
        }
    }

    /**
     * Synchronized with unbindImportService; isBound records whether bindService succeeded.
     */
    private synchronized void bindImportService() {
        Logger.debug("ICloudPhotoWork", " doBindGattService mShouldUnbind " + isBound);
        if (!isBound) {
            // BIND_AUTO_CREATE starts the service if it is not running.
            boolean result = context.bindService(new Intent(context, ICloudService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            isBound = result;
            if (!result) {
                Logger.error("ICloudPhotoWork", "Error: The requested service doesn't " + "exist, or this client isn't allowed access to it.");
            }
        }
    }

    /**
     * Unbinds only after a successful bind.
     */
    private synchronized void unbindImportService() {
        Logger.debug("ICloudPhotoWork", " doUnbindGattService mShouldUnbind " + isBound);
        if (isBound) {
            context.unbindService(serviceConnection);
        }
    }

    @SuppressLint("NewApi")
    private boolean downloadItem(IcloudPhotoItem item) {

        Logger.debug("ICloudPhotoWork", "downloadItem " + item);
        if (item == null || !item.isValid()) {
            return false;
        }

        File itemTargetFile = new File(downloadDir + item.fileName);
        // A fileName such as "../x" resolves outside the folder and is rejected before anything is
        // written.
        if (!isInsideDownloadDir(itemTargetFile)) {
            Logger.debug("ICloudPhotoWork", "downloadItem " + item + " target is outside download dir");
            return false;
        }
        // A matching size is taken as already downloaded; a size mismatch deletes the file and
        // fetches it again.
        if (itemTargetFile.exists() && item.fileSize == itemTargetFile.length()) {
            Logger.debug("ICloudPhotoWork", "downloadItem " + item + " exists, pass it");
            return true;
        }

        if (itemTargetFile.exists()) {
            Logger.debug("ICloudPhotoWork", " delete itemTargetFile " + itemTargetFile.getAbsolutePath());
            itemTargetFile.delete();
        }

        Request request = new Request.Builder()
                .url(item.url)
                .build();

        Response urlResp = null;

        try {
            // Synchronous call on the worker's IO thread; an IOException leaves urlResp null, so
            // the item fails.
            urlResp = this.httpClient.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Logger.debug("ICloudPhotoWork", " urlResp " + urlResp);
        boolean downloadResult = false;

        if (urlResp != null && urlResp.isSuccessful()) {

            Sink fileSink = null;
            BufferedSource fileSource = null;

            try {

                fileSink = Okio.sink(itemTargetFile);

                fileSource = Okio.buffer(Okio.source(urlResp.body().byteStream()));

                long len;
                // readAll copies the whole body and returns its byte count; the next call returns
                // 0 and ends the loop.
                while ((len = fileSource.readAll(fileSink)) > 0) {
                    System.out.println(" len " + len);
                }
                fileSink.flush();

                downloadResult = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fileSink != null) {
                    try {
                        fileSink.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (fileSource != null) {
                    try {
                        fileSource.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Closing the response releases its connection, including on the failure paths.
        if(urlResp != null)
            urlResp.close();

        // Runs whenever a file exists, even after a failed copy. It uses modifyTime, falls back to
        // createdTime, and skips the step when both equal Long.MIN_VALUE.
        if (itemTargetFile.exists()) {
            long time = item.modifyTime;
            if (time == Long.MIN_VALUE)
                time = item.createdTime;
            if (time != Long.MIN_VALUE) {
                Path path = FileSystems.getDefault().getPath(itemTargetFile.getPath());
                FileTime fileTime = FileTime.fromMillis(time);
                if (fileTime != null && path != null) {
                    try {
                        // NOFOLLOW_LINKS limits the timestamp change to a regular file at the path
                        // itself, not a link target.
                        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS) && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                            Files.setLastModifiedTime(path, fileTime);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return downloadResult;
    }

    /**
     * Canonical paths resolve ".." and links. Because getCanonicalPath drops the trailing
     * separator, one is appended so that a sibling such as iCloudPic2 does not match the iCloudPic
     * prefix. An IOException counts as outside.
     */
    private boolean isInsideDownloadDir(File file) {
        try {
            String base = new File(downloadDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only items marked downloaded add their fileSize to the running total reported under
     * "key_photo_item_len".
     */
    private void processItem(IcloudPhotoItem item) {

        Logger.debug("ICloudPhotoWork", "useTestMode " + this.testMode);
        // Test mode waits 200 ms per item and marks it downloaded without any network access.
        if (this.testMode) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            item.downloaded = true;
        } else {
            item.downloaded = downloadItem(item);
        }

        Logger.debug("ICloudPhotoWork", "doOnNext " + item);
        if (!item.downloaded) {
            Logger.debug("ICloudPhotoWork", " download failed " + item);
            return;
        }

        // For example, items of 100 and 250 bytes report 100 and then 350.
        downloadedLength += item.fileSize;
        setCompletableProgress(
                new Data.Builder()
                        .putLong("key_photo_item_len", downloadedLength)
                        .build()
        );

    }

    /**
     * Called once with the result of all(), so the locks and the binding are released on both
     * success and failure.
     */
    private Result finishWork(Boolean allDownloaded) {
        Logger.debug("ICloudPhotoWork", " final aBoolean " + allDownloaded);
        unbindImportService();
        releaseWakeLock();
        return allDownloaded ? Result.success() : Result.failure();
    }

    /**
     * Reads the flag set in processItem, so doOnNext must stay ahead of all() in the chain.
     */
    private static boolean isItemSuccessful(IcloudPhotoItem item) {
        return item.downloaded;
    }

    /**
     * The Wi-Fi lock is released even when the wake lock's timeout has already freed the wake
     * lock. Nulling wakeLock makes the next acquire create a new one.
     */
    private void releaseWakeLock() {
        synchronized (lock) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
                Logger.debug("ICloudPhotoWork", "Release wake lock");
            }
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Items are emitted in repository order and processed one at a time on the subscribing thread
     * before all() checks them.
     */
    @Override
    public Single<Result> createWork() {

        return Observable.create(new ObservableOnSubscribe<IcloudPhotoItem>() {

            @Override
            public void subscribe(ObservableEmitter<IcloudPhotoItem> emitter) {

                // Taken before the repository read so the device and Wi-Fi stay awake for the
                // whole run.
                acquireWakeLock();
                List<IcloudPhotoItem> backItems = repository.getIcloudPhotos();
                // A null or empty list still completes. The folder, with any missing parent, is
                // only made when there are items.
                if (backItems != null && backItems.size() > 0) {
                    File newDownDir = new File(downloadDir);
                    if (!newDownDir.exists()) {
                        Logger.debug("ICloudPhotoWork", " mkdir " + newDownDir.getAbsolutePath());
                        newDownDir.mkdirs();
                    }

                    for (IcloudPhotoItem item : backItems) {
                        emitter.onNext(item);
                    }
                }

                emitter.onComplete();
            }
        })
                .doOnNext((IcloudPhotoItem item) -> processItem(item))
                .cache()
                .all((IcloudPhotoItem item) -> isItemSuccessful(item))
                .map((Boolean allDownloaded) -> finishWork(allDownloaded));
    }

    /**
     * RxWorker subscribes the chain on this scheduler, keeping blocking downloads on the IO pool.
     */
    @Override
    protected Scheduler getBackgroundScheduler() {
        return Schedulers.io();
    }
}
