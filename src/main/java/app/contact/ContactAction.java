package app.contact;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import androidx.core.content.ContextCompat;

import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.migration.task.TransferTask;
import app.util.Logger;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.contact.ContactRecord;
import com.fm.datamigration.sony.data.contact.VCardEntry;
import com.fm.datamigration.sony.data.contact.VCardImporter;
import com.fm.datamigration.sony.data.exception.VCardException;

import vcard.EntryCommitter;
import vcard.EntryConstructor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Contacts (259). The old phone writes every contact's name, numbers and e-mail addresses to one
 * vCard 3.0 file and sends it; the new phone reads the file and inserts each contact.
 */
public class ContactAction extends ActionBase {
    private static final String TAG = "ContactAction";
    /** vCard 3.0, as VCardImporter reads it. */
    private static final int VCARD_TYPE = -1073741823;
    private final String backupPath;
    /**
     * False for the backup pass; set once the vCard file is written, so the next pass sends it.
     */
    private boolean transferMode;

    public ContactAction(Context context, WeakReference<Handler> handler) {
        super(context, handler);
        cachePath += File.separator + "Contact";
        backupPath = cachePath + File.separator + "contacts.vcf";
        actionType = 259;
        iconRes = R.drawable.action_contact;
        name = context.getString(R.string.action_name_contact);
        labelRes = R.string.action_name_contact;
    }

    @Override
    public boolean prepareData() {
        if (transferMode) {
            if (isBatchAddComplete()) {
                Logger.info(TAG, " batch is add to wlanclientsession, so pass");
                return true;
            }
            TransferTask.SessionItem item = new TransferTask.SessionItem(backupPath,
                    "/Download/DataMigration" + File.separator + "Contact", (259 << 8) | 1);
            item.setSelected(true);
            onBatchSession(item);
            return true;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            exportContacts();
            setTotalLength(new File(backupPath).length());
        } else {
            Logger.warn(TAG, "READ_CONTACTS is not granted");
        }
        transferMode = true;
        onBackupComplete(actionType);
        return true;
    }

    /**
     * Reads the name, phone and e-mail rows of every contact, in contact order, and writes one
     * vCard per contact.
     */
    private void exportContacts() {
        ensureDir(cachePath);
        String[] projection = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3,
                ContactsContract.Data.DATA4, ContactsContract.Data.DATA5, ContactsContract.Data.DATA6};
        String selection = ContactsContract.Data.MIMETYPE + " IN (?, ?, ?)";
        String[] args = {StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE};
        int count = 0;
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projection, selection, args, ContactsContract.Data.CONTACT_ID);
             Writer writer = new OutputStreamWriter(new FileOutputStream(backupPath), StandardCharsets.UTF_8)) {
            long currentId = -1;
            List<ContentValues> names = new ArrayList<>();
            List<ContentValues> phones = new ArrayList<>();
            List<ContentValues> emails = new ArrayList<>();
            while (cursor != null && cursor.moveToNext() && !stopFlag.get()) {
                long id = cursor.getLong(0);
                if (id != currentId) {
                    if (currentId != -1 && writeContact(writer, names, phones, emails)) {
                        count++;
                    }
                    currentId = id;
                    names.clear();
                    phones.clear();
                    emails.clear();
                }
                ContentValues values = new ContentValues();
                for (int i = 2; i < projection.length; i++) {
                    values.put(projection[i], cursor.getString(i));
                }
                String mime = cursor.getString(1);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                    names.add(values);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    values.put(ContactsContract.Data.DATA2, cursor.isNull(3) ? null : cursor.getInt(3));
                    phones.add(values);
                } else {
                    values.put(ContactsContract.Data.DATA2, cursor.isNull(3) ? null : cursor.getInt(3));
                    emails.add(values);
                }
            }
            if (currentId != -1 && writeContact(writer, names, phones, emails)) {
                count++;
            }
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "Failed to export contacts", e);
        }
        pendingCount = count;
        selectedCount = count;
        Logger.info(TAG, "Exported contacts: " + count);
    }

    private static boolean writeContact(Writer writer, List<ContentValues> names,
            List<ContentValues> phones, List<ContentValues> emails) throws IOException {
        if (names.isEmpty() && phones.isEmpty() && emails.isEmpty()) {
            return false;
        }
        ContactRecord record = new ContactRecord(VCARD_TYPE, "UTF-8");
        record.appendNames(names).appendPhones(phones, null).appendEmails(emails);
        writer.write(record.toString());
        return true;
    }

    /**
     * Inserts the contacts of a received vCard file.
     */
    @Override
    public boolean handleItem(ItemInfo item) {
        String path = buildPath(item);
        VCardImporter importer = new VCardImporter(path);
        total = importer.getTotalCount();
        current = 0;
        EntryConstructor constructor = new EntryConstructor(VCARD_TYPE, null);
        constructor.addEntryHandler(new EntryCommitter(context.getContentResolver()) {
            @Override
            public void onEntryCreated(VCardEntry entry) {
                super.onEntryCreated(entry);
                current++;
            }
        });
        importer.getParser().addInterpreter(constructor);
        try (InputStream in = new FileInputStream(path)) {
            while (!stopFlag.get() && importer.readNext(in)) {
                // each call inserts one contact
            }
        } catch (IOException | VCardException | RuntimeException e) {
            Logger.error(TAG, "Failed to import contacts from " + path, e);
            return false;
        }
        Logger.info(TAG, "Imported contacts: " + current + "/" + total);
        return true;
    }

    @Override
    public boolean handleBatch(BatchInfo batch) {
        return true;
    }
}
