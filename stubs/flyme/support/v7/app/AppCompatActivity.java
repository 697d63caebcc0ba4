// Stand-in for the Flyme vendor flyme.support.v7.app.AppCompatActivity (over androidx AppCompatActivity).
package flyme.support.v7.app;

import androidx.appcompat.app.ActionBar;

import task.MigrationTask;

/**
 * The androidx activity plus S(), which hands out this screen's action bar wrapped as a
 * MigrationTask, or null when the theme has no action bar.
 */
public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
    private MigrationTask actionBarTask;

    public MigrationTask S() {
        ActionBar bar = getSupportActionBar();
        if (bar == null) {
            return null;
        }
        if (actionBarTask == null || actionBarTask.getActionBar() != bar) {
            actionBarTask = new MigrationTask(this, bar);
        }
        return actionBarTask;
    }
}
