package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import androidx.appcompat.content.res.AppCompatResources;

public class ResourceUtils {
    /**
     * A referenced resource id is first tried through AppCompatResources. The array's own value is
     * used when there is no id or the loader returns null, and that value may itself be null.
     */
    public static ColorStateList getColorStateList(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList colorStateList = AppCompatResources.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return typedArray.getColorStateList(index);
    }

    /**
     * Same lookup order as getColorStateList, for TintTypedArray.
     */
    public static ColorStateList getColorStateListCompat(Context context, TintTypedArray tintTypedArray, int index) {
        if (tintTypedArray.hasValue(index)) {
            int resourceId = tintTypedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList colorStateList = AppCompatResources.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return tintTypedArray.getColorStateList(index);
    }

    public static int getDimensionPixelSize(Context context, TypedArray typedArray, int index, int defaultValue) {
        TypedValue value = new TypedValue();
        // Type 2 is a theme attribute reference; resolve it against the current theme
        if (typedArray.getValue(index, value) && value.type == TypedValue.TYPE_ATTRIBUTE) {
            // For an attribute reference, data holds the referenced attribute id.
            TypedArray attributes = context.getTheme().obtainStyledAttributes(new int[]{value.data});
            int dimensionPixelSize = attributes.getDimensionPixelSize(0, defaultValue);
            // The styled array must be recycled before the early return.
            attributes.recycle();
            return dimensionPixelSize;
        }
        return typedArray.getDimensionPixelSize(index, defaultValue);
    }

    public static Drawable getDrawable(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return typedArray.getDrawable(index);
    }

    /**
     * Inline values have resource id 0 and give null, as an absent attribute does.
     */
    public static TintInfo getTintInfo(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                return new TintInfo(context, resourceId);
            }
        }
        return null;
    }

    /**
     * Uses valueIndex only when it is set; otherwise defaultValueIndex is used, whether or not
     * that one is set.
     */
    static int getValueIndex(TypedArray typedArray, int valueIndex, int defaultValueIndex) {
        return typedArray.hasValue(valueIndex) ? valueIndex : defaultValueIndex;
    }

    /**
     * Threshold 1.3; any scale that counts as extra large also counts as large.
     */
    public static boolean isLargeFont(Context context) {
        return context.getResources().getConfiguration().fontScale >= 1.3F;
    }

    public static boolean isExtraLargeFont(Context context) {
        return context.getResources().getConfiguration().fontScale >= 2.0F;
    }
}
