package items;

import android.content.Context;

import app.action.ScanItem;

import com.fm.datamigration.sony.data.ActionBase;

/**
 * One row of the settings container: wraps a child settings action and the data version that
 * action reported for its backup.
 */
public class ActionItem extends ScanItem {
    private final ActionBase action;
    private int version;

    public ActionItem(Context context, ActionBase action) {
        super(context);
        this.action = action;
    }

    public ActionBase getAction() {
        return action;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String getSummary() {
        return name;
    }
}
