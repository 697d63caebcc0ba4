package app.dialog;

import flyme.support.v7.widget.MzRecyclerView;

import app.action.ScanItem;

public abstract class BaseDetailAdapter extends MzRecyclerView.c_2 {

    /**
     * Gives callers holding this base type the item count next to getDetailItem.
     */
    public int itemCount() {
        return getItemCount();
    }

    public abstract ScanItem getDetailItem(int position);

    /** Rows that hold an item can be checked; section headers cannot. */
    public boolean isCheckable(int position) {
        return !isHeaderPosition(position);
    }

}
