// Stand-in for the Meizu vendor com.meizu.common.widget.AnimCheckBox.
package com.meizu.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * A plain AppCompatCheckBox (the vendor one animates its check mark).
 */
public class AnimCheckBox extends AppCompatCheckBox {
    public AnimCheckBox(Context context) {
        super(context);
    }

    public AnimCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
