package com.fm.datamigration.sony.capture;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.ui.MigrationBaseActivity;

/**
 * About screen: the app's name and version, and its privacy policy.
 */
public class AboutActivity extends MigrationBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        resetActionBar();
        setTitle(getString(R.string.migration_about));
        TextView version = findViewById(R.id.about_version);
        version.setText(getString(R.string.migration_about_version, getVersionName()));
        findViewById(R.id.about_privacy_policy).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.about_privacy_policy) {
            MigrationWebActivity.launch(this, getString(R.string.mz_privacy_policy),
                    "file:///android_asset/privacy_policy.html");
        }
    }

    private String getVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
