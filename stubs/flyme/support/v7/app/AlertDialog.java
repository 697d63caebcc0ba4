// Stand-in for the Flyme vendor flyme.support.v7.app.AlertDialog (over androidx AlertDialog).
package flyme.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The androidx alert dialog. Its Builder adds the vendor's short names for the calls the app makes.
 */
public class AlertDialog extends androidx.appcompat.app.AlertDialog {
    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder extends androidx.appcompat.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }

        public Builder(Context context, int themeResId) {
            super(context, themeResId);
        }

        /** setMessage. */
        public Builder n(CharSequence message) {
            setMessage(message);
            return this;
        }

        /** setNegativeButton. */
        public Builder p(CharSequence text, DialogInterface.OnClickListener listener) {
            setNegativeButton(text, listener);
            return this;
        }

        /** setPositiveButton. */
        public Builder t(CharSequence text, DialogInterface.OnClickListener listener) {
            setPositiveButton(text, listener);
            return this;
        }

        /**
         * A list of items, each drawn in its colour from colors (when given); the boolean is the
         * vendor's "show at bottom" flag, which the plain dialog does not need.
         */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener,
                boolean showAtBottom, final android.content.res.ColorStateList[] colors) {
            setAdapter(new android.widget.ArrayAdapter<CharSequence>(getContext(),
                    android.R.layout.select_dialog_item, android.R.id.text1, items) {
                @Override
                public android.view.View getView(int position, android.view.View convertView,
                        android.view.ViewGroup parent) {
                    android.view.View view = super.getView(position, convertView, parent);
                    if (colors != null && position < colors.length && colors[position] != null) {
                        ((android.widget.TextView) view.findViewById(android.R.id.text1))
                                .setTextColor(colors[position]);
                    }
                    return view;
                }
            }, listener);
            return this;
        }

        /** create. */
        public androidx.appcompat.app.AlertDialog c() {
            return create();
        }
    }
}
