/*
 * Provides the common state and wiring for settings backup actions: the backup file path, the
 * backedUp and inProgress flags and an ActionListener. Both sendSessionMessage overloads are
 * routed to that listener. Subclasses set cachePath, backupFile and actionType in their
 * constructors. setListener must be called before prepareData or any restore, because the listener
 * is used without a null check.
 */
package app.backup2;

import android.content.Context;
import android.os.Handler;

import com.fm.datamigration.sony.data.ActionBase;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public abstract class SettingsActionBase extends ActionBase
{
    protected ActionListener listener = null;
    protected String backupFile = null;
    /**
     * Set once the first backup pass has written this action's file; later passes only send it.
     */
    protected boolean backedUp;
    protected boolean inProgress;
    
    public SettingsActionBase(Context context, WeakReference<Handler> handlerRef)
    {
        super(context, handlerRef);
    }
    
    public void setListener(ActionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Defaults to true; the broadcast-based actions override it to check their target package.
     */
    protected boolean isPackageInstalled() {
        return true;
    }

    /**
     * A no-op by default; actions that register receivers override it.
     */
    public void cleanup() {
    }

    /**
     * The version of this action's backup data; 0 unless a child keeps versions.
     */
    public int getVersion() {
        return 0;
    }

    /**
     * Creates the folder, failing when it cannot be made.
     */
    protected void prepareDirectory(String dirPath) throws IOException {
        // The directory check afterwards decides the outcome, not ensureDir, so an ordinary file
        // at the path also throws IOException.
        ensureDir(dirPath);
        if (!new File(dirPath).isDirectory()) {
            throw new IOException("Cannot create " + dirPath);
        }
    }

    @Override
    protected void sendSessionMessage(String localPath, String storagePath, int type)
    {
        // The three-argument form always passes true for needDeleted.
        this.listener.onSendFile(localPath, storagePath, type, true);
    }

    @Override
    protected void sendSessionMessage(String localPath, String storagePath, int type, boolean needDeleted)
    {
        this.listener.onSendFile(localPath, storagePath, type, needDeleted);
    }

    public interface ActionListener
    {
        void onSendFile(String localPath, String storagePath, int type, boolean needDeleted);

        void onStepFinished(int type, boolean success);
    }
}
