// Stand-in for the Flyme vendor permission rationale dialog flyme.support.v7.app.f_2 and its builder f_2.c_2.
package flyme.support.v7.app;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Explains that the app cannot go on without the listed permissions and asks whether to go on.
 * The answer reaches b_2.a: true to go on, false to leave.
 */
public class f_2 {

    /** The user's answer. */
    public interface b_2 {
        void a(DialogInterface dialog, boolean accepted);
    }

    private final String[] permissions;

    private f_2(String[] permissions) {
        this.permissions = permissions;
    }

    /** Shows the dialog on the activity. */
    public AlertDialog d(Activity activity, b_2 listener) {
        StringBuilder message = new StringBuilder(
                "The app needs these permissions to migrate your data:");
        if (permissions != null) {
            for (String permission : permissions) {
                message.append("\n\u2022 ").append(permission.substring(permission.lastIndexOf('.') + 1));
            }
        }
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Continue", (dialog, which) -> listener.a(dialog, true))
                .setNegativeButton("Exit", (dialog, which) -> listener.a(dialog, false))
                .show();
    }

    /** Builder. */
    public static class c_2 {
        private String[] permissions;

        /** The permissions to explain. */
        public c_2 d(String[] permissionNames) {
            permissions = permissionNames;
            return this;
        }

        /** Builds the dialog. */
        public f_2 c() {
            return new f_2(permissions);
        }
    }
}
