/*
 * Shows an introduction screen with one button that opens ICloudLogInActivity. onCreate inflates
 * the layout, resets the action bar and registers the activity as the button's click listener, and
 * onClick dispatches by view id.
 */
package com.fm.datamigration.sony.capture;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.ui.MigrationBaseActivity;

public class ICloudIntroduceActivity extends MigrationBaseActivity implements
    View.OnClickListener {
    private void openLogin() {
        final Intent intent = new Intent();
        intent.setClass(this, ICloudLogInActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Any other view id falls to default and is ignored.
        switch (v.getId()) {
            case R.id.icloud_sync_enabled_btn:
                openLogin();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icloud_introduce);
        resetActionBar();
        findViewById(R.id.icloud_sync_enabled_btn).setOnClickListener(this);
    }
}
