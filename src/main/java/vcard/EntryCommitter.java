package vcard;

import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.fm.datamigration.sony.data.contact.VCardEntry;

import app.util.Logger;

/**
 * Stores each created entry in the contacts provider.
 */
public class EntryCommitter {

    private final ContentResolver resolver;

    public EntryCommitter(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public void onEntryCreated(VCardEntry entry) {
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, entry.toInsertOperations());
        } catch (RemoteException | OperationApplicationException e) {
            Logger.error("EntryCommitter", "insert failed " + entry, e);
        }
    }
}
