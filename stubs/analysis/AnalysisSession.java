// Stand-in for the vendor usage-analysis SDK's analysis.AnalysisSession.
package analysis;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The views whose exposure is being recorded. No data leaves the phone; release forgets them.
 */
public class AnalysisSession {
    private static final AnalysisSession INSTANCE = new AnalysisSession();
    private final List<View> trackedViews = new ArrayList<>();

    public static AnalysisSession getInstance() {
        return INSTANCE;
    }

    synchronized void track(View view) {
        if (!trackedViews.contains(view)) {
            trackedViews.add(view);
        }
    }

    public synchronized int getTrackedCount() {
        return trackedViews.size();
    }

    public synchronized void release() {
        trackedViews.clear();
    }
}
