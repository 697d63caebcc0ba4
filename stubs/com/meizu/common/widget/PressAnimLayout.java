// Stand-in for the Meizu vendor com.meizu.common.widget.PressAnimLayout.
package com.meizu.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout around a button. Enabling or disabling it does the same to its children, so the
 * wrapped button follows it.
 */
public class PressAnimLayout extends FrameLayout {
    public PressAnimLayout(Context context) {
        super(context);
    }

    public PressAnimLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }
}
