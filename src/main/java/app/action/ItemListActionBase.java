package app.action;

import android.content.Context;
import android.os.Handler;

import app.group.DocumentActionItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class ItemListActionBase extends FileActionBase {
    private List<DocumentActionItem> groups = new ArrayList<DocumentActionItem>();

    /**
     * populateItems runs inside this constructor, before subclass fields are initialized.
     */
    public ItemListActionBase(Context context, WeakReference<Handler> handler){
        super(context, handler);
        populateItems(groups);
    }

    /**
     * Returns the first item whose category equals cat, or null if none matches.
     */
    public DocumentActionItem findItemById(int cat){
        int size = groups.size();
        for (int i = 0; i < size; ++i){
            if (groups.get(i).getCategory() == cat)
                return groups.get(i);
        }
        return null;
    }

    public List<DocumentActionItem> getGroups(){
        return groups;
    }

    public abstract void populateItems(List<DocumentActionItem> items);
}
