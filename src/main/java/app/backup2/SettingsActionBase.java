package app.backup2;

import android.content.Context;
import android.os.Handler;

import com.fm.datamigration.sony.data.ActionBase;

import java.lang.ref.WeakReference;

public abstract class SettingsActionBase extends ActionBase
{
    protected ActionListener listener = null;
    protected String backupFile = null;
    
    public SettingsActionBase(Context context, WeakReference<Handler> handlerRef)
    {
        super(context, handlerRef);
    }
    
    public void setListener(ActionListener listener)
    {
        this.listener = listener;
    }

    protected boolean isPackageInstalled() {
        return true;
    }

    @Override
    public void cleanup() {
    }

    @Override
    protected void sendFile(String localPath, String storagePath, int type)
    {
        this.listener.onSendFile(localPath, storagePath, type, true);
    }

    @Override
    protected void sendFile(String localPath, String storagePath, int type, boolean needDeleted)
    {
        this.listener.onSendFile(localPath, storagePath, type, needDeleted);
    }

    public interface ActionListener
    {
        void onSendFile(String localPath, String storagePath, int type, boolean needDeleted);

        void onStepFinished(int type, boolean success);
    }
}
