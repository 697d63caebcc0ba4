package app.util;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Small helpers for list views.
 */
public class ListUtils {

    /** Stops item change animations, so fast progress updates redraw rows in place. */
    public static void disableAnimations(RecyclerView list) {
        if (list != null) {
            list.setItemAnimator(null);
        }
    }
}
