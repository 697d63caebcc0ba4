/*
 * Wraps the app's Room database behind one shared repository. The constructor fetches every DAO
 * once, and the public methods check their keys before calling a DAO. Most methods run on the
 * calling thread. deleteCloudTask, updateCloudTaskAsync and saveActionRecordAsync hand their work
 * to the RxJava io scheduler, return at once and only print errors. Count methods return -1 and
 * lookups return null when a key is empty, so callers can tell a skipped query from an empty
 * result.
 */
package icloud.data;

import android.content.Context;
import android.text.TextUtils;

import app.migration.MigrationConfig;
import app.util.Logger;

import com.fm.datamigration.sony.data.MigrationData;
import com.fm.datamigration.sony.persistence.MigrationDataBase;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * DbDataSource manager the room database.
 * this class need support the multi thead operate.
 */
public class MigrationRepository {

    /**
     * Kept for the MigrationConfig and MigrationData lookups in syncCloudTasks.
     */
    private final Context context;

    private final SettingDao settingDao;

    private MigrationDataBase database;

    private final FileRecordDao fileRecordDao;

    private final DeviceRecordDao deviceRecordDao;

    private final PhotoRecordDao photoRecordDao;

    private final SenderGalleryDao senderGalleryDao;

    private final SenderMusicDao senderMusicDao;

    private final SenderBucketDao senderBucketDao;

    private final CloudTaskDao cloudTaskDao;

    private final ActionRecordDao actionRecordDao;
    private final TransferCacheDao transferCacheDao;
    private final IcloudPhotoDao icloudPhotoDao;

    /**
     * Declared volatile so that a thread seeing a non-null value in the unlocked check of
     * getInstance also sees a fully constructed repository.
     */
    private static volatile MigrationRepository instance;

    public MigrationRepository(Context context) {
        this.context = context;
        database = MigrationDataBase.getInstance(context);
        database.onPrepare();
        deviceRecordDao = database.getDeviceRecordDao();
        settingDao = database.getSettingDao();
        fileRecordDao = database.getFileRecordDao();
        senderGalleryDao = database.getSenderGalleryDao();
        senderBucketDao = database.getSenderBucketDao();
        senderMusicDao = database.getSenderMusicDao();
        photoRecordDao = database.getPhotoRecordDao();
        cloudTaskDao = database.getCloudTaskDao();
        actionRecordDao = database.getActionRecordDao();
        this.transferCacheDao = database.getTransferCacheDao();
        this.icloudPhotoDao = database.getIcloudPhotoDao();
    }

    /**
     * acquire the migration datasource instance, and create it if not exists.
     */
    public static MigrationRepository getInstance(Context context) {
        // The first check skips locking once the instance exists. The second check, under the
        // lock, stops two threads that both saw null from building two repositories. Only the
        // first caller's context is kept.
        if (instance == null) {
            synchronized (MigrationRepository.class) {
                if (instance == null) {
                    instance = new MigrationRepository(context);
                }
            }
        }
        return instance;
    }

    /**
     * query the specify setting item
     * @param imei the receiver's imei.
     * @param itemType the settings item type looked up for that receiver.
     * @return the number of entries stored for that item, or -1 for an empty imei.
     */
    public int getSettingValue(String imei, int itemType) {

        return TextUtils.isEmpty(imei) ? -1
                : settingDao.getValue(imei, itemType);
    }

    /**
     * count the file records of an app.
     * @param dstId the dest device id.
     * @param packageName the app's package name.
     * @return the file count.
     */
    public int countFileRecords(String dstId, String packageName) {
        // Returns -1 when either key is empty, which marks a skipped query and differs from a real
        // count of 0.
        return TextUtils.isEmpty(dstId) || TextUtils.isEmpty(packageName) ? -1
                : fileRecordDao.countFileRecords(dstId,packageName);
    }

    /**
     * get the dest device item by its id.
     * @param dstId the dest device id.
     * @return the device record item.
     */
    public DeviceRecord getDeviceRecord(String dstId) {
        return TextUtils.isEmpty(dstId) ? null
                : deviceRecordDao.getDeviceRecord(dstId);
    }

    public int countPhotoRecords(String dstId, String fullPath) {
        return TextUtils.isEmpty(dstId) || TextUtils.isEmpty(fullPath) ? -1
                : photoRecordDao.countPhotoRecords(dstId, fullPath);
    }

    /**
     * The DAO compares with LIKE, so % or _ inside receiverImei or folderId act as wildcards.
     * folderId is matched against the bucketId column.
     */
    public int countSenderGallery(String receiverImei, String folderId) {
        return TextUtils.isEmpty(receiverImei) || TextUtils.isEmpty(folderId) ? -1
                : senderGalleryDao.countSenderGallery(receiverImei, folderId);
    }

    /**
     * fullPath is compared with LIKE, so a path containing _ can also count other paths that
     * differ only in that character.
     */
    public int countSenderMusic(String receiverImei, String fullPath) {
        return TextUtils.isEmpty(receiverImei) || TextUtils.isEmpty(fullPath) ? -1
                : senderMusicDao.countSenderMusic(receiverImei, fullPath);
    }

    public int countSenderBuckets(String receiverImei, String bucketName) {
        return TextUtils.isEmpty(receiverImei) || TextUtils.isEmpty(bucketName) ? -1
                : senderBucketDao.countSenderBuckets(receiverImei, bucketName);
    }

    public void updateCloudTask(final CloudTask task) {
        // A task without a receiver imei is dropped without notice, the same rule insertCloudTask
        // applies.
        if (null == task || TextUtils.isEmpty(task.receiverImei)) {
            return;
        }
        cloudTaskDao.update(task);
    }

    public void refreshDeviceRecord(String receiverImei) {
        if (!TextUtils.isEmpty(receiverImei)) {
            // Reads the row and writes it back through update. If the lookup gives null,
            // saveDeviceRecord does nothing.
            DeviceRecord record = getDeviceRecord(receiverImei);
            saveDeviceRecord(record);
        }
    }

    /*
     * Delete cloud task record.
     */
    public void deleteCloudTask(final String receiverImei) {
        if (TextUtils.isEmpty(receiverImei)) {
            return;
        }
        // observeOn moves the delete onto an io thread, so this method returns before the row is
        // gone. A failure is only printed.
        Observable.just(receiverImei)
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<String>() {
                                   /** {@inheritDoc} */
                                   @Override
                                   public void accept(String t) {
                                       if (t != null) {
                                           cloudTaskDao.delete(t);
                                       }
                                   }
                               },
                        new Consumer<Throwable>() {
                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public void accept(Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        });
    }

    public void deleteAllIcloudPhotos() {
        Logger.debug("DbDataSource", "deleteAllIcloudPhoto");
        // Runs on the calling thread and clears the whole table in one transaction.
        icloudPhotoDao.deleteAll();
    }

    /**
     * Get action record by sender imei.
     * @param senderImei sender imei.
     * @return action records.
     */
    public List<SenderActionRecord> getActionRecords(String senderImei) {
        if (!TextUtils.isEmpty(senderImei)) {
            return actionRecordDao.getBySender(senderImei);
        }
        // Returns null rather than an empty list for an empty imei, so callers must handle both.
        return null;
    }


    /*
     * Save icloud photo list.
     */
    public void saveIcloudPhotos(List<IcloudPhotoItem> icloudPhotoList) {
        // Each valid item is inserted in its own transaction, so a failure part way through keeps
        // the earlier rows. Items with the same file name replace each other. For example, take
        // three items where the second has an empty url and the third reuses the first one's file
        // name: one row remains, holding the third item.
        if (icloudPhotoList != null && icloudPhotoList.size() > 0) {
            for (IcloudPhotoItem photoItem : icloudPhotoList) {
                if (photoItem != null && photoItem.isValid()) {
                    icloudPhotoDao.insertAll(photoItem);
                }
            }
        }
    }

    public void insertCloudTask(CloudTask task) {
        if (task == null ||TextUtils.isEmpty(task.receiverImei)) {
            return;
        }
        cloudTaskDao.insert(task);
    }


    public void insertActionRecord(SenderActionRecord record) {
        // The sender imei is part of the senderAction primary key. A second record with the same
        // imei and action type replaces the first.
        if (null == record || TextUtils.isEmpty(record.senderImei)) {
            return;
        }
        actionRecordDao.insert(record);
    }

    public void insertFileRecord(FileRecord fileRecord) {

        // A FileRecord needs both imei and packageName.
        if (fileRecord == null || TextUtils.isEmpty(fileRecord.packageName)
                                || TextUtils.isEmpty(fileRecord.imei)) {
            return;
        }
        fileRecordDao.insert(fileRecord);
    }

    public void insertDeviceRecord(final DeviceRecord deviceRecord) {

        if (null == deviceRecord || TextUtils.isEmpty(deviceRecord.receiverImei)) {
            return;
        }

        deviceRecordDao.insert(deviceRecord);
    }

    public void insertPhotoRecord(PhotoRecord photoRecord) {
        if (photoRecord == null || TextUtils.isEmpty(photoRecord.remoteImei) ||
                TextUtils.isEmpty(photoRecord.path)) {
            return;
        }
        photoRecordDao.insert(photoRecord);
    }

    public void insertSenderGallery(SenderGalleryEntry senderGallery) {
        if (senderGallery == null || TextUtils.isEmpty(senderGallery.receiverImei) ||
                TextUtils.isEmpty(senderGallery.bucketId)) {
            return;
        }
        senderGalleryDao.insert(senderGallery);
    }

    public void insertSenderMusic(SenderMusicEntry senderMusic) {
        if (senderMusic == null || TextUtils.isEmpty(senderMusic.receiverImei) ||
                TextUtils.isEmpty(senderMusic.fullPath)) {
            return;
        }
        senderMusicDao.insert(senderMusic);
    }

    public void insertSenderBucket(SenderBucketEntry senderBucket) {
        if (senderBucket == null || TextUtils.isEmpty(senderBucket.receiverImei) ||
                TextUtils.isEmpty(senderBucket.bucketId)) {
            return;
        }

        // The lock on senderBucketDao serializes callers of this method, so the device check and
        // the insert run as a pair. The senderBucket foreign key on receiverImei needs a matching
        // device row; without one, the entry is dropped.
        synchronized (senderBucketDao) {
            DeviceRecord deviceRecord = deviceRecordDao.getDeviceRecord(senderBucket.receiverImei);
            if (null != deviceRecord) {
                senderBucketDao.insert(senderBucket);
            }
        }
    }

    public boolean hasFileRecord(String receiverImei) {
        // False for an empty imei, without running a query.
        return !TextUtils.isEmpty(receiverImei) &&
                (fileRecordDao.countByImei(receiverImei) > 0);
    }

    public void syncCloudTasks() {
        int transferMode = MigrationConfig.getInstance(context).getMode();
        // A transfer mode of 0 skips the sync entirely.
        if (transferMode == 0) {
            return;
        }

        // No scheduler is set, so map and subscribe run synchronously on the calling thread before
        // this method returns.
        Observable.just(new Object())
                .map(new Function<Object, CloudTask>() {
                    @Override
                    public CloudTask apply(Object ignore) {
                        final CloudTask task = new CloudTask();
                        task.receiverImei = MigrationConfig.getInstance(context).getRemoteImei();
                        task.timeoutMillis = MigrationConfig.getInstance(context).getTimeoutMillis();
                        return task;
                    }
                })
                .subscribe(new Consumer<CloudTask>() {
                    @Override
                    public void accept(CloudTask task) {
                        String remoteId = MigrationConfig.getInstance(context).getRemoteImei();
                        // Looks up the stored task for the same remote imei the new task was built
                        // with. If none exists, the new task is inserted. If one exists, it is
                        // overwritten through update only when MigrationData reports status 1;
                        // otherwise it is left as it is.
                        CloudTask cloudTask = getInstance(context).getCloudTask(remoteId);
                        int completeState = MigrationData.getInstance(context).getStatus();
                        if (null == cloudTask) {
                            //no task exist, insert full task
                            getInstance(context).insertCloudTask(task);
                        } else if (completeState == 1) {
                            getInstance(context).updateCloudTask(task);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    public int countFileRecordsByPath(String imei, String folder) {
        // Returns -1 when either key is empty.
        return (TextUtils.isEmpty(imei) || TextUtils.isEmpty(folder)) ? -1
                : fileRecordDao.countByPath(imei, folder);
    }

    public CloudTask getCloudTask(String imei) {
        return TextUtils.isEmpty(imei) ? null
                : cloudTaskDao.getCloudTask(imei);
    }

    public void updateCloudTaskAsync(final CloudTask task) {
        // Unlike updateCloudTask, this rejects only a null task and does not check the imei. The
        // write goes through cloudTaskDao.updateTask on an io thread.
        if (task == null) {
            return;
        }
        Observable.just(task)
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<CloudTask>() {
                               /** {@inheritDoc} */
                               @Override
                               public void accept(CloudTask t) {
                                   if (t != null) {
                                       cloudTaskDao.updateTask(t);
                                   }
                               }
                           },
                        new Consumer<Throwable>() {
                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public void accept(Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        });
    }

    public void saveDeviceRecord(DeviceRecord record) {
        if (null != record) {
            // A null record is ignored. Records are written with the DAO's update, not insert.
            deviceRecordDao.update(record);
        }
    }

    /**
     * Get Icloud photo list.
     * @return Icloud photo list.
     */
    public List<IcloudPhotoItem> getIcloudPhotos() {
        return icloudPhotoDao.getAll();
    }


    public void saveActionRecordAsync(final SenderActionRecord record) {
        if (null == record) {
            return;
        }

        // insertActionRecord runs on an io thread, so its imei check applies there and a rejected
        // record is dropped without notice. Errors are both printed and logged.
        Observable.just(record)
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<SenderActionRecord>() {
                               /** {@inheritDoc} */
                               @Override
                               public void accept(SenderActionRecord t) {
                                   insertActionRecord(t);
                               }
                           },
                        new Consumer<Throwable>() {
                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public void accept(Throwable throwable) {
                                throwable.printStackTrace();
                                Logger.debug("DbDataSource", throwable.toString());
                            }
                        });
    }

    public void saveSettings(SettingEntry ...settings) {
        // Only a null array is skipped. Calling saveSettings() with no arguments passes an empty
        // array to the DAO.
        if (null != settings) {
            settingDao.insert(settings);
        }
    }

    public SenderActionRecord getActionRecord(int type) {
        // getById filters on actionType alone, so this returns a record of that type from
        // whichever sender the query reaches first.
        return actionRecordDao.getById(type);
    }

}
