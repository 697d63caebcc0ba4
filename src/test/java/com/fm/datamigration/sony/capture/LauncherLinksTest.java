package com.fm.datamigration.sony.capture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.fm.datamigration.sony.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherLinksTest {

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void faqButtonOpensTheFaq() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("data_migration_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("data_migration_notify_permission", false).commit();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        DataMigrationActivity launcher = Robolectric.buildActivity(DataMigrationActivity.class).setup().get();

        launcher.findViewById(R.id.main_faq_button).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(FaqActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aboutOpensThePrivacyPolicyPage() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.about_privacy_policy).performClick();
        Intent opened = shadowOf(about).getNextStartedActivity();
        MigrationWebActivity web = Robolectric.buildActivity(MigrationWebActivity.class, opened).setup().get();
        assertEquals("file:///android_asset/privacy_policy.html",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
