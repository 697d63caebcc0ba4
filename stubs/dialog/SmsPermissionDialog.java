// Stand-in for the vendor dialog.SmsPermissionDialog, which lists permissions to turn on in settings.
package dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * Tells the user which permissions the app still lacks and offers to open its settings. The
 * answer reaches Callback.a: result true for the positive button.
 */
public class SmsPermissionDialog {

    /** The user's answer. */
    public interface Callback {
        void a(DialogInterface dialog, boolean which, boolean result);
    }

    private final Context context;
    private final List<String> permissionLabels;
    private final String appName;
    private Callback callback;
    private String negativeText;
    private String positiveText;

    public SmsPermissionDialog(Context context, List<String> permissionLabels, String appName) {
        this.context = context;
        this.permissionLabels = permissionLabels;
        this.appName = appName;
    }

    public SmsPermissionDialog c(Callback resultCallback) {
        callback = resultCallback;
        return this;
    }

    public SmsPermissionDialog d(String negative) {
        negativeText = negative;
        return this;
    }

    public SmsPermissionDialog e(String positive) {
        positiveText = positive;
        return this;
    }

    /** Shows the dialog. */
    public AlertDialog f() {
        StringBuilder message = new StringBuilder();
        message.append("Open the settings of ").append(appName).append(" and allow:");
        for (String label : permissionLabels) {
            message.append("\n\u2022 ").append(label);
        }
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(negativeText, (dialog, which) -> answer(dialog, false))
                .setPositiveButton(positiveText, (dialog, which) -> answer(dialog, true))
                .show();
    }

    private void answer(DialogInterface dialog, boolean result) {
        if (callback != null) {
            callback.a(dialog, result, result);
        }
    }
}
