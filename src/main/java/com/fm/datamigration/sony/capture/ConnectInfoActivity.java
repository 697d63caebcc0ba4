package com.fm.datamigration.sony.capture;

import android.os.Bundle;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.ui.MigrationBaseActivity;

/**
 * Static help page for connecting the two phones, opened from the code entry screen's help link.
 */
public class ConnectInfoActivity extends MigrationBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.migration_connect_info_layout);
        resetActionBar();
        setTitle(getString(R.string.migration_connect_info_title));
    }
}
