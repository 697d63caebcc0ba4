// Stand-in for the system contacts provider (authority "com.android.contacts") that Robolectric lacks.
package provider;

import java.util.Arrays;
import java.util.List;

/**
 * content://com.android.contacts: raw_contacts and data tables; "data" and "contacts" are read
 * through views that add contact_id (one contact per raw contact) and the display name.
 * applyBatch is ContentProvider's own, which resolves back references.
 */
public class ContactsProvider extends TableProvider {
    public static final String AUTHORITY = "com.android.contacts";

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                        + " account_type TEXT, deleted INTEGER DEFAULT 0)",
                "CREATE TABLE data_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " mimetype TEXT, is_primary INTEGER DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT,"
                        + " data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT,"
                        + " data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT)",
                "CREATE VIEW data AS SELECT d.*, d.raw_contact_id AS contact_id, (SELECT n.data1 FROM data_rows n"
                        + " WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = 'vnd.android.cursor.item/name'"
                        + " LIMIT 1) AS display_name FROM data_rows d",
                "CREATE VIEW contacts AS SELECT r._id AS _id, r._id AS name_raw_contact_id, (SELECT n.data1 FROM"
                        + " data_rows n WHERE n.raw_contact_id = r._id AND n.mimetype = 'vnd.android.cursor.item/name'"
                        + " LIMIT 1) AS display_name FROM raw_contacts r WHERE r.deleted = 0"
        };
    }

    @Override
    protected String defaultTable() {
        return "data";
    }

    @Override
    protected List<String> tables() {
        return Arrays.asList("raw_contacts", "data", "contacts");
    }

    /**
     * Writes to the data and contacts views go to their tables.
     */
    @Override
    protected String writeTable(String table) {
        if ("data".equals(table)) {
            return "data_rows";
        }
        return "contacts".equals(table) ? "raw_contacts" : table;
    }
}
