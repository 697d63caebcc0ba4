// Stand-in for the Flyme vendor flyme.support.v7.widget.TwoStateTextView.
package flyme.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The "select all" text of a multi-choice bar: it reads "Select all" until every one of the total
 * is selected, then "Deselect all".
 */
public class TwoStateTextView extends AppCompatTextView {
    private int totalCount;
    private int selectedCount;

    public TwoStateTextView(Context context) {
        this(context, null);
    }

    public TwoStateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateText();
    }

    public void setTotalCount(int count) {
        totalCount = count;
        updateText();
    }

    public void setSelectedCount(int count) {
        selectedCount = count;
        updateText();
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    /** True when every item is selected. */
    public boolean isAllSelected() {
        return totalCount > 0 && selectedCount >= totalCount;
    }

    private void updateText() {
        setText(isAllSelected() ? "Deselect all" : "Select all");
    }
}
