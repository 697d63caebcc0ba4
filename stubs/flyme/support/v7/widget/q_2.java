// Stand-in for the Flyme vendor multi-choice action bar view flyme.support.v7.widget.q_2.
package flyme.support.v7.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * The custom view of a multi-choice action mode: a close button, the title ("N selected") and the
 * select-all toggle, in one row. The views carry android.R.id.closeButton, android.R.id.title and
 * android.R.id.selectAll.
 */
public class q_2 extends LinearLayout {
    private final TextView closeView;
    private final TextView titleView;
    private final TwoStateTextView selectAllView;

    public q_2(Context context) {
        super(actionBarContext(context));
        context = getContext();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());

        closeView = new AppCompatTextView(context);
        closeView.setId(android.R.id.closeButton);
        closeView.setText(android.R.string.cancel);
        closeView.setPadding(pad, pad, pad, pad);
        addView(closeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        titleView = new AppCompatTextView(context);
        titleView.setId(android.R.id.title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        selectAllView = new TwoStateTextView(context);
        selectAllView.setId(android.R.id.selectAll);
        selectAllView.setPadding(pad, pad, pad, pad);
        addView(selectAllView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The context that the theme's actionBarTheme gives views on the bar (light text on a dark bar),
     * or the given one when the theme names none.
     */
    private static Context actionBarContext(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarTheme, value, true)
                && value.resourceId != 0) {
            return new ContextThemeWrapper(context, value.resourceId);
        }
        return context;
    }

    public View getSelectAllView() {
        return selectAllView;
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setOnCloseItemClickListener(View.OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }

    public void setOnSelectAllItemClickListener(View.OnClickListener listener) {
        selectAllView.setOnClickListener(listener);
    }
}
