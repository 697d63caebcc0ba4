/*
 * Static UI helpers: a network-failure alert with a button that opens Wi-Fi settings, a large-font
 * check at a font scale of 1.7, text shrinking tied to that same 1.7 factor, and dp-to-px
 * conversion. No state is shared between them.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.TextView;

import com.fm.datamigration.sony.R;

import app.util.Logger;

public class UiUtils {

    /**
     * Show network error dialog
     *
     * @param context Context
     */
    public static void showNetworkErrorDialog(final Context context) {
        new AlertDialog.Builder(context).setMessage(R.string.migration_icloud_network_failed)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.migration_app_configure_network,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                // The intent carries no FLAG_ACTIVITY_NEW_TASK, so the dialog's
                                // context must be an Activity for this start to work on Android.
                                context.startActivity(intent);
                            }
                        })
                .show();
    }

    /**
     * Confirm if we are large font mode
     */
    public static boolean isLargeFontMode(Context context) {
        Resources resources = context.getResources();

        boolean isOldMode = false;
        if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            // The bound is inclusive: a font scale of exactly 1.7 counts as large.
            if (configuration.fontScale >= 1.7F) {
                isOldMode = true;
                Logger.log("UiUtils", " isOldMode >= LEVEL_7_SCALE");
            }
        }
        return isOldMode;
    }

    /**
     * Shrinks text only when the system font scale is above targetScale. The new pixel size is the
     * current size × targetScale / 1.7, whatever the actual scale is: 34 px with target 1.3
     * becomes 26 px. Each call works from the view's current size, so repeated calls shrink the
     * text further.
     */
    public static void scaleText(float targetScale, TextView textView) {
        if (textView == null) {
            return;
        }

        Resources resources = textView.getResources();
        Configuration origin = resources.getConfiguration();

        float originalScale = origin.fontScale;

        if (originalScale <= targetScale) {
            return;
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textView.getTextSize() * targetScale) / 1.7F);
    }

    /**
     * Transfer dp to px
     *
     * @param context The context
     * @param dpValue Size in dp
     * @return px value
     */
    public static int dpToPx(Context context, float dpValue) {
        final float factor = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5, so 28 px. Negative values still truncate toward zero.
        return (int) (dpValue * factor + 0.5f);
    }
}
