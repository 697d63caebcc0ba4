package com.fm.datamigration.sony.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.share.service.DataMigrationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AfterTransferTest {

    @Test
    public void nextStepOffersTheRecommendedApps() {
        DataMigrationService service = Robolectric.buildService(DataMigrationService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, DataMigrationService.class), service.onBind(new Intent()));
        ActionReceiveActivity receive = Robolectric.buildActivity(ActionReceiveActivity.class).setup().get();
        TextView operation = receive.findViewById(R.id.action_base_operation);
        operation.setText(receive.getString(R.string.migration_next_step));
        operation.performClick();

        Intent opened = shadowOf(receive).getNextStartedActivity();
        assertEquals(AppRecommendActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void quitOnTheCompletionScreenLeavesTheApp() {
        CompleteRecommendActivity complete = Robolectric.buildActivity(CompleteRecommendActivity.class).setup().get();
        complete.findViewById(R.id.quit_btn).performClick();

        Intent exit = shadowOf(complete).getNextStartedActivity();
        while (!"com.fm.datamigration.sony.ACTION_START_MIGRATION".equals(exit.getAction())) {
            exit = shadowOf(complete).getNextStartedActivity();
        }
        assertEquals(1, exit.getIntExtra("extra_event", 0));
    }
}
