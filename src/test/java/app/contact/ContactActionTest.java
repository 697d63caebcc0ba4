package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import app.migration.task.ItemInfo;

import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.MigrationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import provider.ContactsProvider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Contacts exported to vCard by the old phone's ContactAction come back, with their names and
 * name parts, numbers, labels and e-mail addresses, through the new phone's ContactAction.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactActionTest {

    private static void addContact(ContentResolver resolver, String[] name, String[]... phones) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name[0])
                .withValue(StructuredName.GIVEN_NAME, name.length > 1 ? name[1] : null)
                .withValue(StructuredName.FAMILY_NAME, name.length > 1 ? name[2] : null).build());
        for (String[] phone : phones) {
            if (phone[0].contains("@")) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.ADDRESS, phone[0])
                        .withValue(Email.TYPE, Integer.parseInt(phone[1])).build());
                continue;
            }
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone[0])
                    .withValue(Phone.TYPE, Integer.parseInt(phone[1]))
                    .withValue(Phone.LABEL, phone[2]).build());
        }
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private static List<String> dump(ContentResolver resolver) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {
                ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2, ContactsContract.Data.DATA3}, null, null, ContactsContract.Data._ID)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "|" + c.getString(1).replace("vnd.android.cursor.item/", "") + "|"
                        + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
            }
        }
        return rows;
    }

    @Test
    public void contactsSurviveExportAndImport() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        ContentResolver resolver = context.getContentResolver();
        addContact(resolver, new String[] {"Anna Berg", "Anna", "Berg"}, new String[] {"+46 70 111 22 33", "2", null},
                new String[] {"08-123 45", "0", "Cabin"});
        addContact(resolver, new String[] {"Bo Ek"}, new String[] {"555 0100", "1", null}, new String[] {"bo@ek.se", "2", null});
        addContact(resolver, new String[] {"Cecilia Öst"}, new String[] {"112", "3", null});
        List<String> before = dump(resolver);

        ContactAction sender = new ContactAction(context, new WeakReference<Handler>(null));
        assertTrue(sender.prepareData());
        assertEquals(3, sender.getPendingCount());
        assertEquals(3, sender.getSelectedCount());

        File sent = new File(MigrationData.getInstance(context).getCachePath(), "Contact/contacts.vcf");
        File received = new File(ActionBase.cacheRoot, "Download/DataMigration/Contact/contacts.vcf");
        received.getParentFile().mkdirs();
        Files.copy(sent.toPath(), received.toPath(), StandardCopyOption.REPLACE_EXISTING);
        resolver.delete(ContactsContract.Data.CONTENT_URI, null, null);
        resolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);

        ContactAction receiver = new ContactAction(context, new WeakReference<Handler>(null));
        ItemInfo item = new ItemInfo();
        item.folder = "Download/DataMigration/Contact";
        item.fileName = "contacts.vcf";
        assertTrue(receiver.handleItem(item));
        assertEquals(before, dump(resolver));
    }
}
