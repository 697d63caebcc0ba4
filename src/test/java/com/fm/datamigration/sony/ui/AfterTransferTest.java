package com.fm.datamigration.sony.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.MigrationData;
import com.fm.datamigration.sony.share.service.CompleteRecommendService;
import com.fm.datamigration.sony.share.service.DataMigrationService;

import app.backup.ReportAppAction;
import app.migration.MigrationConfig;
import app.migration.task.ItemInfo;
import app.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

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
    public void completionScreenCountsWhatArrivedAndRecommendsThePickedApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MigrationConfig.getInstance(app).setMode(1);
        MigrationData data = MigrationData.getInstance(app);
        data.setHandler(new WeakReference<>(new Handler(Looper.getMainLooper())));
        data.resetList();
        ReportAppAction report = (ReportAppAction) data.addActionByType(769, false);
        File xml = new File(ActionBase.cacheRoot, "Download/DataMigration/ReportApp/reportApp.xml");
        xml.getParentFile().mkdirs();
        Files.write(xml.toPath(), ("<report reportId=\"s\" osVersion=\"android\"><appList>"
                + "<appItem packageName=\"com.example.notes\" versionCode=\"7\" selectStatus=\"1\"/>"
                + "<appItem packageName=\"com.example.games\" versionCode=\"3\" selectStatus=\"0\"/>"
                + "</appList></report>").getBytes(StandardCharsets.UTF_8));
        ItemInfo item = new ItemInfo();
        item.folder = "/Download/DataMigration/ReportApp";
        item.fileName = "reportApp.xml";
        report.handleItem(item);
        report.setSelected(true);
        report.setTotalLength(3 * 1024);
        data.updateTotalLength();

        CompleteRecommendActivity complete = Robolectric.buildActivity(CompleteRecommendActivity.class).setup().get();
        FileUtils.FormattedSize size = FileUtils.formatSize(3 * 1024);
        assertEquals(complete.getString(R.string.migration_overview_total_data_receive, size.value + size.unit),
                ((TextView) complete.findViewById(R.id.complete_summary)).getText().toString());
        Robolectric.buildService(CompleteRecommendService.class, shadowOf(complete).getNextStartedService())
                .create().startCommand(0, 1);
        GridView grid = complete.findViewById(R.id.app_grid_view);
        for (int i = 0; i < 100 && grid.getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, grid.getCount());
        TextView name = grid.getAdapter().getView(0, null, grid).findViewById(R.id.app_name);
        assertEquals("com.example.notes", name.getText().toString());
        // the apps lift the summary; it stays in the window
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        int[] summaryAt = new int[2];
        complete.findViewById(R.id.complete_info).getLocationInWindow(summaryAt);
        assertTrue(summaryAt[1] >= 0);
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
