/*
 * Lets the user pick the kind of phone that is sending the data. Picking the Android card records
 * usage, updates the shared migration configuration and opens the data receiver screen; picking
 * the iOS card opens ICloudIntroduceActivity.
 */
package com.fm.datamigration.sony.capture;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.ui.MigrationBaseActivity;

import app.migration.MigrationConfig;
import app.migration.MigrationUsageStats;
import app.util.Logger;

public class ReceiverSelectActivity extends MigrationBaseActivity implements View.OnClickListener {
    private MigrationUsageStats usageStats;

    private void startDataReceiver() {
        this.usageStats.onFileName("DataReceiverActivity");
        // The mode and the enabled flag are written to the shared configuration before the next
        // screen is launched.
        MigrationConfig.getInstance(this).setMode(1);
        MigrationConfig.getInstance(this).setEnabled(false);
        Intent intent = new Intent("com.fm.datamigration.sony.action.DATA_RECEIVER_ACTIVITY");
        // Limiting the implicit action to this package stops a matching activity in another app
        // from handling it.
        intent.setPackage(getPackageName());
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        Logger.debug("ReceiverSelectActivity", "onClick");
        if (v.getId() == R.id.select_android_card_view) {
            startDataReceiver();
        } else if (v.getId() == R.id.select_ios_card_view) {
            startActivity(new Intent(this, ICloudIntroduceActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before any listener is attached, so onClick never sees it null.
        this.usageStats = MigrationUsageStats.getInstance(getApplicationContext());
        setContentView(R.layout.receiver_select);
        resetActionBar();
        findViewById(R.id.select_android_card_view).setOnClickListener(this);
        findViewById(R.id.select_ios_card_view).setOnClickListener(this);
    }
}
