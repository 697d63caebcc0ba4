/*
 * Shows the FAQ screen: it inflates the FAQ layout, resets the action bar through the base class,
 * sets the title and keeps a reference to the FAQ container view.
 */
package com.fm.datamigration.sony.capture;

import android.os.Bundle;
import android.view.ViewGroup;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.ui.MigrationBaseActivity;

public class FaqActivity extends MigrationBaseActivity {
    private ViewGroup faqContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.migration_faq_layout);
        resetActionBar();
        setTitle(getString(R.string.migration_faq));
        faqContainer = findViewById(R.id.faq_container);
    }
}
