// Stand-in for the Meizu vendor com.meizu.common.widget.MzImageView.
package com.meizu.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A plain AppCompatImageView.
 */
public class MzImageView extends AppCompatImageView {
    public MzImageView(Context context) {
        super(context);
    }

    public MzImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MzImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
