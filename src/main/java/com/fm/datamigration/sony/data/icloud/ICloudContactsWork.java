/*
 * Imports contacts stored in shared preferences into the device contacts store as a background
 * RxWorker job. createWork loads the stored text and index pairs into ContactPair objects, turns
 * them into vCard text, writes that text to a cache file and reads the file back through a
 * ContactImporter whose EntryCommitter receives each parsed entry under a device-only account. The
 * vcardVersion and importer fields are shared by the build and restore steps: when parsing fails
 * with a message naming a version, restoreFromFile swaps in a 2.1 or 4.0 importer and retries. The
 * ICloudService binding opened in the constructor is released on each of createWork's return
 * paths, and the job succeeds only when the committed count equals the number of loaded pairs.
 */
package com.fm.datamigration.sony.data.icloud;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import com.fm.datamigration.sony.data.contact.ContactRecord;
import com.fm.datamigration.sony.data.contact.VCard21Importer;
import com.fm.datamigration.sony.data.contact.VCard40Importer;
import com.fm.datamigration.sony.data.contact.VCardEntry;
import com.fm.datamigration.sony.data.contact.VCardImporter;
import com.fm.datamigration.sony.data.exception.VCardException;
import com.google.gson.Gson;

import contacts.ContactPair;
import contacts.NumberPair;

import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import json.TypeTokens;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import app.util.Logger;

import vcard.ContactImporter;
import vcard.EntryCommitter;
import vcard.EntryConstructor;

public class ICloudContactsWork extends RxWorker {

    private final Context context;
    /**
     * Fixed file in the external cache directory, deleted and rewritten on every run.
     */
    private String cacheFilePath;
    /**
     * Counts entries handed to the committer; reset at the start of createWork and before each
     * read loop, then compared with the pair count to pick the result.
     */
    private int importedCount;
    private ICloudService service;
    /**
     * Passed to every ContactRecord and EntryConstructor, and replaced in restoreFromFile when a
     * retry switches importers.
     */
    private int vcardVersion = -1073741823;
    /**
     * Created lazily in restoreFromFile and kept across its retries, so a retry uses the importer
     * chosen in the catch block.
     */
    private ContactImporter importer = null;
    /**
     * Shared by bind and unbind to decide whether unbindService must be called.
     */
    private boolean isBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.debug("ICloudContactsWork", "onServiceConnected");
            // The bound service must return an ICloudBinder; any other binder type throws
            // ClassCastException here.
            ICloudService.ICloudBinder binder = (ICloudService.ICloudBinder) service;
            ICloudContactsWork.this.service = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.debug("ICloudContactsWork", "onServiceDisconnected");
            isBound = false;
            ICloudContactsWork.this.service = null;
        }
    };


    public ICloudContactsWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        cacheFilePath = context.getExternalCacheDir() + File.separator + "icloud_contact_vcard_cache.vcf";
        importedCount = 0;

        // Binding is asynchronous: onServiceConnected runs later, but isBound is set as soon as
        // the bind succeeds, so a work that ends first still unbinds.
        bindImportService();
    }

    /**
     * Builds one ContactRecord per usable pair and concatenates their text; a null or empty list
     * gives an empty string, which writeVcardFile then rejects.
     */
    private String buildVCardText(List<ContactPair> customContactPairs) {

        StringBuilder vCardStrB = new StringBuilder();
        if (customContactPairs != null && customContactPairs.size() > 0) {
            for (ContactPair pair : customContactPairs) {
                ContactRecord contactRecord = new ContactRecord(
                        vcardVersion,
                        StandardCharsets.UTF_8.toString());

                // A pair with a null name or null number list produces no record but still counts
                // in customContactPairs.size(), so any such pair makes createWork report failure.
                if (pair.getName() != null && pair.getNumbers() != null) {
                    List<ContentValues> nameList = new ArrayList<>();
                    ContentValues nameValues = new ContentValues();
                    String name = pair.getName();
                    // The whole name goes into DATA1 as a single value.
                    nameValues.put(ContactsContract.Data.DATA1, name);
                    nameList.add(nameValues);
                    contactRecord.appendNames(nameList);

                    List<NumberPair> numberList = pair.getNumbers();

                    List<ContentValues> phoneList = new ArrayList<>();

                    // An empty number list still yields a record containing only the name.
                    if (numberList.size() > 0) {
                        for (NumberPair numberPair : numberList) {
                            ContentValues numberValues = new ContentValues();
                            String number = numberPair.number;
                            numberValues.put(ContactsContract.Data.DATA1, number);
                            // Each phone row keeps the number in DATA1 and its label in DATA3.
                            numberValues.put(ContactsContract.Data.DATA3, numberPair.label);
                            phoneList.add(numberValues);
                        }
                        if (phoneList.size() > 0) {
                            contactRecord.appendPhones(phoneList, null);
                        }
                    }
                    vCardStrB.append(contactRecord.toString());
                }
            }
        }

        return vCardStrB.toString();
    }

    /**
     * Synchronized with unbindImportService so a check of isBound and the call that follows it are
     * not interleaved between the two methods.
     */
    private synchronized void bindImportService() {
        Logger.debug("ICloudContactsWork", " doBindGattService mShouldUnbind " + isBound);
        if (!isBound) {
            // BIND_AUTO_CREATE starts the service if it is not already running.
            boolean result = context.bindService(new Intent(context, ICloudService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            isBound = result;
            if (!result) {
                Logger.error("ICloudContactsWork", "Error: The requested service doesn't "
                        + "exist, or this client isn't allowed access to it.");
            }
        }
    }

    private synchronized void unbindImportService() {
        Logger.debug("ICloudContactsWork", " doUnbindGattService mShouldUnbind " + isBound);
        // Unbinds whenever the bind succeeded, whether or not onServiceConnected has run yet.
        if (isBound) {
            context.unbindService(serviceConnection);
        }
    }

    /**
     * Both preference values must be present. Missing text, missing or unparsable index JSON, or
     * an empty index list all return null, which createWork treats as failure.
     */
    private List<ContactPair> loadContactPairs() {
        final SharedPreferences sp = context.getSharedPreferences
                ("icloud_contact_file", Context.MODE_PRIVATE);
        final String PREF_NEED_RESTORE_TOTAL_CONTACT = "icloud_contact_key";
        String realContactText = sp.getString(PREF_NEED_RESTORE_TOTAL_CONTACT, "");
        final String PREF_NEED_RESTORE_INDEX_PAIR = "icloud_contact_key_index_pair";
        String indexPairsJson = sp.getString(PREF_NEED_RESTORE_INDEX_PAIR, "");
        Logger.debug("ICloudContactsWork", " realContactText = " + realContactText);

        if (TextUtils.isEmpty(realContactText) || TextUtils.isEmpty(indexPairsJson)) return null;

        List indexPairs = null;
        Gson gson = new Gson();

        try {
            // A parse error is caught below and leaves indexPairs null, which is then handled like
            // an empty list.
            indexPairs = gson.fromJson(indexPairsJson, TypeTokens.indexPairsType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (indexPairs == null || indexPairs.size() <= 0) return null;

        Logger.debug("ICloudContactsWork", " indexPairs = " + indexPairs.size());
        return ContactPair.fromIndexPairs(realContactText, indexPairs);
    }

    /**
     * Only wires a constructor and committer into the importer's parser; nothing is read until
     * readNext is called in restoreFromFile.
     */
    private void importContacts(ContactImporter importer, int vcardVersion) {
        EntryConstructor constructor = new EntryConstructor(vcardVersion,
                new Account("DeviceOnly",
                        "DeviceOnly"));

        EntryCommitter handler = new EntryCommitter(context.getContentResolver()) {

            @Override
            public void onEntryCreated(VCardEntry vCardData) {
                Logger.verbose("ICloudContactsWork", ">>>>>>>vcardEntry = " + vCardData);
                // Once the work is stopped, remaining entries are neither committed nor counted.
                if (!ICloudContactsWork.this.isStopped()) {
                    super.onEntryCreated(vCardData);
                    importedCount++;
                    // Progress carries the cumulative count, for example 3 after the third
                    // committed entry.
                    ICloudContactsWork.this.setCompletableProgress(new Data.Builder().putInt("key_contact_item_count", importedCount).build());
                }
            }
        };

        constructor.addEntryHandler(handler);

        importer.getParser().addInterpreter(constructor);
    }

    /**
     * Streams the cache file through the current importer. A version error triggers one retry with
     * a matching importer; any other non-IO exception is logged and rethrown to createWork.
     */
    private void restoreFromFile(Context context, String backupPath)
            throws VCardException {

        final Uri uri = Uri.parse("file://" + backupPath);
        Logger.debug("ICloudContactsWork", ">>>>>>uri = " + uri);
        if (uri != null) {
            InputStream stream = null;
            try {
                stream = context.getContentResolver().openInputStream(uri);

                // Kept when already set so that the recursive retry uses the version-specific
                // importer assigned in the catch block.
                if (importer == null) {
                    importer = new VCardImporter(backupPath);

                }

                // Each call registers a fresh constructor on the current importer's parser, so a
                // retry's new importer also receives one.
                importContacts(importer, vcardVersion);

                Logger.debug("ICloudContactsWork", "restore total : " + importer.getTotalCount());
                // Reset here so a retry after a partial first pass counts from zero.
                importedCount = 0;
                // read entries until the input is exhausted or the work is stopped
                while (importer.readNext(stream) && !isStopped()) {
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Logger.error("ICloudContactsWork", ">>>file not found!!!");
            } catch (IOException e) {
                e.printStackTrace();
                Logger.error("ICloudContactsWork", ">>>>has IO exception!!!");
            } catch (Exception e2) {

                // Takes the third colon-separated part of the exception text and trims it. For a
                // part such as " 2.1 !", indexOf("!") is 5 and substring(1, 4) gives "2.1".
                if (e2.toString().contains("version")) {
                    String[] arrString = e2.toString().split(":");
                    String version = arrString[2];

                    version = version.substring(1, version.indexOf("!") - 1);
                    if ("2.1".equals(version)) {
                        importer = new VCard21Importer(backupPath);
                        vcardVersion = -1073741824;
                        // The retry opens its own stream, and this call's finally block closes the
                        // first one. A version other than 2.1 or 4.0 ends here without a rethrow,
                        // leaving importedCount as it was.
                        restoreFromFile(context, backupPath);
                    } else if ("4.0".equals(version)) {
                        importer = new VCard40Importer(backupPath);
                        vcardVersion = -1073741822;
                        restoreFromFile(context, backupPath);
                    }
                } else {
                    Logger.error("ICloudContactsWork", "throw : ", e2);
                    throw e2;
                }
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Returns null for empty text; otherwise returns the cache file, written in UTF-8 through
     * Okio.
     */
    private File writeVcardFile(String vcardStr) {
        if (TextUtils.isEmpty(vcardStr)) {
            Logger.debug("ICloudContactsWork", "vcardStr = null ");
            return null;
        }

        Logger.debug("ICloudContactsWork", "vcardStr = " + vcardStr);
        File vCardFile = new File(cacheFilePath);
        // Removes the previous run's file so stale contacts are never imported.
        if (vCardFile.exists()) {
            vCardFile.delete();
        }

        boolean isComplete = false;
        BufferedSink sink = null;

        try {
            vCardFile.createNewFile();

            sink = Okio.buffer(Okio.sink(vCardFile));
            sink.writeUtf8(vcardStr);
            sink.flush();
            isComplete = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (sink != null) {
                try {
                    sink.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // On a write failure the file is deleted but its File object is still returned; its
        // length() is then 0, so createWork reports failure.
        if (!isComplete) {
            vCardFile.delete();
        }
        return vCardFile;
    }


    /**
     * Runs the steps in order: load pairs, build text, write file, restore. Each early exit
     * unbinds before emitting failure.
     */
    @Override
    public Single<Result> createWork() {

        return Single.create(new SingleOnSubscribe<Result>() {

            @Override
            public void subscribe(SingleEmitter<Result> emitter) {
                importedCount = 0;

                final List<ContactPair> customContactPairs = loadContactPairs();
                if (customContactPairs == null) {
                    Logger.debug("ICloudContactsWork", "contactEntries = null ");
                    unbindImportService();
                    emitter.onSuccess(Result.failure());
                    return;
                }

                String vcardStr = buildVCardText(customContactPairs);
                File vcardFile = writeVcardFile(vcardStr);
                try {
                    // A missing or empty file means nothing could be imported, so the job fails
                    // without parsing.
                    if (vcardFile == null || vcardFile.length() <= 0) {
                        unbindImportService();
                        emitter.onSuccess(Result.failure());
                        return;
                    }
                    restoreFromFile(context, vcardFile.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                unbindImportService();
                // For example, 5 loaded pairs with 5 committed entries succeed, while 4 committed
                // entries fail.
                emitter.onSuccess
                        (importedCount == customContactPairs.size() ? Result.success() : Result.failure());
            }
        });
    }

    /**
     * RxWorker subscribes createWork's Single on this scheduler, keeping file and provider work on
     * the IO pool.
     */
    @Override
    protected Scheduler getBackgroundScheduler() {
        return Schedulers.io();
    }
}
