package app.action;

import android.content.Context;
import android.os.Handler;

import app.group.DocumentActionItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class ItemListActionBase extends FileActionBase {
    private List<DocumentActionItem> items = new ArrayList<DocumentActionItem>();

    /**
     * populateItems runs inside this constructor, before subclass fields are initialized.
     */
    public ItemListActionBase(Context context, WeakReference<Handler> handler){
        super(context, handler);
        populateItems(items);
    }

    /**
     * Returns the first item whose category equals cat, or null if none matches.
     */
    public DocumentActionItem findItemById(int cat){
        int size = items.size();
        for (int i = 0; i < size; ++i){
            if (items.get(i).getCategory() == cat)
                return items.get(i);
        }
        return null;
    }

    public List<DocumentActionItem> getItems(){
        return items;
    }

    public abstract void populateItems(List<DocumentActionItem> items);
}
