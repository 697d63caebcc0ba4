/*
 * Picks the item type by mode: mode 1 builds a plain MigrationItem, and any other value builds a
 * StreamMigrationItem.
 */
package app.util;

import app.migration.io.MigrationItem;
import app.migration.io.StreamMigrationItem;

import java.io.File;

public class MigrationItemFactory {
    public static MigrationItem createFromFile(int mode, File file, String name) {
        if (mode == 1) {
            return new MigrationItem(file, name);
        } else {
            return new StreamMigrationItem(file, name);
        }
    }

    public static MigrationItem createFromBytes(int mode, byte[] bytes) {
        if (mode == 1) {
            return new MigrationItem(bytes);
        } else {
            return new StreamMigrationItem(bytes);
        }
    }

    public static int flipMode(int mode) {
        // Maps 2 to 1 and every other value to 2, so 1 and 2 swap while 0 becomes 2.
        return (mode == 2) ? 1 : 2;
    }
}
