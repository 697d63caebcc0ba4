package com.fm.datamigration.sony.data.contact;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import provider.ContactsProvider;
import vcard.EntryCommitter;
import vcard.EntryConstructor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contacts written as vCard 3.0 by ContactRecord come back through VCardImporter and
 * EntryCommitter with the same names, numbers and number labels.
 */
@RunWith(RobolectricTestRunner.class)
public class VCardRoundTripTest {
    private static final int VCARD_30 = -1073741823;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static ContentValues row(String data1, Integer data2, String data3) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.DATA1, data1);
        values.put(ContactsContract.Data.DATA2, data2);
        values.put(ContactsContract.Data.DATA3, data3);
        return values;
    }

    @Test
    public void contactsSurviveExportAndImport() throws Exception {
        String text = new ContactRecord(VCARD_30, "UTF-8")
                .appendNames(Arrays.asList(row("Anna Berg", null, null)))
                .appendPhones(Arrays.asList(row("+46 70 111 22 33", Phone.TYPE_MOBILE, null),
                        row("08-123 45", Phone.TYPE_CUSTOM, "Cabin")), null)
                .toString()
                + new ContactRecord(VCARD_30, "UTF-8")
                .appendNames(Arrays.asList(row("Zoë Ünal", null, null)))
                .appendPhones(Arrays.asList(row("555 0100", Phone.TYPE_HOME, null)), null)
                .toString();
        File file = File.createTempFile("contacts", ".vcf");
        try (Writer writer = new FileWriter(file)) {
            writer.write(text);
        }

        VCardImporter importer = new VCardImporter(file.getPath());
        assertEquals(2, importer.getTotalCount());
        EntryConstructor constructor = new EntryConstructor(VCARD_30, null);
        constructor.addEntryHandler(new EntryCommitter(resolver));
        importer.getParser().addInterpreter(constructor);
        try (InputStream in = new FileInputStream(file)) {
            while (importer.readNext(in)) {
                // one contact per call
            }
        }

        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3},
                null, null, ContactsContract.Data._ID)) {
            while (c.moveToNext()) {
                rows.add(c.getLong(0) + "|" + c.getString(1).replace("vnd.android.cursor.item/", "") + "|"
                        + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
            }
        }
        assertEquals(Arrays.asList(
                "1|name|Anna Berg|null|null",
                "1|phone_v2|+46 70 111 22 33|2|null",
                "1|phone_v2|08-123 45|0|Cabin",
                "2|name|Zoë Ünal|null|null",
                "2|phone_v2|555 0100|1|null"), rows);
    }
}
