package app.action;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.util.PinyinUtil;
import app.util.StorageHelper;
import app.util.SystemUtils;

/**
 * Base for one scanned entry, whose name, path and size fields are filled by subclasses from a
 * data source.
 */
public abstract class ScanItem {
    // ***************************************************************
    // Public abstract methods
    // ***************************************************************

    /**
     * Gets summary string of the item
     */
    public abstract String getSummary();

    // ***************************************************************
    // Public properties
    // ***************************************************************

    /**
     * The sub path of scanned dir
     */
    public String relativePath;

    /**
     * Full path of one media file
     */
    public String fullPath;

    /**
     * Size of the item
     */
    public long size;

    /**
     * Tells whether this item is selected
     */
    public boolean selected;

    /**
     * Name of the item
     */
    public String name;

    /**
     * Type of the item media
     */
    public int itemType;

    /**
     * First letter of the item name
     */
    public char firstLetter;

    /**
     * Static and shared by all items. Every constructor overwrites it with the current storage
     * path, so the last item built sets its value.
     */
    public static String cacheRoot;

    public int iconRes;
    // ***************************************************************
    // Protected properties
    // ***************************************************************

    protected Context context;

    /**
     * Number of entries counted for the item
     */
    protected long count;

    // ***************************************************************
    // Constructor
    // ***************************************************************

    public ScanItem(Context context) {
        this.context = context;
        // New items start selected.
        this.selected = true;
        this.count = 0;
        // -1 marks no icon, and getIcon then returns null.
        iconRes = -1;
        cacheRoot = StorageHelper.getExternalDirectory(context).getAbsolutePath();
    }

    // ***************************************************************
    // Public method
    // ***************************************************************

    /**
     * Extracts first letter from the name
     * 
     * @param name
     */
    public char firstLetterOf(String name) {
        // Returns 0 for a null or empty name, or when no initial can be derived, so callers must
        // accept a zero char.
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        String pinyin = PinyinUtil.prefixInitial(name);
        if (TextUtils.isEmpty(pinyin)) {
            return 0;
        }
        return pinyin.charAt(0);
    }

    public Drawable getIcon() {
        if (iconRes == -1) {
            return null;
        }
        return SystemUtils.getDrawableCompat(context, iconRes);
    }

    // ***************************************************************
    // Object methods
    // ***************************************************************

    @Override
    public String toString() {
        return "mName " + name
                + " mItemType " + itemType
                + " mSelected " + selected
                + " mFullPath " + fullPath
                + " mRelativePath " + relativePath
                + " mSize " + size
                + " mCount " + count;
    }

    // ***************************************************************
    // Public methods
    // ***************************************************************

    public void addSize(long size) {
        // Adds to the running size rather than replacing it, so loading twice doubles it. Use
        // setSize to overwrite.
        this.size += size;
    }

    // ***************************************************************
    // Top-level getters & setters
    // ***************************************************************

    public long getCount() {
        return count;
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getName() {
        return name;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
