// Stand-in for the system call log provider (authority "call_log") that Robolectric lacks.
package provider;

import java.util.Arrays;
import java.util.List;

/**
 * content://call_log/calls: one table with the CallLog.Calls columns the app reads and writes.
 */
public class CallLogProvider extends TableProvider {
    public static final String AUTHORITY = "call_log";

    @Override
    protected String[] schema() {
        return new String[] {"CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " date INTEGER, duration INTEGER DEFAULT 0, type INTEGER, new INTEGER DEFAULT 1,"
                + " name TEXT, numbertype INTEGER, numberlabel TEXT, is_read INTEGER DEFAULT 0)"};
    }

    @Override
    protected String defaultTable() {
        return "calls";
    }

    @Override
    protected List<String> tables() {
        return Arrays.asList("calls");
    }
}
