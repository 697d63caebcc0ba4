package com.fm.datamigration.sony.data.contact;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact read from a vCard: its name, its numbers with their types and labels, and its
 * e-mail addresses with their types.
 */
public class VCardEntry {
    private final int vcardType;
    private final Account account;
    private String displayName;
    private String structuredName;
    private String familyName;
    private String givenName;
    private final List<String[]> phones = new ArrayList<>();
    private final List<String[]> emails = new ArrayList<>();

    public VCardEntry(int vcardType, Account account) {
        this.vcardType = vcardType;
        this.account = account;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The N property's parts joined with spaces; used as the name when no FN is given.
     */
    public void setStructuredName(String structuredName) {
        this.structuredName = structuredName;
    }

    /**
     * The N property's family and given names.
     */
    public void setNameParts(String familyName, String givenName) {
        this.familyName = familyName;
        this.givenName = givenName;
    }

    /**
     * Adds a number with its vCard TYPE value, such as "CELL" or "X-label" (null for none).
     */
    public void addPhone(String number, String type) {
        phones.add(new String[] {number, type == null ? "" : type});
    }

    /**
     * Adds an e-mail address with its vCard TYPE value, such as "HOME" or "INTERNET" (null for none).
     */
    public void addEmail(String address, String type) {
        emails.add(new String[] {address, type == null ? "" : type.toUpperCase(java.util.Locale.ROOT)});
    }

    public String getDisplayName() {
        return TextUtils.isEmpty(displayName) ? structuredName : displayName;
    }

    /**
     * The operations that insert this entry as one raw contact with its name, phone and e-mail rows.
     */
    public ArrayList<ContentProviderOperation> toInsertOperations() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account == null ? null : account.name)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account == null ? null : account.type)
                .build());
        String name = getDisplayName();
        if (!TextUtils.isEmpty(name)) {
            // A given name that only repeats the whole name (a vCard's N for a contact with no
            // name parts) is not stored as a part.
            boolean parts = !TextUtils.isEmpty(familyName) || !name.equals(givenName);
            ops.add(data(StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, name)
                    .withValue(StructuredName.GIVEN_NAME, parts && !TextUtils.isEmpty(givenName) ? givenName : null)
                    .withValue(StructuredName.FAMILY_NAME, parts && !TextUtils.isEmpty(familyName) ? familyName : null)
                    .build());
        }
        for (String[] phone : phones) {
            String[] typeLabel = ContactRecord.parsePhoneTypes(phone[1]);
            ops.add(data(Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone[0])
                    .withValue(Phone.TYPE, Integer.parseInt(typeLabel[0]))
                    .withValue(Phone.LABEL, typeLabel[1])
                    .build());
        }
        for (String[] email : emails) {
            ops.add(data(Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, email[0])
                    .withValue(Email.TYPE, email[1].contains("HOME") ? Email.TYPE_HOME
                            : email[1].contains("WORK") ? Email.TYPE_WORK
                            : email[1].contains("CELL") ? Email.TYPE_MOBILE : Email.TYPE_OTHER)
                    .build());
        }
        return ops;
    }

    private static ContentProviderOperation.Builder data(String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("VCardEntry{name=").append(getDisplayName());
        for (String[] phone : phones) {
            sb.append(", tel=").append(phone[0]).append('/').append(phone[1]);
        }
        return sb.append('}').toString();
    }
}
