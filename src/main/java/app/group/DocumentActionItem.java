/*
 * A selectable list entry that pairs an integer category with a label loaded from a string
 * resource, and shows that same label as its summary.
 */
package app.group;

import android.content.Context;

import app.action.ScanItem;

public class DocumentActionItem extends ScanItem {
    private int category;

    public DocumentActionItem(Context context, int category, int resId) {
        super(context);
        this.category = category;
        this.name = context.getString(resId);
    }

    @Override
    public String getSummary() {
        return this.name;
    }

    public int getCategory() {
        return this.category;
    }
}
