package com.fm.datamigration.sony.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.capture.ReceiverSelectActivity;
import com.fm.datamigration.sony.data.MigrationData;
import com.fm.datamigration.sony.share.service.DataMigrationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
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

    /** The detail screen's selection bar is dark; its Cancel, title and Select all read light on it. */
    @Test
    public void selectionBarTextsAreLight() {
        MigrationData data = MigrationData.getInstance(RuntimeEnvironment.getApplication());
        data.setHandler(new WeakReference<>(new Handler(Looper.getMainLooper())));
        data.reset();
        data.findActionByType(257).prepareData();
        DataMigrationService service = Robolectric.buildService(DataMigrationService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, DataMigrationService.class), service.onBind(new Intent()));
        ActionDetailActivity detail = Robolectric.buildActivity(ActionDetailActivity.class,
                new Intent().putExtra("action_type", 257)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {android.R.id.closeButton, android.R.id.title, android.R.id.selectAll}) {
            TextView text = detail.getWindow().getDecorView().findViewById(id);
            assertTrue(Color.luminance(text.getCurrentTextColor()) > 0.5f);
        }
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
