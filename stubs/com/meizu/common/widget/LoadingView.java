// Stand-in for the Meizu vendor com.meizu.common.widget.LoadingView.
package com.meizu.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * An indeterminate spinner (the framework ProgressBar).
 */
public class LoadingView extends ProgressBar {
    public LoadingView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }
}
