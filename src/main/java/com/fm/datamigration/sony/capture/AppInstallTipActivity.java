package com.fm.datamigration.sony.capture;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.ui.MigrationBaseActivity;

import java.lang.ref.WeakReference;

/**
 * Tells the user how to get this app onto the other phone. It slides in over the sender or
 * receiver screen; when that screen moves on, showTip keeps the tip in front, finishInstance
 * closes it and reset forgets it.
 */
public class AppInstallTipActivity extends MigrationBaseActivity implements View.OnClickListener {
    private static WeakReference<AppInstallTipActivity> instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = new WeakReference<>(this);
        setContentView(R.layout.app_install_tip);
        resetActionBar();
        setTitle(getString(R.string.migration_install_tip_title));
        findViewById(R.id.app_install_tip_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.app_install_tip_close) {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_animation, R.anim.app_install_activity_slide_out_to_bottom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance != null && instance.get() == this) {
            instance = null;
        }
    }

    private static AppInstallTipActivity current() {
        AppInstallTipActivity activity = instance == null ? null : instance.get();
        return activity == null || activity.isFinishing() ? null : activity;
    }

    /** Brings an open tip back in front of the screen that was just started. */
    public static void showTip() {
        AppInstallTipActivity activity = current();
        if (activity != null) {
            Context context = activity.getApplicationContext();
            Intent intent = new Intent(context, AppInstallTipActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
    }

    /** Closes an open tip. */
    public static void finishInstance() {
        AppInstallTipActivity activity = current();
        if (activity != null) {
            activity.finish();
        }
        instance = null;
    }

    /** Forgets the tip without closing it, so later screens do not bring it back. */
    public static void reset() {
        instance = null;
    }
}
