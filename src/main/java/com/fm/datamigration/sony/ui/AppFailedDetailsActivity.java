/*
 * Lists the apps that failed to migrate. onCreate looks up the migration action registered under
 * type 257, takes its result apps, inflates one error row per app name into the container, and
 * writes a summary that carries the count. When the action is missing, or its list is null or
 * empty, it returns early and the summary keeps whatever text the layout gives it.
 */
package com.fm.datamigration.sony.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.MigrationData;

import app.backup.AppAction;
import task.MigrationTask;

import app.action.ScanItem;
import app.util.Logger;

import java.util.List;

public class AppFailedDetailsActivity extends MigrationBaseActivity {

    private ViewGroup container;
    private TextView summaryView;

    private void addErrorRow(String text) {
        Logger.debug("AppFailedDetailsActivity", "add row :" + text);
        // Inflated with the container as parent so its layout params apply, but not attached,
        // because the next call adds it.
        View view = LayoutInflater.from(this).inflate(R.layout.summary_item_err_row, container, false);
        ((TextView) view.findViewById(R.id.item_name)).setText(text);
        container.addView(view);
    }

    @Override
    protected void resetActionBar() {
        MigrationTask actionBar = this.S();
        if(actionBar != null) {
            actionBar.w("");
            actionBar.s(true);
            actionBar.p(null);
        }

    }

    @Override
    @SuppressLint({"StringFormatMatches"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.migration_app_failed_details);
        this.resetActionBar();
        this.container = (ViewGroup) this.findViewById(R.id.app_item_container);
        this.summaryView = (TextView)this.findViewById(R.id.app_failed_summery);
        // The cast assumes that whatever is registered under this type is an AppAction; any other
        // type would throw here.
        AppAction appAction = (AppAction) MigrationData.getInstance(this).findActionByType(257);
        if (appAction == null) {
            return;
        }
        List<ScanItem> list = appAction.collectResultApps();
        if (list == null) {
            return;
        }
        int size = list.size();
        if (size <= 0) {
            return;
        }
        for (int i = 0; i < size; i++) {
            this.addErrorRow(list.get(i).getName());
        }
        this.summaryView.setText(getString(R.string.migration_err_app_tip, size));
    }
}
