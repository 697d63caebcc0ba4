package com.fm.datamigration.sony.data.contact;

import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Builds one vCard from ContactsContract data rows (DATA1 holds the value, DATA2 the type and
 * DATA3 the label). The low bits of vcardType give the version: 0 is 2.1, 1 is 3.0, 2 is 4.0.
 */
public class ContactRecord {
    private final StringBuilder body = new StringBuilder();
    private final boolean v21;
    private final String version;

    /**
     * Rewrites a number before it is written; no caller needs one yet.
     */
    public interface PhoneTranslator {
        String translate(String number, int type, String label);
    }

    public ContactRecord(int vcardType, String charset) {
        int v = vcardType & 3;
        v21 = v == 0;
        version = v == 0 ? "2.1" : v == 2 ? "4.0" : "3.0";
    }

    public ContactRecord appendNames(List<ContentValues> names) {
        if (names == null || names.isEmpty()) {
            return this;
        }
        ContentValues values = names.get(0);
        String display = values.getAsString(ContactsContract.Data.DATA1);
        String given = values.getAsString(ContactsContract.Data.DATA2);
        String family = values.getAsString(ContactsContract.Data.DATA3);
        String prefix = values.getAsString(ContactsContract.Data.DATA4);
        String middle = values.getAsString(ContactsContract.Data.DATA5);
        String suffix = values.getAsString(ContactsContract.Data.DATA6);
        if (TextUtils.isEmpty(given) && TextUtils.isEmpty(family)) {
            given = display;
        }
        appendLine("N", null, escape(family) + ";" + escape(given) + ";" + escape(middle) + ";"
                + escape(prefix) + ";" + escape(suffix), true);
        appendLine("FN", null, escape(display == null ? given : display), true);
        return this;
    }

    public ContactRecord appendPhones(List<ContentValues> phones, PhoneTranslator translator) {
        if (phones == null) {
            return this;
        }
        for (ContentValues values : phones) {
            String number = values.getAsString(ContactsContract.Data.DATA1);
            if (TextUtils.isEmpty(number)) {
                continue;
            }
            Integer type = values.getAsInteger(ContactsContract.Data.DATA2);
            String label = values.getAsString(ContactsContract.Data.DATA3);
            int t = type == null ? Phone.TYPE_CUSTOM : type;
            if (translator != null) {
                number = translator.translate(number, t, label);
            }
            appendLine("TEL", phoneTypes(t, label), number, false);
        }
        return this;
    }

    public ContactRecord appendEmails(List<ContentValues> emails) {
        if (emails == null) {
            return this;
        }
        for (ContentValues values : emails) {
            String address = values.getAsString(ContactsContract.Data.DATA1);
            if (TextUtils.isEmpty(address)) {
                continue;
            }
            Integer type = values.getAsInteger(ContactsContract.Data.DATA2);
            int t = type == null ? Email.TYPE_OTHER : type;
            String types = t == Email.TYPE_HOME ? "HOME" : t == Email.TYPE_WORK ? "WORK"
                    : t == Email.TYPE_MOBILE ? "CELL" : "INTERNET";
            appendLine("EMAIL", types, address, false);
        }
        return this;
    }

    public ContactRecord appendOrganization(String company, String title) {
        if (!TextUtils.isEmpty(company)) {
            appendLine("ORG", null, escape(company), true);
        }
        if (!TextUtils.isEmpty(title)) {
            appendLine("TITLE", null, escape(title), true);
        }
        return this;
    }

    public ContactRecord appendNote(String note) {
        if (!TextUtils.isEmpty(note)) {
            appendLine("NOTE", null, escape(note), true);
        }
        return this;
    }

    @Override
    public String toString() {
        return "BEGIN:VCARD\r\nVERSION:" + version + "\r\n" + body + "END:VCARD\r\n";
    }

    /**
     * Maps a phone type to vCard TYPE values; a custom label becomes "X-label", and a label that
     * names a standard type maps to it.
     */
    static String phoneTypes(int type, String label) {
        if (type == Phone.TYPE_CUSTOM && !TextUtils.isEmpty(label)) {
            String l = label.toLowerCase(Locale.ROOT);
            if (l.contains("mobile") || l.contains("cell") || l.contains("iphone")) {
                type = Phone.TYPE_MOBILE;
            } else if (l.contains("home")) {
                type = Phone.TYPE_HOME;
            } else if (l.contains("work")) {
                type = Phone.TYPE_WORK;
            } else if (l.contains("main")) {
                type = Phone.TYPE_MAIN;
            } else {
                return "X-" + label.replaceAll("[^A-Za-z0-9-]", "-");
            }
        }
        switch (type) {
            case Phone.TYPE_HOME:
                return "HOME";
            case Phone.TYPE_MOBILE:
                return "CELL";
            case Phone.TYPE_WORK:
                return "WORK";
            case Phone.TYPE_FAX_WORK:
                return "WORK,FAX";
            case Phone.TYPE_FAX_HOME:
                return "HOME,FAX";
            case Phone.TYPE_PAGER:
                return "PAGER";
            case Phone.TYPE_MAIN:
                return "PREF";
            default:
                return "VOICE";
        }
    }

    /**
     * The reverse of phoneTypes: { type, label } with the type as a decimal string.
     */
    static String[] parsePhoneTypes(String original) {
        String types = original.toUpperCase(Locale.ROOT);
        int type;
        String label = null;
        if (types.contains("FAX")) {
            type = types.contains("HOME") ? Phone.TYPE_FAX_HOME : Phone.TYPE_FAX_WORK;
        } else if (types.contains("CELL")) {
            type = Phone.TYPE_MOBILE;
        } else if (types.contains("HOME")) {
            type = Phone.TYPE_HOME;
        } else if (types.contains("WORK")) {
            type = Phone.TYPE_WORK;
        } else if (types.contains("PAGER")) {
            type = Phone.TYPE_PAGER;
        } else if (types.contains("PREF")) {
            type = Phone.TYPE_MAIN;
        } else if (types.contains("X-")) {
            type = Phone.TYPE_CUSTOM;
            String rest = original.substring(types.indexOf("X-") + 2);
            int comma = rest.indexOf(',');
            label = comma < 0 ? rest : rest.substring(0, comma);
        } else {
            type = Phone.TYPE_OTHER;
        }
        return new String[] {String.valueOf(type), label};
    }

    private void appendLine(String name, String types, String value, boolean text) {
        body.append(name);
        if (types != null) {
            body.append(v21 ? ";" + types.replace(",", ";") : ";TYPE=" + types);
        }
        if (v21 && text && !isAscii(value)) {
            body.append(";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:").append(quotedPrintable(value));
        } else {
            body.append(':').append(value);
        }
        body.append("\r\n");
    }

    private String escape(String value) {
        if (value == null) {
            return "";
        }
        if (v21) {
            return value.replace(";", "\\;");
        }
        return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }

    private static boolean isAscii(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) >= 0x80 || value.charAt(i) < 0x20) {
                return false;
            }
        }
        return true;
    }

    private static String quotedPrintable(String value) {
        StringBuilder sb = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c >= 33 && c <= 126 && c != '=') {
                sb.append((char) c);
            } else {
                sb.append(String.format(Locale.ROOT, "=%02X", c));
            }
        }
        return sb.toString();
    }
}
