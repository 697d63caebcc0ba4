/*
 * Holds one action entry's display data (type, category, icon and name string id), its selected
 * and enabled flags, its progress counters and two status codes. Subclasses set the type, icon,
 * name and category after calling the constructor. Progress is kept as a running currentLength
 * against a totalLength and totalItemCount that callers set.
 */
package app.action2;

import android.content.Context;

public class ActionItem implements Cloneable {

    protected Context context;
    protected int nameResId;
    protected String name;
    protected int actionType;
    protected int category;

    protected int iconResId;
    protected int totalItemCount = 0;
    protected long totalLength = 0;
    /**
     * Every item starts selected and enabled until a caller changes it.
     */
    protected boolean selected = true;
    protected boolean enabled = true;
    /**
     * Grows only through addLength; nothing here resets it, so a reused item keeps its earlier
     * total.
     */
    protected long currentLength = 0;
    protected int index = 0;

    protected int status = 0;
    protected int loadStatus = 0;

    public ActionItem(Context context) {
        this.context = context;
        status = 0;
        loadStatus = 0;
        // Zero is the base category; both subclasses replace it with 1 after super(context)
        // returns.
        category = 0;
    }

    @Override
    public Object clone() {
        Object o = null;
        try {
            // Object.clone copies fields shallowly, so the copy shares this item's Context and
            // counters start from the same values.
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public String toString() {

        return "[mActionType =" + actionType
                + " mName =" + name
                + " mCurrentLength =" + currentLength
                + " mTotalItemCount =" + totalItemCount
                + " mTotalLength =" + totalLength
                + " mLoadStatus =" + loadStatus
                + " mStatus =" + status
                + " mSelected =" + selected
                + " mEnabled =" + enabled
                + " ] ";
    }

    public void addLength(long length) {
        // Zero and negative lengths are ignored, so the counter never goes down: 100 plus
        // addLength(50) gives 150, and a later addLength(-5) leaves 150.
        if (length > 0)
            currentLength += length;
    }

    public int getActionType() {
        return actionType;
    }

    public int getCategory() {
        return category;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getName() {
        //get the real name by the name resource id
        return context.getString(nameResId);
    }

    public boolean isSelected() {
        return selected;
    }

    public long getCurrentLength() {
        return currentLength;
    }

    public int getLoadStatus() {
        return loadStatus;
    }

    public int getStatus() {
        return status;
    }

    public int getTotalItemCount() {
        return totalItemCount;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public void setLoadStatus(int loadStatus) {
        this.loadStatus = loadStatus;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTotalItemCount(int totalItemCount) {
        this.totalItemCount = totalItemCount;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }
}
