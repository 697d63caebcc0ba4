/*
 * Subclass whose only member passes the context to its base class constructor.
 */
package app.dialog;

import android.content.Context;

public class ThemedDialog extends flyme.support.v7.app.b_2 {
    public ThemedDialog(Context context) {
        super(context);
    }
}
