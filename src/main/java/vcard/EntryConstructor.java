package vcard;

import android.accounts.Account;

import com.fm.datamigration.sony.data.contact.VCardEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds a VCardEntry from each parsed record and hands it to the entry handlers.
 */
public class EntryConstructor {

    private final int vcardType;
    private final Account account;
    private final List<EntryCommitter> handlers = new ArrayList<>();
    private VCardEntry current;

    public EntryConstructor(int vcardType, Account account) {
        this.vcardType = vcardType;
        this.account = account;
    }

    public void addEntryHandler(EntryCommitter handler) {
        handlers.add(handler);
    }

    void onEntryStarted() {
        current = new VCardEntry(vcardType, account);
    }

    void onProperty(String name, Map<String, String> params, String value) {
        if (current == null) {
            return;
        }
        switch (name) {
            case "FN":
                current.setDisplayName(unescape(value));
                break;
            case "N":
                StringBuilder sb = new StringBuilder();
                String[] parts = value.split("(?<!\\\\);");
                for (String part : parts) {
                    if (!part.isEmpty()) {
                        sb.append(sb.length() > 0 ? " " : "").append(unescape(part));
                    }
                }
                current.setStructuredName(sb.toString());
                current.setNameParts(unescape(parts[0]), parts.length > 1 ? unescape(parts[1]) : "");
                break;
            case "TEL":
                String type = params.get("TYPE");
                if (type != null && type.startsWith("\"") && type.endsWith("\"") && type.length() > 1) {
                    type = type.substring(1, type.length() - 1);
                }
                String number = unescape(value);
                if (number.regionMatches(true, 0, "tel:", 0, 4)) {
                    number = number.substring(4);
                }
                current.addPhone(number, type);
                break;
            case "EMAIL":
                current.addEmail(unescape(value), params.get("TYPE"));
                break;
            default:
                break;
        }
    }

    void onEntryEnded() {
        VCardEntry entry = current;
        current = null;
        if (entry != null) {
            for (EntryCommitter handler : handlers) {
                handler.onEntryCreated(entry);
            }
        }
    }

    private static String unescape(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                sb.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
