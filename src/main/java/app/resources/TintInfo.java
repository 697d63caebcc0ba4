package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

/**
 * The text look that a text-appearance style resource gives: size, colour and style.
 */
public class TintInfo {
    private static final int[] ATTRS = {
            android.R.attr.textSize, android.R.attr.textStyle, android.R.attr.textColor};

    public final float textSize;
    public final int textStyle;
    public final ColorStateList textColor;

    public TintInfo(Context context, int styleResId) {
        TypedArray array = context.obtainStyledAttributes(styleResId, ATTRS);
        textSize = array.getDimension(0, 0f);
        textStyle = array.getInt(1, 0);
        textColor = ResourceUtils.getColorStateList(context, array, 2);
        array.recycle();
    }
}
