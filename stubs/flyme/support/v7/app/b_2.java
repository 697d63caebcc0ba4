// Stand-in for the Flyme vendor alert dialog flyme.support.v7.app.b_2 and its builder b_2.a_2.
package flyme.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * The androidx AlertDialog.
 */
public class b_2 extends AlertDialog {
    public b_2(Context context) {
        super(context);
    }

    public b_2(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * The androidx AlertDialog.Builder under the vendor's letter names.
     */
    public static class a_2 extends AlertDialog.Builder {
        public a_2(Context context) {
            super(context);
        }

        public a_2(Context context, int themeResId) {
            super(context, themeResId);
        }

        /** create */
        public AlertDialog c() {
            return create();
        }

        /** setCancelable */
        public a_2 g(boolean cancelable) {
            setCancelable(cancelable);
            return this;
        }

        /** setMessage(int) */
        public a_2 m(int messageId) {
            setMessage(messageId);
            return this;
        }

        /** setNegativeButton(int, listener) */
        public a_2 o(int textId, DialogInterface.OnClickListener listener) {
            setNegativeButton(textId, listener);
            return this;
        }

        /** setNegativeButton(CharSequence, listener) */
        public a_2 p(CharSequence text, DialogInterface.OnClickListener listener) {
            setNegativeButton(text, listener);
            return this;
        }

        /** setPositiveButton(int, listener) */
        public a_2 s(int textId, DialogInterface.OnClickListener listener) {
            setPositiveButton(textId, listener);
            return this;
        }

        /** setPositiveButton(CharSequence, listener) */
        public a_2 t(CharSequence text, DialogInterface.OnClickListener listener) {
            setPositiveButton(text, listener);
            return this;
        }

        /** setTitle(int) */
        public a_2 u(int titleId) {
            setTitle(titleId);
            return this;
        }

        /** setTitle(CharSequence) */
        public a_2 v(CharSequence title) {
            setTitle(title);
            return this;
        }

        /** show */
        public AlertDialog x() {
            return show();
        }
    }
}
