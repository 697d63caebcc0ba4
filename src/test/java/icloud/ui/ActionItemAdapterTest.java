package icloud.ui;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.fm.datamigration.sony.R;
import com.meizu.common.widget.CircleProgressBar;

import app.action2.ActionItem;
import app.action2.ImageAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ActionItemAdapterTest {

    /** A category of 3 GB, half of it loaded, shows half the ring. */
    @Test
    public void progressOfACategoryOverTwoGigabytes() {
        ActionItem photos = new ImageAction(RuntimeEnvironment.getApplication());
        photos.setTotalLength(3_000_000_000L);
        photos.addLength(1_500_000_000L);
        photos.setStatus(1);
        ActionItemAdapter adapter = new ActionItemAdapter(RuntimeEnvironment.getApplication());
        adapter.updateActions(Collections.singletonList(photos));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(
                new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, 0);
        CircleProgressBar bar = holder.itemView.findViewById(R.id.action_item_status_progress_bar);
        assertEquals(0.5f, bar.getProgress() / (float) bar.getMax(), 0.01f);
    }
}
