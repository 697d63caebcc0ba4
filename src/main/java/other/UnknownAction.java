package other;

import android.content.Context;
import android.os.Handler;

import app.action.FileActionBase;

import com.fm.datamigration.sony.R;

import java.lang.ref.WeakReference;

/**
 * Fallback for a type this version does not know (767). It offers nothing to send; files the
 * peer sends for it are taken like any other file (FileActionBase.handleItem).
 */
public class UnknownAction extends FileActionBase {
    public UnknownAction(Context context, WeakReference<Handler> handler) {
        super(context, handler);
        this.actionType = 767;
        this.labelRes = R.string.action_name_unknown;
        this.name = context.getString(R.string.action_name_unknown);
        this.selected = false;
    }

    @Override
    public boolean prepareData() {
        return true;
    }
}
