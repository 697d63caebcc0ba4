// Stand-in for the Flyme vendor permission consent dialog builder flyme.support.v7.app.e_2.
package flyme.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * A consent dialog listing the permissions the app asks for, each with its description, an
 * optional privacy-policy link, an agree button and a deny button. The answer reaches h_2.a.
 */
public class e_2 extends AlertDialog.Builder {

    /** The user's answer: agreed is true for the agree button, false for deny or cancel. */
    public interface h_2 {
        void a(DialogInterface dialog, boolean confirmed, boolean agreed);
    }

    private final Context context;
    private CharSequence header;
    private int headerGravity = Gravity.NO_GRAVITY;
    private String[] permissions;
    private String[] labels;
    private String denyText;
    private View.OnClickListener policyListener;
    private h_2 listener;

    public e_2(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    /** Title. */
    public e_2 i(String title) {
        setTitle(title);
        return this;
    }

    /** Gravity of the header text. */
    public e_2 j(int gravity) {
        headerGravity = gravity;
        return this;
    }

    /** Deny button text. */
    public e_2 k(String text) {
        denyText = text;
        return this;
    }

    /** Header text above the list. */
    public e_2 l(CharSequence text) {
        header = text;
        return this;
    }

    /** Answer listener. */
    public e_2 m(h_2 resultListener) {
        listener = resultListener;
        return this;
    }

    /** The permissions and their descriptions, index by index. */
    public e_2 n(String[] permissionNames, String[] descriptions) {
        permissions = permissionNames;
        labels = descriptions;
        return this;
    }

    /** Cancelable by back. */
    public e_2 p(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    /** Privacy-policy link listener. */
    public e_2 r(View.OnClickListener onPolicyClick) {
        policyListener = onPolicyClick;
        return this;
    }

    /** Builds the dialog. */
    public AlertDialog e() {
        setView(buildContent());
        setPositiveButton("Agree", (dialog, which) -> answer(dialog, true));
        setNegativeButton(TextUtils.isEmpty(denyText) ? "Deny" : denyText,
                (dialog, which) -> answer(dialog, false));
        setOnCancelListener(dialog -> answer(dialog, false));
        return create();
    }

    private void answer(DialogInterface dialog, boolean agreed) {
        if (listener != null) {
            listener.a(dialog, agreed, agreed);
        }
    }

    private View buildContent() {
        int pad = dp(20);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(pad, dp(8), pad, dp(8));
        if (!TextUtils.isEmpty(header)) {
            TextView headerView = new TextView(context);
            headerView.setText(header);
            headerView.setGravity(headerGravity);
            headerView.setPadding(0, 0, 0, dp(8));
            list.addView(headerView);
        }
        if (permissions != null) {
            // One line per permission that has a description; repeated descriptions are shown once.
            java.util.LinkedHashSet<String> shown = new java.util.LinkedHashSet<>();
            for (int index = 0; index < permissions.length; index++) {
                String label = labels != null && index < labels.length ? labels[index] : permissions[index];
                if (shown.add(label)) {
                    TextView item = new TextView(context);
                    item.setText("\u2022 " + label);
                    item.setPadding(0, dp(2), 0, dp(2));
                    list.addView(item);
                }
            }
        }
        if (policyListener != null) {
            TextView policy = new TextView(context);
            policy.setText("Privacy policy");
            policy.setTextColor(0xFF1E88E5);
            policy.setPadding(0, dp(8), 0, 0);
            policy.setOnClickListener(policyListener);
            list.addView(policy);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        return scroll;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
