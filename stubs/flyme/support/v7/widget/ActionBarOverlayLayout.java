// Stand-in for the Flyme vendor flyme.support.v7.widget.ActionBarOverlayLayout.
package flyme.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The androidx overlay layout; full-window content is its overlay mode, where the content is laid
 * out beneath the action bar.
 */
public class ActionBarOverlayLayout extends androidx.appcompat.widget.ActionBarOverlayLayout {
    public ActionBarOverlayLayout(Context context) {
        super(context);
    }

    public ActionBarOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFullWindowContent(boolean fullWindow) {
        setOverlayMode(fullWindow);
    }
}
