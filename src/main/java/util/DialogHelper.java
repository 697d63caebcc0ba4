package util;

import android.content.Context;

import com.fm.datamigration.sony.R;

/**
 * Texts for the permission consent dialog.
 */
public final class DialogHelper {
    private DialogHelper() {
    }

    /**
     * The header above the permission list. beforeMigration is set when the user has just chosen
     * to send or receive, and the header then says that the choice waits for the answer.
     */
    public static CharSequence buildHeader(Context context, boolean beforeMigration) {
        String appName = context.getString(R.string.app_name);
        String header = context.getString(R.string.migration_permission_header, appName);
        if (beforeMigration) {
            header = header + "\n" + context.getString(R.string.migration_permission_header_migration);
        }
        return header;
    }
}
