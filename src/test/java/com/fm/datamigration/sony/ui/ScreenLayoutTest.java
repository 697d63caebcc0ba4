package com.fm.datamigration.sony.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.capture.ReceiverSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutTest {

    /** The window flags hand the action bar's height to the content as an inset, which the layout takes. */
    @Test
    public void contentStartsBelowTheActionBar() {
        ReceiverSelectActivity activity = Robolectric.buildActivity(ReceiverSelectActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View bar = activity.findViewById(androidx.appcompat.R.id.action_bar_container);
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(android.R.id.content).findViewsWithText(found,
                activity.getString(R.string.migration_select_title), View.FIND_VIEWS_WITH_TEXT);
        View title = found.get(0);
        int[] barAt = new int[2];
        int[] titleAt = new int[2];
        bar.getLocationInWindow(barAt);
        title.getLocationInWindow(titleAt);
        assertTrue(bar.getHeight() > 0);
        assertTrue(titleAt[1] >= barAt[1] + bar.getHeight());
    }

    /** The adapters inflate their rows with a null parent; a row still takes the list's width. */
    @Test
    public void rowsInflatedWithoutAParentFillTheList() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        for (int layout : new int[] {R.layout.action_item, R.layout.action_item_detail}) {
            View row = inflater.inflate(layout, null);
            row.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            assertEquals(360, row.getMeasuredWidth());
        }
    }
}
