package com.fm.datamigration.sony.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.fm.datamigration.sony.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DataMigrationActivityTest {

    private DataMigrationActivity launch(String brand, boolean helperInstalled) {
        ShadowBuild.setBrand(brand);
        if (helperInstalled) {
            PackageInfo helper = new PackageInfo();
            helper.packageName = "jp.co.sony.mc.mlc.flyme.helper";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(helper);
        }
        return Robolectric.buildActivity(DataMigrationActivity.class).setup().get();
    }

    @Test
    public void launcherOffersSendAndReceiveOnSonyWithHelper() {
        DataMigrationActivity activity = launch("Sony", true);
        assertTrue(activity.findViewById(R.id.sender_button).isShown());
        assertTrue(activity.findViewById(R.id.receiver_button).isShown());
    }

    @Test
    public void receiveIsHiddenWithoutTheHelper() {
        DataMigrationActivity activity = launch("Sony", false);
        assertTrue(activity.findViewById(R.id.sender_button).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.receiver_button).getVisibility());
    }
}
