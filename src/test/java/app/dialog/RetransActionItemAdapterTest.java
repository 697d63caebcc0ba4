package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.FrameLayout;

import com.fm.datamigration.sony.data.ActionBase;

import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RetransActionItemAdapterTest {

    /** An action of one type that can be hidden after it is listed. */
    private static class Row extends ActionBase {
        Row(int type) {
            super(RuntimeEnvironment.getApplication(), new WeakReference<>(null));
            actionType = type;
        }

        void hide() {
            needRemove = true;
        }

        @Override
        public boolean handleBatch(BatchInfo batch) {
            return false;
        }

        @Override
        public boolean handleItem(ItemInfo item) {
            return false;
        }

        @Override
        public boolean prepareData() {
            return false;
        }
    }

    @Test
    public void rowsAreMadeAfterTheFirstActionIsHidden() {
        Row first = new Row(1);
        RetransActionItemAdapter adapter = new RetransActionItemAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList(first, new Row(2)));
        first.hide();
        assertNotNull(adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0));
    }

    @Test
    public void aNewListAsLongAsTheHeldOneIsAdded() {
        RetransActionItemAdapter adapter = new RetransActionItemAdapter(RuntimeEnvironment.getApplication(),
                Collections.singletonList(new Row(1)));
        adapter.addItems(Collections.singletonList(new Row(2)));
        assertEquals(2, adapter.getItemCount());
    }
}
