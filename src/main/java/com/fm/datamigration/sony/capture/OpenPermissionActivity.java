/*
 * Shows a screen asking the user to grant a permission, chosen by the integer extra
 * permission_type, with a button that opens a system settings page for it. The type read in
 * onCreate sets the title text, picks the settings action in onClick and decides the outcome in
 * checkPermission. Each onResume runs that check, so coming back from settings with access granted
 * closes the screen. The back key runs the same check, but there an ungranted permission leads
 * away from the screen.
 */
package com.fm.datamigration.sony.capture;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.ui.MigrationBaseActivity;

import app.util.Logger;
import app.util.SystemUtils;

public class OpenPermissionActivity extends MigrationBaseActivity implements View.OnClickListener {
    private TextView summaryText;
    private Button openButton;
    /**
     * Stays 0 when the extra is missing or the intent is null; 1 checks storage write access and 2
     * checks write-settings access. Any other value makes both resume and back do nothing.
     */
    private int permissionType;
    private TextView titleText;

    /**
     * finishFlow is false on resume, where only a granted permission closes the screen. It is true
     * on back, where an ungranted permission calls goHome instead of the normal back behaviour.
     */
    private void checkPermission(boolean finishFlow) {
        switch (this.permissionType) {
            // Type 0 has nothing to check, so back behaves normally and resume does nothing.
            case 0:
                if (finishFlow) {
                    super.onBackPressed();
                    return;
                }
                return;
            case 1:
                if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return;
                } else if (finishFlow) {
                    goHome();
                    return;
                } else {
                    return;
                }
            case 2:
                // Finishes when write-settings access (API level 23 and later) is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)) {
                    finish();
                    return;
                } else if (finishFlow) {
                    goHome();
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("OpenPermissionActivity", "onActivityResult -> requestCode : " + requestCode);
        // onClick passes permissionType as the request code, so only a type 0 launch finishes
        // here. Types 1 and 2 rely on the check in onResume instead.
        if (requestCode == 0) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.open_permission_btn) {
            try {
                // With manufacturerType 0, a vendor security page is opened for this package and a
                // result is expected. Every other case falls through to a standard settings page.
                if (SystemUtils.manufacturerType == 0) {
                    Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
                    intent.putExtra("packageName", getPackageName());
                    startActivityForResult(intent, this.permissionType);
                    return;
                }
                Intent intent = new Intent();
                // Write-settings access (type 2) has its own settings page.
                intent.setAction(this.permissionType == 2 ? Settings.ACTION_MANAGE_WRITE_SETTINGS
                        : "android.settings.APPLICATION_DETAILS_SETTINGS");
                // The package URI points the settings page at this app's own entry.
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            } catch (Exception e) {
                // A failed launch, such as no activity for the action, is only logged and the
                // screen stays as it is.
                Logger.error("OpenPermissionActivity", "Exception : " + e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_permission);
        S().k();
        this.titleText = findViewById(R.id.open_permission_title);
        this.summaryText = findViewById(R.id.open_permission_summary);
        this.openButton = findViewById(R.id.open_permission_btn);
        this.openButton.setOnClickListener(this);
        Intent intent = getIntent();
        // Without an intent, permissionType stays 0 and the layout's own title and summary are
        // shown.
        if (intent == null) {
            return;
        }
        this.permissionType = intent.getIntExtra("permission_type", 0);
        if (this.permissionType == 1) {
            this.titleText.setVisibility(View.VISIBLE);
            this.titleText.setText(getString(R.string.operate_storage_permission_title));
            this.summaryText.setText(getString(R.string.operate_storage_permission_summery));
        } else if (this.permissionType == 2) {
            this.titleText.setVisibility(View.VISIBLE);
            this.titleText.setText(getString(R.string.operate_settings_permission_title));
            // Type 2 uses the same summary string as type 1.
            this.summaryText.setText(getString(R.string.operate_storage_permission_summery));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the settings page lands here, so a grant made there closes the screen
        // without further input.
        checkPermission(false);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is reached only for type 0. For other types, back finishes, goes
        // home or does nothing.
        checkPermission(true);
    }
}
