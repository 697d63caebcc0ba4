package app.icloud;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.action2.ActionItem;
import app.action2.ContactAction;
import app.action2.ImageAction;
import app.sync.CloudPhoto;
import app.util.Logger;

import cloudauth.AuthInfo;
import cloudlogin.LoginClient;

import com.fm.datamigration.sony.data.icloud.ICloudContactsWork;
import com.fm.datamigration.sony.data.icloud.ICloudPhotoWork;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import contacts.ContactPair;

import icloud.data.IcloudPhotoItem;
import icloud.data.MigrationRepository;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The iCloud data screen's model: the contacts row (type 0) and the photos row (type 1). It
 * fetches both lists with the signed-in session and leaves them where the import works read them
 * (the preferences "icloud_contact_file" and the IcloudPhoto table), then runs ICloudContactsWork
 * and ICloudPhotoWork for the selected rows.
 * <p>
 * A row's load status is 0 while its list is being fetched, 2 once fetched and -1 when that
 * failed; its status is 0 before the import, 1 while importing, 2 when imported and -1 when the
 * import failed.
 */
public class ICloudLoadViewModel extends AndroidViewModel {
    private static final String TAG = "ICloudLoadVM";
    private static final String CONTACTS_WORK = "icloud_contacts_work";
    private static final String PHOTOS_WORK = "icloud_photos_work";

    private final ContactAction contactRow;
    private final ImageAction photoRow;
    private final List<ActionItem> rows;
    private final MutableLiveData<List<ActionItem>> actionItems = new MutableLiveData<>();
    private final MutableLiveData<Pair<Long, Long>> progress = new MutableLiveData<>();
    private final OkHttpClient httpClient;
    private boolean fetching = false;

    public ICloudLoadViewModel(Application application) {
        super(application);
        contactRow = new ContactAction(application);
        photoRow = new ImageAction(application);
        rows = Arrays.asList(contactRow, photoRow);
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        publish();
        // The lists are fetched as soon as the screen opens; the screen's button fetches again
        // after a failure.
        prepareLoad();
    }

    public LiveData<List<ActionItem>> getActionItems() {
        return actionItems;
    }

    /**
     * (imported, total) over the selected rows: bytes for photos, entries for contacts.
     */
    public LiveData<Pair<Long, Long>> getProgress() {
        return progress;
    }

    /**
     * Fetches the contact and photo lists on an io thread and stores them for the import works.
     */
    public void prepareLoad() {
        synchronized (this) {
            if (fetching) {
                return;
            }
            fetching = true;
            for (ActionItem row : rows) {
                row.setLoadStatus(0);
            }
        }
        publish();
        Observable.just(1)
                .subscribeOn(Schedulers.io())
                .subscribe(ignore -> fetchLists(), throwable -> {
                    Logger.error(TAG, "prepareLoad", throwable);
                    onListsFetched(false, false);
                });
    }

    private void fetchLists() {
        AuthInfo authInfo = LoginClient.create(getApplication(), new OkHttpClient.Builder()).getAuthInfo();
        if (authInfo == null || !authInfo.isVerified()) {
            Logger.debug(TAG, "fetchLists: not signed in " + authInfo);
            onListsFetched(false, false);
            return;
        }
        boolean contactsLoaded = fetchContacts(authInfo);
        synchronized (this) {
            contactRow.setLoadStatus(contactsLoaded ? 2 : -1);
        }
        publish();
        boolean photosLoaded = fetchPhotos(authInfo);
        onListsFetched(contactsLoaded, photosLoaded);
    }

    private void onListsFetched(boolean contactsLoaded, boolean photosLoaded) {
        synchronized (this) {
            fetching = false;
            contactRow.setLoadStatus(contactsLoaded ? 2 : -1);
            photoRow.setLoadStatus(photosLoaded ? 2 : -1);
        }
        publish();
    }

    /**
     * Saves the contacts as one text of JSON objects plus their [start, end) index pairs.
     */
    private boolean fetchContacts(AuthInfo authInfo) {
        String text = get(authInfo, authInfo.getContactsUrl());
        if (text == null) {
            return false;
        }
        Gson gson = new Gson();
        List<ContactPair> contacts = gson.fromJson(text, new TypeToken<List<ContactPair>>() {
        }.getType());
        if (contacts == null) {
            contacts = new ArrayList<>();
        }
        StringBuilder contactText = new StringBuilder();
        List<List<Integer>> indexPairs = new ArrayList<>();
        for (ContactPair contact : contacts) {
            int start = contactText.length();
            contactText.append(gson.toJson(contact));
            indexPairs.add(Arrays.asList(start, contactText.length()));
        }
        SharedPreferences sp = getApplication().getSharedPreferences("icloud_contact_file", Context.MODE_PRIVATE);
        sp.edit().clear()
                .putString("icloud_contact_key", contactText.toString())
                .putString("icloud_contact_key_index_pair", gson.toJson(indexPairs))
                .commit();
        synchronized (this) {
            contactRow.setTotalItemCount(contacts.size());
            contactRow.setTotalLength(contacts.size());
        }
        Logger.debug(TAG, "fetchContacts " + contacts.size());
        return true;
    }

    /**
     * Replaces the IcloudPhoto table with the account's photo list.
     */
    private boolean fetchPhotos(AuthInfo authInfo) {
        String text = get(authInfo, authInfo.getPhotosUrl());
        if (text == null) {
            return false;
        }
        List<CloudPhoto> photos = new Gson().fromJson(text, new TypeToken<List<CloudPhoto>>() {
        }.getType());
        List<IcloudPhotoItem> items = new ArrayList<>();
        long totalLength = 0;
        if (photos != null) {
            HttpUrl listUrl = HttpUrl.get(authInfo.getPhotosUrl());
            for (CloudPhoto photo : photos) {
                HttpUrl url = photo.getUrl() == null ? null : listUrl.resolve(photo.getUrl());
                IcloudPhotoItem item = new IcloudPhotoItem(new CloudPhoto(photo.getFileName(),
                        url == null ? null : url.toString(), photo.getCreatedTime(),
                        photo.getModifiedTime(), photo.getFileSize()));
                if (item.isValid()) {
                    items.add(item);
                    totalLength += item.fileSize;
                }
            }
        }
        MigrationRepository repository = MigrationRepository.getInstance(getApplication());
        repository.deleteAllIcloudPhotos();
        repository.saveIcloudPhotos(items);
        synchronized (this) {
            photoRow.setTotalItemCount(items.size());
            photoRow.setTotalLength(totalLength);
        }
        Logger.debug(TAG, "fetchPhotos " + items.size() + " length " + totalLength);
        return true;
    }

    /**
     * The body of an authorised GET, or null when it fails.
     */
    private String get(AuthInfo authInfo, String url) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return null;
        }
        Request request = new Request.Builder().url(httpUrl)
                .header("Authorization", "Bearer " + authInfo.getToken())
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Logger.debug(TAG, "get " + httpUrl + " -> " + response.code());
                return null;
            }
            return response.body().string();
        } catch (IOException e) {
            Logger.error(TAG, "get " + httpUrl, e);
            return null;
        }
    }

    /**
     * Selects or deselects the row of this action type.
     */
    public void toggleItem(int actionType) {
        synchronized (this) {
            for (ActionItem row : rows) {
                if (row.getActionType() == actionType) {
                    row.setSelected(!row.isSelected());
                }
            }
        }
        publish();
    }

    public synchronized boolean isSelectionEmpty() {
        for (ActionItem row : rows) {
            if (row.isSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the import of every selected row.
     */
    public void startLoading(LifecycleOwner owner) {
        load(owner, false);
    }

    /**
     * Starts again the import of each selected row that is not yet imported.
     */
    public void retryLoading(LifecycleOwner owner) {
        load(owner, true);
    }

    private void load(LifecycleOwner owner, boolean retry) {
        WorkManager workManager = WorkManager.getInstance(getApplication());
        synchronized (this) {
            for (ActionItem row : rows) {
                if (!row.isSelected() || (retry && row.getStatus() == 2)) {
                    continue;
                }
                if (row.getTotalItemCount() == 0) {
                    // Nothing to import.
                    row.setStatus(2);
                    continue;
                }
                // A run reports its total from zero again; the row's length only grows, so a retry
                // resumes from what the failed run reached.
                row.setStatus(1);
                OneTimeWorkRequest request = row == contactRow
                        ? new OneTimeWorkRequest.Builder(ICloudContactsWork.class).build()
                        : new OneTimeWorkRequest.Builder(ICloudPhotoWork.class)
                        .setInputData(new Data.Builder().putBoolean("key_test_mode", false).build())
                        .build();
                workManager.enqueueUniqueWork(row == contactRow ? CONTACTS_WORK : PHOTOS_WORK,
                        ExistingWorkPolicy.REPLACE, request);
                observeWork(owner, workManager, request.getId(), row);
            }
        }
        publish();
    }

    private void observeWork(LifecycleOwner owner, WorkManager workManager, UUID id, final ActionItem row) {
        workManager.getWorkInfoByIdLiveData(id).observe(owner, info -> {
            if (info == null) {
                return;
            }
            synchronized (ICloudLoadViewModel.this) {
                if (row.getStatus() != 1) {
                    return;
                }
                // Both works report a running total: entries for contacts, bytes for photos.
                long done = row == contactRow
                        ? info.getProgress().getInt("key_contact_item_count", -1)
                        : info.getProgress().getLong("key_photo_item_len", -1L);
                if (done > row.getCurrentLength()) {
                    row.addLength(done - row.getCurrentLength());
                }
                if (info.getState() == WorkInfo.State.SUCCEEDED) {
                    row.addLength(row.getTotalLength() - row.getCurrentLength());
                    row.setStatus(2);
                } else if (info.getState() == WorkInfo.State.FAILED
                        || info.getState() == WorkInfo.State.CANCELLED) {
                    row.setStatus(-1);
                }
                Logger.debug(TAG, "work " + info.getState() + " " + row);
            }
            publish();
        });
    }

    /**
     * Stops both import works.
     */
    public void cancelLoading() {
        WorkManager workManager = WorkManager.getInstance(getApplication());
        workManager.cancelUniqueWork(CONTACTS_WORK);
        workManager.cancelUniqueWork(PHOTOS_WORK);
    }

    /**
     * True when some selected row has this import status.
     */
    public synchronized boolean isLoadState(int status) {
        for (ActionItem row : rows) {
            if (row.isSelected() && row.getStatus() == status) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when every selected row is imported.
     */
    public synchronized boolean isAllDownloaded() {
        boolean any = false;
        for (ActionItem row : rows) {
            if (row.isSelected()) {
                any = true;
                if (row.getStatus() != 2) {
                    return false;
                }
            }
        }
        return any;
    }

    /**
     * Bytes of photos downloaded.
     */
    public synchronized long getDownloadedLength() {
        return photoRow.isSelected() ? photoRow.getCurrentLength() : 0L;
    }

    /**
     * Posts copies of the rows (the list adapter compares the old list with the new one) and the
     * progress over the selected rows.
     */
    private void publish() {
        List<ActionItem> copies = new ArrayList<>();
        long done = 0;
        long total = 0;
        synchronized (this) {
            for (ActionItem row : rows) {
                copies.add((ActionItem) row.clone());
                if (row.isSelected() && row.getStatus() != 0) {
                    done += row.getCurrentLength();
                    total += row.getTotalLength();
                }
            }
        }
        actionItems.postValue(copies);
        if (total > 0) {
            progress.postValue(new Pair<>(done, total));
        }
    }
}
