package com.fm.datamigration.sony.data.icloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.lifecycle.SavedStateHandle;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.icloud.ICloudLoginViewModel;
import app.sync.CloudPhoto;
import app.util.StorageHelper;
import cloudlogin.ICloudServer;
import icloud.data.IcloudPhotoItem;
import icloud.data.MigrationRepository;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import provider.ContactsProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * The iCloud import: sign-in result codes against the stand-in server, and each import work on
 * the input that the data screen leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class ICloudImportTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ICloudService.class),
                Robolectric.buildService(ICloudService.class).create().get().onBind(null));
    }

    private WorkerParameters params(Data input, List<Data> progress) {
        return new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Executors.newSingleThreadExecutor(), null, null,
                (context, id, data) -> {
                    progress.add(data);
                    SettableFuture<Void> done = SettableFuture.create();
                    done.set(null);
                    return done;
                }, null);
    }

    @Test
    public void signInCodesThenPhotosDownloadByteForByte() throws Exception {
        File account = Files.createTempDirectory("icloud").toFile();
        File photos = new File(account, "photos");
        photos.mkdirs();
        Files.write(new File(account, "account.properties").toPath(),
                "account=ann@example.com\npassword=pw1\ncode=482913\nphone=5550199\ntrustedDevice=true\n".getBytes());
        byte[] bytes = {1, 2, 3, 4, 5, 6, 7};
        Files.write(new File(photos, "IMG_1.JPG").toPath(), bytes);
        Files.write(new File(photos, "IMG_2.JPG").toPath(), new byte[]{9, 9, 9});
        ICloudServer server = new ICloudServer(account);
        String url = server.start(0);
        app.getSharedPreferences("icloud_server", Context.MODE_PRIVATE).edit().putString("base_url", url).commit();

        ICloudLoginViewModel login = new ICloudLoginViewModel(app, new SavedStateHandle());
        assertEquals(-1, login.login("ann@example.com", "wrong"));
        assertEquals(2, login.login("ann@example.com", "pw1"));
        login.setVerifyMethodSms(false);
        assertFalse(login.verifyCode("000000"));
        assertTrue(login.verifyCode("482913"));

        String token = login.getAuthInfo().getToken();
        List<IcloudPhotoItem> items = new ArrayList<>();
        items.add(new IcloudPhotoItem(new CloudPhoto("IMG_1.JPG", url + "photo/IMG_1.JPG?key=" + token, 1000L, 2000L, 7)));
        items.add(new IcloudPhotoItem(new CloudPhoto("IMG_2.JPG", url + "photo/IMG_2.JPG?key=" + token, 1000L, 2000L, 3)));
        MigrationRepository repository = MigrationRepository.getInstance(app);
        Completable.fromAction(() -> {
            repository.deleteAllIcloudPhotos();
            repository.saveIcloudPhotos(items);
        }).subscribeOn(Schedulers.io()).blockingAwait();

        List<Data> progress = new ArrayList<>();
        ListenableWorker.Result result = new ICloudPhotoWork(app, params(Data.EMPTY, progress))
                .createWork().subscribeOn(Schedulers.io()).blockingGet();
        server.stop();
        assertEquals(ListenableWorker.Result.success(), result);
        File saved = new File(StorageHelper.getExternalDirectory(app), "Download/iCloudPic/IMG_1.JPG");
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        assertEquals(2000L, saved.lastModified());
        // The progress is the running total of the downloaded bytes.
        assertEquals(10L, progress.get(progress.size() - 1).getLong("key_photo_item_len", 0));
    }

    @Test
    public void contactsWorkImportsEverySavedContact() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        String ann = "{\"name\":\"Ann Lee\",\"phones\":[{\"label\":\"mobile\",\"number\":\"5550101\"}]}";
        String bob = "{\"name\":\"Bob Stone\",\"phones\":[]}";
        app.getSharedPreferences("icloud_contact_file", Context.MODE_PRIVATE).edit()
                .putString("icloud_contact_key", ann + bob)
                .putString("icloud_contact_key_index_pair",
                        "[[0," + ann.length() + "],[" + ann.length() + "," + (ann + bob).length() + "]]")
                .commit();

        List<Data> progress = new ArrayList<>();
        ListenableWorker.Result result = new ICloudContactsWork(app, params(Data.EMPTY, progress))
                .createWork().blockingGet();

        assertEquals(ListenableWorker.Result.success(), result);
        assertEquals(2, progress.get(progress.size() - 1).getInt("key_contact_item_count", 0));
        List<String> names = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DATA1}, ContactsContract.Data.MIMETYPE + "=?",
                new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        Collections.sort(names);
        assertEquals(List.of("Ann Lee", "Bob Stone"), names);
    }
}
