/*
 * Shows the update_app_activity layout and overrides back to do nothing, so the back key gives no
 * way out of this screen.
 */
package com.fm.datamigration.sony.capture;

import android.os.Bundle;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.ui.MigrationBaseActivity;

public class UpdateAppActivity extends MigrationBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_app_activity);
    }

    @Override
    public void onBackPressed() {
    }
}
