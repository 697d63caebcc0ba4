// Stand-in for the vendor usage-analysis SDK's analysis.DataAnalysisManager.
package analysis;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts recording a list's exposure in the current AnalysisSession.
 */
public class DataAnalysisManager {
    public static void attach(RecyclerView recyclerView) {
        if (recyclerView != null) {
            AnalysisSession.getInstance().track(recyclerView);
        }
    }
}
