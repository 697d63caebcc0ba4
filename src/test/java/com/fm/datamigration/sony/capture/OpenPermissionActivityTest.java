package com.fm.datamigration.sony.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.fm.datamigration.sony.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenPermissionActivityTest {

    @Test
    public void writeSettingsGuideOpensItsSettingsPage() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), OpenPermissionActivity.class)
                .putExtra("permission_type", 2);
        OpenPermissionActivity guide = Robolectric.buildActivity(OpenPermissionActivity.class, start).setup().get();
        assertEquals(guide.getString(R.string.operate_settings_permission_title),
                ((TextView) guide.findViewById(R.id.open_permission_title)).getText().toString());

        guide.findViewById(R.id.open_permission_btn).performClick();
        Intent opened = shadowOf(guide).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.getAction());
        assertEquals("package:" + guide.getPackageName(), opened.getDataString());
    }

    /** With write-settings access granted, the guide closes itself on resume. */
    @Test
    public void writeSettingsGuideClosesOnceGranted() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), OpenPermissionActivity.class)
                .putExtra("permission_type", 2);
        assertTrue(Settings.System.canWrite(RuntimeEnvironment.getApplication()));
        assertTrue(Robolectric.buildActivity(OpenPermissionActivity.class, start).setup().get().isFinishing());
    }
}
